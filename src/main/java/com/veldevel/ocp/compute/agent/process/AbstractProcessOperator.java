/*
 * Base for process operators that keep a host process's stored record in step with what the host's
 * agent reports. refreshRunningInfo() asks the agent for processes matching the record's meta
 * alias. Exactly one match counts as running, and its pid, user, command, uptime, ports and last
 * active time are saved. No match, several matches or an UnexpectedException count as stopped, and
 * the runtime fields are cleared instead. start and stop throw NotImplementedException unless a
 * subclass overrides them.
 */
package com.veldevel.ocp.compute.agent.process;

import com.veldevel.ocp.compute.agent.ProcessOperator;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostProcessRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.process.GetProcessInfoResult;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public abstract class AbstractProcessOperator implements ProcessOperator {

    /**
     * After each save this field is replaced with the entity the repository returns, so later
     * calls work on the persisted instance.
     */
    protected HostProcessEntity hostProcessEntity;

    public AbstractProcessOperator(HostProcessEntity hostProcessEntity) {
        this.hostProcessEntity = hostProcessEntity;
    }

    @Override
    public void start() {
        throw new NotImplementedException();
    }

    @Override
    public void stop() {
        throw new NotImplementedException();
    }

    public void refreshRunningInfo(ProcessInfo info) {
        log.info("Refreshing process running info: id={}", hostProcessEntity.getId());
        hostProcessEntity.setPid(info.getPid());
        hostProcessEntity.setUsername(info.getUsername());
        hostProcessEntity.setCommandArgs(info.getStartCommand());
        // Milliseconds are turned into whole seconds by integer division; for example, 125400 ms
        // gives an uptime of 125.
        hostProcessEntity.setUpTime(info.getElapsedTimeMillis() / 1000L);
        hostProcessEntity.setLastActiveTime(OffsetDateTime.now());
        // Ports are joined with ";", so [2881, 2882] is stored as "2881;2882". A null or empty
        // port list leaves the stored port as it was.
        if (CollectionUtils.isNotEmpty(info.getPorts())) {
            List<String> portStrs = info.getPorts().stream().map(String::valueOf).collect(Collectors.toList());
            hostProcessEntity.setPort(String.join(";", portStrs));
        }
        hostProcessEntity = BeanUtils.getBean(HostProcessRepository.class).save(hostProcessEntity);
    }

    /**
     * Clears the runtime fields but keeps lastActiveTime, so the record still shows when the
     * process was last seen running.
     */
    public void onStopped() {
        log.info("Updating process info when process stopped: id={}", hostProcessEntity.getId());
        hostProcessEntity.setPid(null);
        hostProcessEntity.setUsername(null);
        hostProcessEntity.setCommandArgs(null);
        hostProcessEntity.setUpTime(null);
        hostProcessEntity.setPort(null);
        hostProcessEntity = BeanUtils.getBean(HostProcessRepository.class).save(hostProcessEntity);
    }

    @Override
    public boolean refreshRunningInfo() {
        boolean isProcessRunning = true;
        ProcessInfo processInfo = null;
        try {
            HostEntity host = hostProcessEntity.getHost();
            Long hostId = host.getId();
            String alias = hostProcessEntity.getMeta().getAlias();
            AgentExecutor executor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);
            GetProcessInfoRequest request = GetProcessInfoRequest.builder()
                .processName(alias).build();
            GetProcessInfoResult result = executor.getProcessInfoByName(request);
            List<ProcessInfo> processInfoList = result.getProcessInfoList();
            // A null list counts as empty here, which makes the process not running and skips the
            // get(0) below.
            if (CollectionUtils.isEmpty(processInfoList)) {
                log.warn("process:'{}' not found in host:'{}'!", alias, host.getInnerIpAddress());
                isProcessRunning = false;
            }
            // Two or more processes with the same alias cannot be tied to this one record, so that
            // case is also treated as stopped.
            if (CollectionUtils.size(processInfoList) > 1) {
                log.warn("multiple process:'{}' found in host:'{}'!", alias, host.getInnerIpAddress());
                isProcessRunning = false;
            }
            if (isProcessRunning) {
                processInfo = processInfoList.get(0);
            }
        } catch (UnexpectedException e) {
            isProcessRunning = false;
            log.warn("Check process command not succeeded with zero return code, maybe there is no process {} "
                    + "running on host {}", hostProcessEntity.getMeta().getAlias(), hostProcessEntity.getHost().getId());
        }
        // Saving happens after the try block, so an agent failure still clears the stored runtime
        // fields through onStopped.
        if (isProcessRunning) {
            refreshRunningInfo(processInfo);
        } else {
            onStopped();
        }
        return isProcessRunning;
    }
}
