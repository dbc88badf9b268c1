// Stand-in for the platform's task engine: it records each submitted flow and does not run its steps.
package com.veldevel.ocp.core.task.engine.manager;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TaskInstanceManager {
    private final AtomicLong nextId = new AtomicLong(1);
    private final Map<Long, TaskInstance> instances = new ConcurrentHashMap<>();

    public TaskInstance submitManualTask(Template template, Context context) {
        return record(TaskType.MANUAL, template, context, Collections.emptyList());
    }

    public TaskInstance submitManualTask(Template template, Context context, List<TaskTag> tags) {
        return record(TaskType.MANUAL, template, context, tags);
    }

    public TaskInstance submitTaskBySystem(Template template, Context context) {
        return record(TaskType.SYS_SCHEDULED, template, context, Collections.emptyList());
    }

    public TaskInstance submitTaskBySystem(TaskType type, Template template, Context context) {
        return record(type, template, context, Collections.emptyList());
    }

    public List<TaskInstance> listAll() {
        return instances.values().stream()
            .sorted(Comparator.comparing(TaskInstance::getId))
            .collect(Collectors.toList());
    }

    private TaskInstance record(TaskType type, Template template, Context context, List<TaskTag> tags) {
        TaskInstance instance = TaskInstance.builder()
            .id(nextId.getAndIncrement())
            .name(template.getName())
            .type(type)
            .context(context)
            .tags(tags == null ? new ArrayList<>() : new ArrayList<>(tags))
            .nodes(template.getNodes())
            .createTime(OffsetDateTime.now())
            .build();
        instances.put(instance.getId(), instance);
        log.info("recorded task {} '{}' ({}), steps: {}", instance.getId(), instance.getName(), type,
            instance.getNodes());
        return instance;
    }
}
