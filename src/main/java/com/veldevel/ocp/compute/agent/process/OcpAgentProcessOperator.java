/*
 * Starts and stops the OCP agent service on a host over SSH and mirrors its run state into a saved
 * agent-process record. start and stop each build a request from the process alias and the host
 * agent's install home, then send it through a new SSH executor with the default remote command
 * timeout. The refresh and stop callbacks let the superclass update its host process state first,
 * then set the record's STARTED or STOPPED status and save it.
 */
package com.veldevel.ocp.compute.agent.process;

import com.veldevel.ocp.core.constant.compute.HostAgentProcessStatus;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.executor.SshExecutor;
import com.veldevel.ocp.executor.model.agent.request.StartAgentServiceRequest;
import com.veldevel.ocp.executor.model.agent.request.StopAgentServiceRequest;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.service.task.util.Beans;

public class OcpAgentProcessOperator extends AbstractProcessOperator {

    /**
     * Replaced by the repository's return value after each save, so later updates build on the
     * saved instance.
     */
    private HostAgentProcessEntity hostAgentProcessEntity;

    public OcpAgentProcessOperator(HostAgentProcessEntity hostAgentProcessEntity) {
        // The superclass tracks the host process wrapped by the agent record.
        super(hostAgentProcessEntity.getHostProcess());
        this.hostAgentProcessEntity = hostAgentProcessEntity;
    }

    @Override
    public void start() {
        String alias = hostAgentProcessEntity.getAgentProcessMeta().getProcessMeta().getAlias();
        Long hostId = hostAgentProcessEntity.getHostProcess().getHost().getId();
        // A fresh executor is created for the host on each call; nothing is cached between start
        // and stop.
        SshExecutor executor = Beans.remoteExecutorFactory().createRemoteExecutor(hostId).ssh();
        StartAgentServiceRequest request = StartAgentServiceRequest.builder()
                .agentHome(Beans.hostAgentService().getHostAgentByHostId(hostId).getInstallHome())
                .serviceName(alias).build();
        executor.startOcpAgentService(request, Beans.propertyManager().getRemoteCommandDefaultTimeout());
    }

    @Override
    public void stop() {
        String alias = hostAgentProcessEntity.getAgentProcessMeta().getProcessMeta().getAlias();
        Long hostId = hostAgentProcessEntity.getHostProcess().getHost().getId();
        SshExecutor executor = Beans.remoteExecutorFactory().createRemoteExecutor(hostId).ssh();
        StopAgentServiceRequest request = StopAgentServiceRequest.builder()
                .agentHome(Beans.hostAgentService().getHostAgentByHostId(hostId).getInstallHome())
                .serviceName(alias).build();
        executor.stopOcpAgentService(request, Beans.propertyManager().getRemoteCommandDefaultTimeout());
    }

    @Override
    public boolean refreshRunningInfo() {
        boolean isProcessRunning = super.refreshRunningInfo();
        // Copies the inherited host process, possibly just refreshed, back into the agent record
        // before the save.
        hostAgentProcessEntity.setHostProcess(hostProcessEntity);
        // Defaults to STOPPED; only a running result from the superclass switches it to STARTED.
        HostAgentProcessStatus agentProcessStatus = HostAgentProcessStatus.STOPPED;
        if (isProcessRunning) {
            agentProcessStatus = HostAgentProcessStatus.STARTED;
        }
        hostAgentProcessEntity.setStatus(agentProcessStatus);
        hostAgentProcessEntity = BeanUtils.getBean(HostAgentProcessRepository.class).save(hostAgentProcessEntity);
        return isProcessRunning;
    }

    @Override
    public void refreshRunningInfo(ProcessInfo info) {
        super.refreshRunningInfo(info);
        // Receiving process info counts as the process running, so the status is set to STARTED
        // with no check of the info itself.
        hostAgentProcessEntity.setStatus(HostAgentProcessStatus.STARTED);
        hostAgentProcessEntity = BeanUtils.getBean(HostAgentProcessRepository.class).save(hostAgentProcessEntity);
    }

    @Override
    public void onStopped() {
        // The superclass runs first, before the agent status is written and saved.
        super.onStopped();
        hostAgentProcessEntity.setStatus(HostAgentProcessStatus.STOPPED);
        hostAgentProcessEntity = BeanUtils.getBean(HostAgentProcessRepository.class).save(hostAgentProcessEntity);
    }

}
