package com.veldevel.ocp.core.task.runtime;

/**
 * Base of every task step.
 */
public abstract class Task {

    /**
     * Simple class name unless overridden; toString here and in Node print it.
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return getName();
    }
}
