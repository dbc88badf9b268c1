// Stand-in for the platform's permission checks: the one signed-in user may act on every resource.
package com.veldevel.ocp.core.security.util;

import java.util.List;
import java.util.function.Function;

import org.springframework.stereotype.Component;

@Component
public class ResourceFilterHelper {

    public <T> void validateResourcesAccessible(String permission, List<T> resources, Function<T, Long> idMapper) {
    }
}
