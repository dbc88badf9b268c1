/*
 * Contract for looking up a host's agent and for checking and reinstalling it.
 */
package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.compute.agent.model.HostAgent;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.Optional;

public interface HostAgentService {

    /**
     * Optional form for lookups that may find no agent; the method below returns the agent
     * directly.
     */
    Optional<HostAgent> findHostAgentByHostId(long hostId);

    HostAgent getHostAgentByHostId(long hostId);

    void checkStatusAndVersionForReinstallHostAgent(long hostId, boolean autoReinstall, String fileName);

    TaskInstance reinstallHostAgentByHostId(long hostId, String fileName, boolean allowHostKey, boolean upgrade);
}
