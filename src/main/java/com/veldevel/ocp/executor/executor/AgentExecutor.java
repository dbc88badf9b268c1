/*
 * Operations sent to the agent on one managed host: looking up processes by name, updating agent
 * config, changing module config files, downloading a snapshot, and reading host information and
 * the host's clock.
 */
package com.veldevel.ocp.executor.executor;

import java.time.OffsetDateTime;

import javax.ws.rs.core.Response;

import com.veldevel.ocp.executor.model.agent.AgentControlResult;
import com.veldevel.ocp.executor.model.agent.request.ChangeModuleConfigRequest;
import com.veldevel.ocp.executor.model.agent.request.UpdateAgentConfigRequest;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.executor.model.event.DownloadSnapshotRequest;
import com.veldevel.ocp.executor.model.monitor.HttpConfig;
import com.veldevel.ocp.executor.model.process.GetProcessInfoResult;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;

/**
 * Calls to the agent running on one managed host.
 */
public interface AgentExecutor {

    GetProcessInfoResult getProcessInfoByName(GetProcessInfoRequest request);

    /**
     * updateAgentConfig sends key-value items and changeModuleConfig sends whole files; both are
     * answered with a success flag and error text.
     */
    AgentControlResult updateAgentConfig(UpdateAgentConfigRequest request);

    AgentControlResult changeModuleConfig(ChangeModuleConfigRequest request);

    /**
     * Returns the raw JAX-RS Response rather than a parsed model, leaving the status and body to
     * the caller. HttpConfig carries this call's read timeout in seconds.
     */
    Response downloadSnapshot(DownloadSnapshotRequest request, HttpConfig httpConfig);

    HostInfoResult getRemoteHostInfo();

    OffsetDateTime getHostTime();
}
