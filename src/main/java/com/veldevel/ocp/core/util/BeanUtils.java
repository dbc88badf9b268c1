/*
 * Keeps the Spring ApplicationContext in a static field, so code outside Spring can fetch beans by
 * type.
 */
package com.veldevel.ocp.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class BeanUtils implements ApplicationContextAware {

    /**
     * Set when Spring calls setApplicationContext while it starts this bean.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        setContext(context);
    }

    private static void setContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> type) {
        // Before startup has set the context, this fails fast with IllegalStateException rather
        // than a NullPointerException.
        if (applicationContext == null) {
            throw new IllegalStateException("application context is not ready");
        }
        return applicationContext.getBean(type);
    }
}
