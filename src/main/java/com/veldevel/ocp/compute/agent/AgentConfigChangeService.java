/*
 * Contract for agent module config changes: reading all changes or one host's share, storing
 * global changes, notifying hosts and pushing changes to one host. Two static helpers hold the
 * shared steps: one filters a collection down to the changes that apply to a host, the other turns
 * changes into the request the agent executor takes.
 */
package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.compute.agent.model.ModuleConfigChange;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.executor.model.agent.request.ChangeModuleConfigRequest;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public interface AgentConfigChangeService {

    Collection<ModuleConfigChange> getModuleConfigChanges();

    Collection<ModuleConfigChange> getModuleConfigChangesForHost(Host host);

    void putGlobalModuleConfigChanges(List<ModuleConfigChange> changes);

    void notifyAllHosts();

    void pushConfigChange(long hostId);

    /**
     * A GLOBAL change covers every host; a HOST change covers the host whose inner IP equals its
     * scope.
     */
    static Collection<ModuleConfigChange> moduleConfigChangesForHost(Collection<ModuleConfigChange> all, Host host) {
        // Compares scope with the host's inner IP through Objects.equals, so a null scope matches
        // only a host whose inner IP is also null; the input order is kept.
        return all.stream()
                .filter(change -> change.getScopeType() == ModuleConfigChange.ScopeType.GLOBAL
                        || Objects.equals(change.getScope(), host.getInnerIpAddress()))
                .collect(Collectors.toList());
    }

    static ChangeModuleConfigRequest toChangeModuleConfigRequest(Collection<ModuleConfigChange> changes) {
        // Maps each change, in order, to a module config carrying the operation's lowercase text,
        // such as UPSERT giving "upsert", plus its file name and content.
        return ChangeModuleConfigRequest.builder()
                .moduleConfigs(changes.stream()
                        .map(change -> ChangeModuleConfigRequest.ModuleConfig.builder()
                                .operation(change.getOperation().getName())
                                .fileName(change.getFileName())
                                .content(change.getContent())
                                .build())
                        .collect(Collectors.toList()))
                .build();
    }
}
