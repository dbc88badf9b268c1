package com.veldevel.ocp.core.constant.binlog;

public enum BinlogClusterStatus {
    /**
     * RUNNING and STOPPED are the settled states; every other status reports isOperation as true.
     */
    CREATING, RUNNING, STOPPING, STARTING, STOPPED;

    /**
     * Statuses that mark an operation in progress.
     */
    public boolean isOperation() {
        return this == CREATING || this == STOPPING || this == STARTING;
    }
}
