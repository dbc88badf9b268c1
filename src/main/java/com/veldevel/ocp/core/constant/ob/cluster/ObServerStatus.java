/*
 * Run states of an OB server row, persisted by constant name.
 */
package com.veldevel.ocp.core.constant.ob.cluster;

public enum ObServerStatus {
    RUNNING, PROCESS_STOPPED, STOPPED;
}
