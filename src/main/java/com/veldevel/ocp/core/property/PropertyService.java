package com.veldevel.ocp.core.property;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class PropertyService {

    @Autowired
    private Environment environment;

    /**
     * The setting's value, or null when it is not set.
     */
    public String getProperty(String key) {
        // Looks in the whole Spring environment, not only application.properties.
        return environment.getProperty(key);
    }
}
