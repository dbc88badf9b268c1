package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.executor.MonitorExecutor;
import com.veldevel.ocp.executor.executor.RemoteExecutor;

/**
 * Builds the executors that reach a managed host, by host id.
 */
public interface RemoteExecutorFactory {

    AgentExecutor createAgentExecutor(Long hostId);

    RemoteExecutor createRemoteExecutor(Long hostId);

    MonitorExecutor createMonitorAgentExecutor(Long hostId);
}
