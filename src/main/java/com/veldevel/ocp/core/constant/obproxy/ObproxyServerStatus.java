/*
 * Run states of an OBProxy server row, persisted by constant name.
 */
package com.veldevel.ocp.core.constant.obproxy;

public enum ObproxyServerStatus {
    RUNNING, STOPPED;
}
