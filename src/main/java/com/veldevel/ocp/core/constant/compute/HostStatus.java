/*
 * Host lifecycle states, stored by name and queried through HostRepository.findByStatus.
 */
package com.veldevel.ocp.core.constant.compute;

public enum HostStatus {
    NEW, ONLINE, AVAILABLE, OFFLINE, INSTALLING, UNINSTALLING;
}
