/*
 * Compares version strings through OcpVersion. Every method returns false, without parsing, when
 * either string is null, empty or whitespace.
 */
package com.veldevel.ocp.obsdk.util;

import com.veldevel.ocp.common.version.OcpVersion;
import org.apache.commons.lang3.StringUtils;

public final class ObSdkUtils {

    private ObSdkUtils() {
    }

    public static boolean versionEqual(String a, String b) {
        return StringUtils.isNoneBlank(a, b) && compare(a, b) == 0;
    }

    public static boolean versionAfter(String a, String b) {
        return StringUtils.isNoneBlank(a, b) && compare(a, b) > 0;
    }

    /**
     * True when obVersion is equal to or later than minObVersion. For example, equal versions give
     * true here, while versionAfter gives false for them.
     */
    public static boolean enableCGroupEnvTask(String obVersion, String minObVersion) {
        return StringUtils.isNoneBlank(obVersion, minObVersion) && compare(obVersion, minObVersion) >= 0;
    }

    private static int compare(String a, String b) {
        return OcpVersion.parse(a).compareTo(OcpVersion.parse(b));
    }
}
