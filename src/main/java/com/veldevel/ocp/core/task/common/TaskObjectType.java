/*
 * Kinds of object a task can be tagged with; HOST is the only one.
 */
package com.veldevel.ocp.core.task.common;

public enum TaskObjectType {
    HOST
}
