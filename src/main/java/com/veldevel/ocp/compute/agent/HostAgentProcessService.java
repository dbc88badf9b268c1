/*
 * Contract for the agent processes on a host: deploying and undeploying them, creating and
 * deleting them by meta id or start mode, listing and mapping them to models, and stopping,
 * restarting or starting them.
 */
package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.compute.agent.model.HostAgentProcess;
import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessEntity;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface HostAgentProcessService {

    HostAgentProcess getHostAgentProcessByHostIdAndAgentProcessId(long hostId, long agentProcessId);

    void deployAgentProcess(long hostId, long metaId, boolean dbUpdateOnly);

    void undeployAgentProcess(long hostId, long metaId, boolean dbUpdateOnly);

    HostAgentProcessEntity createAgentProcess(long hostId, long metaId);

    /**
     * Returns a list, since one start mode can yield several process entities.
     */
    List<HostAgentProcessEntity> createAgentProcess(long hostId, HostAgentProcessStartMode startMode);

    void deleteAgentProcess(long hostId, long metaId);

    void deleteAgentProcess(long hostId, HostAgentProcessStartMode startMode);

    void deleteAllAgentProcessByHostId(long hostId);

    List<HostAgentProcess> findAllByHostId(long hostId);

    /**
     * Paged form of the listing above, with page and size taken from the Pageable.
     */
    Page<HostAgentProcess> findAllByHostId(long hostId, Pageable pageable);

    /**
     * Converts a stored entity into the HostAgentProcess model.
     */
    HostAgentProcess mapToModel(HostAgentProcessEntity agentProcessEntity);

    HostAgentProcess stopAgentProcess(long hostId, long agentProcessId);

    HostAgentProcess findByHostProcessId(long hostProcessId);

    HostAgentProcess restartAgentProcess(long hostId, long agentProcessId);

    void stopAllAgentProcesses(long hostId);

    void startAllAgentProcesses(long hostId);

    /**
     * Callback for when an agent process, given by its id, has stopped.
     */
    void onAgentProcessStopped(long agentProcessId);
}
