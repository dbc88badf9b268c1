package com.veldevel.ocp.compute.host;

/**
 * Reads facts from a host over SSH with the given login.
 */
public interface HostManager {

    String getHostName(String ip, Integer sshPort, String username, String password);

    String getOperatingSystem(String ip, Integer sshPort, String username, String password);
}
