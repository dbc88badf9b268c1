package com.veldevel.ocp.core.task.runtime;

import lombok.Getter;

/**
 * One step of a flow. With a null splitKey the task runs once; otherwise it runs once for each
 * value of the context list stored under splitKey.
 */
@Getter
public class Node {
    private final Task task;
    private final String splitKey;

    public Node(Task task) {
        this(task, null);
    }

    public Node(Task task, String splitKey) {
        this.task = task;
        this.splitKey = splitKey;
    }

    // For nodes that carry no task, such as WaitNode.
    protected Node() {
        this(null, null);
    }

    @Override
    public String toString() {
        // Example: task InstallAgent split on host_ids prints "InstallAgent[host_ids]"; a
        // task-less node prints its class name.
        String name = task == null ? getClass().getSimpleName() : task.getName();
        return splitKey == null ? name : name + "[" + splitKey + "]";
    }
}
