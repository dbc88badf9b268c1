/*
 * Reads a tarball file name's version with the same rules, and the same null results, as
 * RpmParser.
 */
package com.veldevel.ocp.core.util.tarball;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.util.rpm.RpmParser;

public final class TarballParser {

    private TarballParser() {
    }

    public static Version getVersion(String fileName) {
        return RpmParser.getVersion(fileName);
    }
}
