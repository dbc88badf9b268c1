/*
 * A task run's record: its id and name, whether a user or the system submitted it, the Context
 * passed to its steps, its object tags, its Node steps and its creation time.
 */
package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.runtime.Node;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskInstance {
    private Long id;
    private String name;
    private TaskType type;
    private Context context;
    private List<TaskTag> tags;
    private List<Node> nodes;
    private OffsetDateTime createTime;
}
