/*
 * Whether an agent process is started or stopped.
 */
package com.veldevel.ocp.core.constant.compute;

public enum HostAgentProcessStatus {
    STARTED, STOPPED;
}
