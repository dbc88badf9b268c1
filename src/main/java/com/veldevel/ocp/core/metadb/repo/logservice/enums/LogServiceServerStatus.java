package com.veldevel.ocp.core.metadb.repo.logservice.enums;

public enum LogServiceServerStatus {
    CREATING, RUNNING, STOPPING, STARTING, STOPPED;

    /**
     * Statuses that mark an operation in progress.
     */
    public boolean isOperation() {
        // RUNNING and STOPPED are settled states; only the other three count as operations.
        return this == CREATING || this == STOPPING || this == STARTING;
    }
}
