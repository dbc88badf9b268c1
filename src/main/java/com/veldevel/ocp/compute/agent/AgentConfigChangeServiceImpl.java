/*
 * Stores agent module config changes in the metadb repository, reads them back as model objects,
 * and delivers them to hosts. Writes go through putGlobalModuleConfigChanges, which saves one
 * entity per change inside its own transaction. Delivery has two routes. notifyAllHosts submits a
 * system task over every available host id and returns without waiting. pushConfigChange sends one
 * host's matching changes straight to its agent in a single request.
 */
package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.compute.agent.model.ModuleConfigChange;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentModuleConfigChangeEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentModuleConfigChangeRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.agent.request.ChangeModuleConfigRequest;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.task.business.host.ChangeAgentModuleConfigTask;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class AgentConfigChangeServiceImpl implements AgentConfigChangeService {

    private HostAgentModuleConfigChangeRepository moduleConfigChangeRepository;
    private RemoteExecutorFactory remoteExecutorFactory;
    private TaskInstanceManager taskInstanceManager;
    private HostDaoManager hostDaoManager;

    @Autowired
    public void setModuleConfigChangeRepository(
            HostAgentModuleConfigChangeRepository moduleConfigChangeRepository) {
        this.moduleConfigChangeRepository = moduleConfigChangeRepository;
    }

    @Autowired
    public void setRemoteExecutorFactory(RemoteExecutorFactory remoteExecutorFactory) {
        this.remoteExecutorFactory = remoteExecutorFactory;
    }

    @Autowired
    public void setTaskInstanceManager(TaskInstanceManager taskInstanceManager) {
        this.taskInstanceManager = taskInstanceManager;
    }

    @Autowired
    public void setHostDaoManager(HostDaoManager hostDaoManager) {
        this.hostDaoManager = hostDaoManager;
    }

    @Override
    public Collection<ModuleConfigChange> getModuleConfigChanges() {
        // Reads every stored change with no filtering and converts each entity through fromEntity;
        // per-host filtering is left to callers.
        return moduleConfigChangeRepository.findAll().stream()
                .map(ModuleConfigChange::fromEntity)
                .collect(Collectors.toList());
    }

    @Override
    public Collection<ModuleConfigChange> getModuleConfigChangesForHost(Host host) {
        // Loads all changes and filters them in memory with the interface's static helper, so the
        // cost grows with the total number of stored changes, not with the host's share.
        Collection<ModuleConfigChange> all = getModuleConfigChanges();
        return AgentConfigChangeService.moduleConfigChangesForHost(all, host);
    }

    /**
     * Writes one entity per change, in list order. An empty list writes nothing. Calling this from
     * another method of the same class goes through no Spring proxy, so the annotation adds no
     * transaction boundary there: the public caller holds the transaction.
     */
    @Transactional
    void saveModuleConfigChanges(List<ModuleConfigChange> changes) {
        for (ModuleConfigChange change : changes) {
            HostAgentModuleConfigChangeEntity entity = new HostAgentModuleConfigChangeEntity();
            // Scope type and operation are stored as the strings from getName(), not as the
            // objects themselves.
            entity.setScopeType(change.getScopeType().getName());
            entity.setScope(change.getScope());
            entity.setOperation(change.getOperation().getName());
            entity.setFileName(change.getFileName());
            entity.setContent(change.getContent());
            moduleConfigChangeRepository.saveChange(entity);
        }
    }

    @Override
    @Transactional
    public void putGlobalModuleConfigChanges(List<ModuleConfigChange> changes) {
        // The @Transactional on this public method is what wraps all the saves in one transaction.
        // Under Spring's default rules, a runtime exception part-way through rolls back the
        // entities already written in this call.
        saveModuleConfigChanges(changes);
    }

    @Override
    public void notifyAllHosts() {
        // Ids become strings because the context list holds strings; this method is also where the
        // host set is fixed at submit time.
        List<String> allHostIds = getAllHostIdStrings();
        log.info("hosts to update config: {}", allHostIds);

        Context context = new Context();
        // The same key is handed to andThen below, which ties the config-change step to this list
        // of host ids.
        context.putList(ContextKey.HOST_IDS, allHostIds);

        TemplateBuilder templateBuilder = new TemplateBuilder()
                .name("Batch change all agent module config")
                .andThen(new ChangeAgentModuleConfigTask(), ContextKey.HOST_IDS);
        // Only submits the task; its progress and outcome are not tracked here beyond logging the
        // instance id.
        TaskInstance taskInstance = taskInstanceManager.submitTaskBySystem(templateBuilder.build(), context);
        log.info("notify host config change. task_id={}", taskInstance.getId());
    }

    @Override
    public void pushConfigChange(long hostId) {
        Host host = Host.from(hostDaoManager.findHostEntity(hostId));
        Collection<ModuleConfigChange> changes = getModuleConfigChangesForHost(host);
        // With nothing to send, no agent executor is created and no remote call is made.
        if (changes == null || changes.size() == 0) {
            log.info("no change for host {}, do nothing", hostId);
            return;
        }
        // Builds one log string with no separator, e.g. two changes give
        // "{id:5,op:…,file:a.conf}{id:6,op:…,file:b.conf}", where op is the operation's toString.
        String changeInfo = changes.stream()
                .map(change -> "{id:" + change.getId()
                               + ",op:" + change.getOperation()
                               + ",file:" + change.getFileName() + "}")
                .collect(Collectors.joining());
        log.info("apply {} to host {}", changeInfo, host);
        // All of the host's changes go into one request, sent in a single changeModuleConfig call.
        ChangeModuleConfigRequest req = AgentConfigChangeService.toChangeModuleConfigRequest(changes);
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        agentExecutor.changeModuleConfig(req);
    }

    /**
     * Only hosts returned by findAvailableHosts are included; each id is turned into its decimal
     * string, e.g. 42 becomes "42".
     */
    List<String> getAllHostIdStrings() {
        return hostDaoManager.findAvailableHosts().stream()
                .map(HostEntity::getId)
                .map(Object::toString)
                .collect(Collectors.toList());
    }

}
