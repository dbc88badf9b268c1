/*
 * Holds a version string and an optional build number; equality and hash cover both fields.
 */
package com.veldevel.ocp.common.version;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class Version {

    private final String version;
    private final Long buildNumber;

    public Version(String version, Long buildNumber) {
        this.version = version;
        this.buildNumber = buildNumber;
    }

    public String getFullVersion() {
        // Joins with a dash when a build number is set, so "4.2.1" with 5 gives "4.2.1-5"; a null
        // build number gives the version alone.
        return buildNumber == null ? version : version + "-" + buildNumber;
    }

    @Override
    public String toString() {
        return getFullVersion();
    }
}
