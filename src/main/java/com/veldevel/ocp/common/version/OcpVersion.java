/*
 * Parses dotted numeric version text into integer parts and orders versions part by part, counting
 * missing trailing parts as zero.
 */
package com.veldevel.ocp.common.version;

import java.util.Arrays;

public final class OcpVersion implements Comparable<OcpVersion> {

    private final int[] parts;

    private OcpVersion(int[] parts) {
        this.parts = parts;
    }

    public static OcpVersion parse(String version) {
        if (version == null || version.isBlank()) {
            throw new IllegalArgumentException("version is blank");
        }
        String text = version.trim();
        // Drops everything from the first dash, so "4.2.1-beta" parses as 4.2.1.
        int dash = text.indexOf('-');
        if (dash >= 0) {
            text = text.substring(0, dash);
        }
        // Only digits joined by single dots pass; text such as "4..1", "v4" or "4." is rejected.
        if (!text.matches("\\d+(\\.\\d+)*")) {
            throw new IllegalArgumentException("invalid version: " + version);
        }
        try {
            return new OcpVersion(Arrays.stream(text.split("\\.")).mapToInt(Integer::parseInt).toArray());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid version: " + version, e);
        }
    }

    @Override
    public int compareTo(OcpVersion other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int cmp = Integer.compare(part(i), other.part(i));
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private int part(int index) {
        // Zero padding makes 4.2 and 4.2.0 compare equal; 4.2 against 4.10 compares 2 with 10, so
        // 4.2 comes first.
        return index < parts.length ? parts[index] : 0;
    }
}
