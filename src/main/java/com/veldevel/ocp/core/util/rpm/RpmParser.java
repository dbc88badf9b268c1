/*
 * Extracts a Version from a package file name using its first hyphen-led dotted number and the
 * release digits that follow.
 */
package com.veldevel.ocp.core.util.rpm;

import com.veldevel.ocp.common.version.Version;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RpmParser {

    /**
     * The version needs at least one dot, so "agent-4.3.6-12.el7.x86_64.rpm" yields "4.3.6" with
     * release 12, while "pkg-4-12" does not match.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("-(\\d+(?:\\.\\d+)+)-(\\d+)");

    private RpmParser() {
    }

    public static Version getVersion(String fileName) {
        if (fileName == null) {
            return null;
        }
        Matcher matcher = VERSION_PATTERN.matcher(fileName);
        if (!matcher.find()) {
            return null;
        }
        // A release too long for a long throws NumberFormatException, which becomes null, as do a
        // null name and no match.
        try {
            return new Version(matcher.group(1), Long.parseLong(matcher.group(2)));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
