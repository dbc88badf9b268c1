package com.veldevel.ocp.core.task.engine.constants;

/**
 * How a task came to be submitted; only these two kinds exist.
 */
public enum TaskType {
    MANUAL,
    // Submitted by the system itself rather than by a user.
    SYS_SCHEDULED
}
