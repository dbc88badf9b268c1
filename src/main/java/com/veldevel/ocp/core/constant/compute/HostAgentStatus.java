/*
 * Lifecycle states of a host agent; the host check moves an agent between AVAILABLE and OFFLINE.
 */
package com.veldevel.ocp.core.constant.compute;

public enum HostAgentStatus {
    INSTALLING, AVAILABLE, OFFLINE, STOPPING, STOPPED, RESTARTING, REINSTALLING, UNINSTALLING;
}
