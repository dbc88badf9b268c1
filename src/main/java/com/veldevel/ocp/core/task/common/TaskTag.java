/*
 * Ties a task to one object by its type and id.
 */
package com.veldevel.ocp.core.task.common;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TaskTag {
    private TaskObjectType objectType;
    private Long objectId;
}
