/*
 * Builds and submits manual task flows that stop, restart, deactivate or activate the agent on a
 * batch of hosts. Each method starts from a fresh Context and stores the host ids as strings under
 * the HOST_IDS key. It then chains task nodes on a TemplateBuilder, and every non-wait node is
 * given that same key. Each flow's task instance is tagged with one HOST tag per id and handed to
 * TaskInstanceManager.submitManualTask. The submitted TaskInstance is returned, so callers can
 * follow the flow.
 */
package com.veldevel.ocp.compute.agent.manager;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.service.task.business.host.RefreshAgentIPTask;
import com.veldevel.ocp.service.task.business.host.RestartOcpAgentTask;
import com.veldevel.ocp.service.task.business.obagent.ActiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.ActiveAllAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.FinishOcpAgentOperationTask;
import com.veldevel.ocp.service.task.business.obagent.InactiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.InactiveAllAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.PrepareRestartOcpAgentTask;
import com.veldevel.ocp.service.task.business.obagent.PrepareStopOcpAgentTask;
import com.veldevel.ocp.service.task.business.obagent.StopAllOcpAgentProcessesTask;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class HostAgentTaskManager {
    @Autowired
    private TaskInstanceManager taskInstanceManager;

    /**
     * The stop flow runs three steps in order: prepare, stop all agent processes, then finish,
     * with a WaitNode between each pair.
     */
    public TaskInstance createBatchStopHostAgentTask(List<Long> hostIds, long currentUserId) {
        Context context = new Context();
        // The context list holds strings, so ids are stored as their decimal text; for example,
        // [12, 15] becomes ["12", "15"]. An empty id list yields an empty context list and no
        // tags.
        List<String> hostIdStrs = hostIds.stream().map(String::valueOf).collect(Collectors.toList());
        context.putList(ContextKey.HOST_IDS.getValue(), hostIdStrs);
        TemplateBuilder templateBuilder = new TemplateBuilder()
            .name("Batch stop OCP agent")
            .andThen(new PrepareStopOcpAgentTask(), ContextKey.HOST_IDS.getValue())
            .andThen(new WaitNode())
            .andThen(new StopAllOcpAgentProcessesTask(), ContextKey.HOST_IDS.getValue())
            .andThen(new WaitNode())
            .andThen(new FinishOcpAgentOperationTask(), ContextKey.HOST_IDS.getValue());
        // The tags are built from the same list as the context entry, so a duplicated id gives two
        // identical HOST tags.
        List<TaskTag> tags = hostIds.stream().map(hostId -> TaskTag.builder()
            .objectType(TaskObjectType.HOST)
            .objectId(hostId)
            .build()).collect(Collectors.toList());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context, tags);
    }

    /**
     * The restart flow has six steps, with a WaitNode between each: prepare, refresh the agent IP,
     * inactivate agent modules, restart the agent, activate agent modules, then finish. Modules
     * are inactivated before the restart and activated again only after it.
     */
    public TaskInstance createBatchRestartHostAgentTask(List<Long> hostIds, long currentUserId) {
        Context context = new Context();
        List<String> hostIdStrs = hostIds.stream().map(String::valueOf).collect(Collectors.toList());
        context.putList(ContextKey.HOST_IDS.getValue(), hostIdStrs);
        TemplateBuilder templateBuilder = new TemplateBuilder()
            .name("Batch restart OCP agent")
            .andThen(new PrepareRestartOcpAgentTask(), ContextKey.HOST_IDS.getValue())
            .andThen(new WaitNode())
            .andThen(new RefreshAgentIPTask(), ContextKey.HOST_IDS.getValue())
            .andThen(new WaitNode())
            .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS.getValue())
            .andThen(new WaitNode())
            .andThen(new RestartOcpAgentTask(), ContextKey.HOST_IDS.getValue())
            .andThen(new WaitNode())
            .andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS.getValue())
            .andThen(new WaitNode())
            .andThen(new FinishOcpAgentOperationTask(), ContextKey.HOST_IDS.getValue());
        List<TaskTag> tags = hostIds.stream().map(hostId -> TaskTag.builder()
            .objectType(TaskObjectType.HOST)
            .objectId(hostId)
            .build()).collect(Collectors.toList());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context, tags);
    }

    /**
     * This flow has a single step, so there is no WaitNode and no prepare or finish step around
     * it.
     */
    public TaskInstance createBatchInactiveHostAgentTask(List<Long> hostIds) {
        Context context = new Context();
        List<String> hostIdStrs = hostIds.stream().map(String::valueOf).collect(Collectors.toList());
        context.putList(ContextKey.HOST_IDS.getValue(), hostIdStrs);
        TemplateBuilder templateBuilder = new TemplateBuilder()
            .name("Batch Inactive OCP agent")
            .andThen(new InactiveAllAgentModuleTask(), ContextKey.HOST_IDS.getValue());
        List<TaskTag> tags = hostIds.stream().map(hostId -> TaskTag.builder()
            .objectType(TaskObjectType.HOST)
            .objectId(hostId)
            .build()).collect(Collectors.toList());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context, tags);
    }

    /**
     * This is the counterpart of the inactivate flow, with a single activate-all step that reads
     * the same HOST_IDS key.
     */
    public TaskInstance createBatchActiveHostAgentTask(List<Long> hostIds) {
        Context context = new Context();
        List<String> hostIdStrs = hostIds.stream().map(String::valueOf).collect(Collectors.toList());
        context.putList(ContextKey.HOST_IDS.getValue(), hostIdStrs);
        TemplateBuilder templateBuilder = new TemplateBuilder()
            .name("Batch active OCP agent")
            .andThen(new ActiveAllAgentModuleTask(), ContextKey.HOST_IDS.getValue());
        List<TaskTag> tags = hostIds.stream().map(hostId -> TaskTag.builder()
            .objectType(TaskObjectType.HOST)
            .objectId(hostId)
            .build()).collect(Collectors.toList());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context, tags);
    }
}
