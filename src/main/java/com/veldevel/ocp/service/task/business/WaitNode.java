package com.veldevel.ocp.service.task.business;

import com.veldevel.ocp.core.task.runtime.Node;

/**
 * A node with no task: the flow waits here until every split run of the step before it is done.
 */
public class WaitNode extends Node {

    /**
     * Adds no state; only runs Node's no-argument constructor.
     */
    public WaitNode() {
        super();
    }
}
