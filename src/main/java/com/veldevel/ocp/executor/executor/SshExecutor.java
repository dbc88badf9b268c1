/*
 * Starts, stops or restarts the agent over SSH. Each call is bounded by a timeout in seconds and
 * answered with a success flag and error text.
 */
package com.veldevel.ocp.executor.executor;

import com.veldevel.ocp.executor.model.agent.AgentControlResult;
import com.veldevel.ocp.executor.model.agent.request.RestartAgentBySshRequest;
import com.veldevel.ocp.executor.model.agent.request.StartAgentServiceRequest;
import com.veldevel.ocp.executor.model.agent.request.StopAgentServiceRequest;

/**
 * Agent control commands run on one managed host over SSH.
 */
public interface SshExecutor {

    AgentControlResult startOcpAgentService(StartAgentServiceRequest request, Integer timeoutSeconds);

    AgentControlResult stopOcpAgentService(StopAgentServiceRequest request, Integer timeoutSeconds);

    /**
     * Restart needs only the agent home, while start and stop also name the service.
     */
    AgentControlResult restartOcpAgent(RestartAgentBySshRequest request, Integer timeoutSeconds);
}
