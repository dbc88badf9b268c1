/*
 * Formats a host and port as a server name, putting brackets around IPv6 addresses.
 */
package com.veldevel.ocp.common.util;

import com.google.common.net.InetAddresses;

public final class IPUtils {

    private IPUtils() {
    }

    public static boolean isIPV6(String ip) {
        // The colon test skips Guava's parse for IPv4 text and host names.
        return ip != null && ip.indexOf(':') >= 0 && InetAddresses.isInetAddress(ip);
    }

    public static String serverName(String ip, Object port) {
        String host = isIPV6(ip) ? "[" + ip + "]" : ip;
        return host + ":" + port;
    }
}
