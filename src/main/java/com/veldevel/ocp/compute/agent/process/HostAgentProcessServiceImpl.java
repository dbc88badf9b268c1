/*
 * Keeps the meta-DB records of agent processes on a host and drives those processes through a
 * ProcessOperator. Each agent process row points at a host process row (host plus process meta)
 * and at an agent process meta. Deploy finds or creates these rows, then either starts the process
 * or, when dbUpdateOnly is set, only refreshes its running info. Undeploy stops the process (or
 * refreshes it) and then deletes the rows. Reads turn entities into HostAgentProcess models
 * through mapToModel, which needs an installed agent on the host. Rows are created host process
 * first and deleted agent process first, because the agent process row refers to the host process
 * row.
 */
package com.veldevel.ocp.compute.agent.process;

import static com.veldevel.ocp.core.util.ExceptionUtils.newException;
import static com.veldevel.ocp.core.util.ExceptionUtils.notFound;
import static com.veldevel.ocp.core.util.ExceptionUtils.require;
import static com.veldevel.ocp.core.util.ExceptionUtils.throwException;
import static com.veldevel.ocp.core.util.ExceptionUtils.unExpected;

import com.veldevel.ocp.compute.agent.HostAgentProcessService;
import com.veldevel.ocp.compute.agent.ProcessOperator;
import com.veldevel.ocp.compute.agent.model.HostAgentProcess;
import com.veldevel.ocp.compute.host.HostProcessService;
import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeRepository;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessMetaEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessMetaRepository;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessRepository;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessMetaEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostProcessRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.orm.jpa.JpaObjectRetrievalFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class HostAgentProcessServiceImpl implements HostAgentProcessService {

    @Autowired
    private HostAgentProcessRepository hostAgentProcessRepository;

    @Autowired
    private HostAgentRepository hostAgentRepository;

    @Autowired
    private HostAgentProcessMetaRepository hostAgentProcessMetaRepository;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private HostProcessRepository hostProcessRepository;

    @Autowired
    private HostProcessService hostProcessService;

    /**
     * Builds one ProcessOperator per host process entity; every start, stop and DB-only refresh in
     * this class goes through it.
     */
    @Autowired
    private ProcessOperatorFactoryImpl processOperatorFactory;

    @Autowired
    private HostAgentConfigPropertiesChangeRepository hostAgentConfigPropertiesChangeRepository;

    @Autowired
    private DistributedEventPublisher distributedEventPublisher;

    @Override
    public HostAgentProcess getHostAgentProcessByHostIdAndAgentProcessId(long hostId, long agentProcessId) {
        // Throws NotFoundException when no agent process has this id; the host check below runs
        // only after mapping succeeds.
        HostAgentProcessEntity agentProcessEntity = nullSafeGet(agentProcessId);
        HostAgentProcess process = mapToModel(agentProcessEntity);
        // Guards against reading another host's process by id: a record that exists but belongs to
        // a different host raises UnexpectedException rather than being returned.
        if (process.getHostId() != hostId) {
            throwException(UnexpectedException.class, ErrorCodes.COMMON_UNEXPECTED, "host id not match agent process",
                    hostId);
        }
        return process;
    }

    /**
     * Runs in one transaction, so a failure in the start or refresh step also rolls back any rows
     * created here. The meta must exist before anything is looked up or created.
     */
    @Transactional
    @Override
    public void deployAgentProcess(long hostId, long metaId, boolean dbUpdateOnly) {
        log.info("Deploying agent process on host {} of agent process meta {}", hostId, metaId);

        Optional<HostAgentProcessMetaEntity> metaEntity = hostAgentProcessMetaRepository.findById(metaId);
        notFound(metaEntity.isPresent(), ErrorCodes.COMMON_NOT_FOUND, "HostAgentProcessMetaEntity", metaId);

        // creation skipped if agent process exists
        Optional<HostAgentProcessEntity> agentProcessOptional =
                hostAgentProcessRepository.findByHostProcessHostIdAndAgentProcessMetaId(hostId, metaId);
        // The lambda runs only when no row exists for this host and meta pair, so calling deploy
        // again reuses the existing row instead of adding a second one.
        HostAgentProcessEntity agentProcessEntity = agentProcessOptional.orElseGet(() -> createAgentProcess(hostId,
            metaId));
        // The DB-only path skips the operable check that startAgentProcess makes, so it also works
        // for non-operable metas.
        if (dbUpdateOnly) {
            refreshAgentProcess(hostId, agentProcessEntity);
        } else {
            startAgentProcess(hostId, agentProcessEntity);
        }
    }

    @Transactional
    @Override
    public void undeployAgentProcess(long hostId, long metaId, boolean dbUpdateOnly) {
        log.info("Undeploy agent process on host {} of agent process meta {}", hostId, metaId);

        Optional<HostAgentProcessEntity> agentProcessOptional =
                hostAgentProcessRepository.findByHostProcessHostIdAndAgentProcessMetaId(hostId, metaId);
        // Undeploy needs an existing agent process; unlike deploy, it never creates one.
        notFound(agentProcessOptional.isPresent(), ErrorCodes.COMMON_NOT_FOUND,
                "HostAgentProcessEntity by hostId and metaId", "(" + hostId + ", " + metaId + ")");
        // The stop or refresh runs before the rows are removed, so the operator still has the host
        // process row to work on. For a non-operable meta the stop step raises an error and
        // nothing is deleted.
        stopAgentProcess(hostId, agentProcessOptional.get(), dbUpdateOnly);
        Optional<HostAgentProcessMetaEntity> metaEntity = hostAgentProcessMetaRepository.findById(metaId);
        notFound(metaEntity.isPresent(), ErrorCodes.COMMON_NOT_FOUND, "HostAgentProcessMetaEntity", metaId);
        // Deletion looks up the host process again through the meta's process meta id rather than
        // reusing the entity loaded above.
        deleteAgentProcess(hostId, metaId);
    }

    @Override
    public HostAgentProcessEntity createAgentProcess(long hostId, long metaId) {
        log.info("Creating OCP agent process on host {} of meta {}", hostId, metaId);

        HostEntity host = nullSafeGetHost(hostId);
        HostAgentProcessMetaEntity metaEntity = nullSafeGetMeta(metaId);

        HostProcessEntity hostProcess = new HostProcessEntity();
        hostProcess.setHost(host);
        hostProcess.setMeta(metaEntity.getProcessMeta());
        // The host process is saved first so that the agent process can refer to the persisted row
        // returned by save.
        HostProcessEntity newHostProcess = hostProcessRepository.save(hostProcess);

        HostAgentProcessEntity agentProcess = new HostAgentProcessEntity();
        agentProcess.setHostProcess(newHostProcess);
        agentProcess.setAgentProcessMeta(metaEntity);
        return hostAgentProcessRepository.save(agentProcess);
    }

    @Override
    public List<HostAgentProcessEntity> createAgentProcess(long hostId, HostAgentProcessStartMode startMode) {
        log.info("Creating OCP agent process on host {} of start mode {}", hostId, startMode.toString());

        List<HostAgentProcessEntity> newProcesses = new LinkedList<>();
        List<HostAgentProcessMetaEntity> metas = hostAgentProcessMetaRepository.findByStartModeLike(startMode.toString());

        for (HostAgentProcessMetaEntity meta : metas) {
            newProcesses.add(createAgentProcess(hostId, meta.getId()));
        }

        return newProcesses;
    }

    @Override
    public void deleteAgentProcess(long hostId, long metaId) {
        log.info("Deleting OCP agent process on host {} of meta {}", hostId, metaId);
        HostAgentProcessMetaEntity metaEntity = nullSafeGetMeta(metaId);

        Optional<HostProcessEntity> process =
                hostProcessRepository.findByHostIdAndMetaId(hostId, metaEntity.getProcessMeta().getId());
        if (process.isPresent()) {
            Optional<HostAgentProcessEntity> agentProcess =
                    hostAgentProcessRepository.findByHostProcessId(process.get().getId());
            if (agentProcess.isPresent()) {
                // The agent process row is deleted before its host process row because it refers
                // to that row.
                hostAgentProcessRepository.delete(agentProcess.get());
            }
            hostProcessRepository.delete(process.get());
        }
    }

    @Override
    public void deleteAgentProcess(long hostId, HostAgentProcessStartMode startMode) {
        log.info("Deleting OCP agent process on host {} of start mode {}", hostId, startMode.toString());

        List<HostAgentProcessMetaEntity> metas = hostAgentProcessMetaRepository.findByStartModeLike(startMode.toString());
        for (HostAgentProcessMetaEntity meta : metas) {
            deleteAgentProcess(hostId, meta.getId());
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    @Override
    public void deleteAllAgentProcessByHostId(long hostId) {
        log.info("Deleting all OCP agent process: hostId={}", hostId);

        // Gathers every host process row of the host, not only the ones that agent processes refer
        // to, and all of them are removed at the end.
        List<HostProcessEntity> hostProcesses = hostProcessRepository.findByHostId(hostId);
        List<Long> hostProcessIdList = hostProcesses.stream()
                .map(HostProcessEntity::getId)
                .collect(Collectors.toList());
        // The agent process delete is skipped when the host has no host processes, so the
        // repository never gets an empty id list.
        if (!hostProcessIdList.isEmpty()) {
            hostAgentProcessRepository.deleteByHostProcessIdIn(hostProcessIdList);
        }
        hostProcessRepository.deleteInBatch(hostProcesses);
    }

    @Override
    public List<HostAgentProcess> findAllByHostId(long hostId) {
        log.info("Getting all OCP agent processes on host {}", hostId);
        List<HostAgentProcessEntity> agentProcessesList = findAllEntitiesByHostId(hostId);
        return agentProcessesList.stream().map(this::mapToModel).collect(Collectors.toList());
    }

    @Override
    public Page<HostAgentProcess> findAllByHostId(long hostId, Pageable pageable) {
        log.info("Getting all OCP agent processes on host {}", hostId);
        Page<HostAgentProcessEntity> agentProcessesPage = hostAgentProcessRepository.findAllByHostId(hostId, pageable);

        // Sorts by agent process meta id; for example, a page holding meta ids 3, 1, 2 is returned
        // as 1, 2, 3, while the order across pages is still set by the repository and pageable.
        Comparator<HostAgentProcessEntity> comparator =
                Comparator.comparingLong(hostAgentProcessEntity -> hostAgentProcessEntity.getAgentProcessMeta().getId());
        List<HostAgentProcessEntity> agentProcessesList =
                agentProcessesPage.stream().sorted(comparator).collect(Collectors.toList());

        List<HostAgentProcess> processList = new LinkedList<>();
        for (HostAgentProcessEntity agentProcess : agentProcessesList) {
            HostAgentProcess process = mapToModel(agentProcess);
            // Only processes with alias ocp_monagent get CPU and memory specs; the others leave
            // those fields unset.
            addAgentResourceConfig(process);
            processList.add(process);
        }

        return new PageImpl<>(processList, pageable, agentProcessesPage.getTotalElements());
    }

    /**
     * Keeps only processes whose meta is flagged operable; the bulk start and stop loops rely on
     * this so they never reach the operable guard and fail.
     */
    private List<HostAgentProcessEntity> findAllOperableByHostId(long hostId) {
        log.info("Getting all operable OCP agent processes on host {}", hostId);
        return hostAgentProcessRepository.findAllByHostId(hostId).stream()
                .filter(entity -> entity.getAgentProcessMeta().getOperable())
                .collect(Collectors.toList());
    }

    @Override
    public HostAgentProcess mapToModel(HostAgentProcessEntity agentProcessEntity) {
        HostAgentProcess process = new HostAgentProcess();

        HostProcessEntity processEntity = agentProcessEntity.getHostProcess();
        HostProcessMetaEntity processMetaEntity = processEntity.getMeta();
        HostAgentProcessMetaEntity agentProcessMetaEntity = agentProcessEntity.getAgentProcessMeta();

        HostAgentEntity agentEntity = getInstalledAgentByHostId(processEntity.getHost().getId());

        process.setId(agentProcessEntity.getId());
        process.setCreateTime(agentProcessEntity.getCreateTime());
        process.setUpdateTime(agentProcessEntity.getUpdateTime());
        process.setHostId(processEntity.getHost().getId());
        process.setAlias(processMetaEntity.getAlias());
        // A null pid or uptime in the host process becomes 0 in the model, so callers never see
        // null for these numeric fields.
        int pid = Optional.ofNullable(processEntity.getPid()).orElse(0);
        process.setPid(pid);
        process.setUser(processEntity.getUsername());
        process.setStartCommand(processEntity.getCommandArgs());

        process.setPorts(processEntity.getPort());
        long upTime = Optional.ofNullable(processEntity.getUpTime()).orElse(0L);
        process.setElapsedTime(upTime);
        process.setLastActiveTime(processEntity.getLastActiveTime());
        process.setStatus(agentProcessEntity.getStatus());
        process.setOperable(agentProcessMetaEntity.getOperable());

        // String.replace is literal, not regex: for example, "${logHome}/monagent.log" with log
        // home "/data/log" becomes "/data/log/monagent.log". A pattern without the placeholder is
        // returned unchanged.
        String logFilePatternRaw = processMetaEntity.getLogFilePattern();
        process.setLogFilePattern(
                logFilePatternRaw.replace("${logHome}", agentEntity.getLogHome()));

        return process;
    }

    @Override
    public HostAgentProcess stopAgentProcess(long hostId, long agentProcessId) {
        HostAgentProcessEntity agentProcess = nullSafeGet(agentProcessId);
        return stopAgentProcess(hostId, agentProcess, false);
    }

    @Override
    public HostAgentProcess findByHostProcessId(long hostProcessId) {
        // Both checks go through require: a non-positive id is rejected as an illegal argument,
        // and a missing record is reported with the not-found error code.
        require(hostProcessId > 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "hostProcessId");
        Optional<HostAgentProcessEntity> optional = hostAgentProcessRepository.findByHostProcessId(hostProcessId);
        require(optional.isPresent(), ErrorCodes.COMMON_NOT_FOUND, HostAgentProcessEntity.class, hostProcessId);
        return mapToModel(optional.get());
    }

    private HostAgentProcess stopAgentProcess(long hostId, HostAgentProcessEntity agentProcessEntity,
            boolean dbUpdateOnly) {
        long agentProcessId = agentProcessEntity.getId();
        log.info("Stopping agent process {} on host {}", agentProcessId, hostId);
        // The operable check comes first, so a non-operable process is neither stopped nor
        // refreshed.
        boolean isOperable = agentProcessEntity.getAgentProcessMeta().getOperable();
        unExpected(isOperable, "Agent process is not operable",
                String.format("host: %d, agent process: %d", hostId, agentProcessId));
        ProcessOperator processOperator = processOperatorFactory.create(agentProcessEntity.getHostProcess());

        if (!dbUpdateOnly) {
            processOperator.stop();
        } else {
            log.info("Only update meta DB for stopping agent process, hostId={}, agentProcessId={}",
                    hostId, agentProcessId);
            // In DB-only mode the process is not touched; the operator only reloads its running
            // state into the meta DB.
            processOperator.refreshRunningInfo();
        }

        // Re-reads the entity by id before mapping, so the model is built from a fresh lookup
        // after the operator has acted.
        return mapToModel(nullSafeGet(agentProcessId));
    }

    private HostAgentProcess startAgentProcess(long hostId, HostAgentProcessEntity agentProcessEntity) {
        log.info("Starting agent process {} on host {}", agentProcessEntity.getId(), hostId);
        // The operator is built before the operable check, but nothing runs on it until the check
        // passes.
        ProcessOperator processOperator = processOperatorFactory.create(agentProcessEntity.getHostProcess());
        unExpected(agentProcessEntity.getAgentProcessMeta().getOperable(), "Agent process is not operable",
                String.format("host: %d, agent process: %d", hostId, agentProcessEntity.getId()));
        processOperator.start();
        return mapToModel(nullSafeGet(agentProcessEntity.getId()));
    }

    /**
     * Unlike start and stop, this path has no operable check and does not return a model; it only
     * refreshes running info.
     */
    private void refreshAgentProcess(long hostId, HostAgentProcessEntity agentProcessEntity) {
        log.info("Starting agent process {} on host {}", agentProcessEntity.getId(), hostId);
        ProcessOperator processOperator = processOperatorFactory.create(agentProcessEntity.getHostProcess());
        log.info("Only update meta DB for starting agent process, hostId={}, agentProcessId={}",
                hostId, agentProcessEntity.getId());
        processOperator.refreshRunningInfo();
    }

    @Override
    public HostAgentProcess restartAgentProcess(long hostId, long agentProcessId) {
        log.info("Restarting agent process {} on host {}", agentProcessId, hostId);
        stopAgentProcess(hostId, agentProcessId);
        HostAgentProcessEntity agentProcess = nullSafeGet(agentProcessId);
        Long processId = agentProcess.getHostProcess().getId();
        hostProcessService.waitForProcessStop(hostId, processId);
        HostAgentProcess hostAgentProcess = startAgentProcess(hostId, agentProcess);
        hostProcessService.waitForProcessRunning(hostId, processId);
        return hostAgentProcess;
    }

    @Override
    public void stopAllAgentProcesses(long hostId) {
        log.info("Stopping all agent processes on host {}", hostId);
        List<HostAgentProcessEntity> hostAgentProcesses = findAllOperableByHostId(hostId);
        for (HostAgentProcessEntity hostAgentProcess : hostAgentProcesses) {
            stopAgentProcess(hostId, hostAgentProcess.getId());
            hostProcessService.waitForProcessStop(hostId, hostAgentProcess.getHostProcess().getMeta().getAlias());
        }
    }

    @Override
    public void startAllAgentProcesses(long hostId) {
        log.info("Starting all agent processes on host {}", hostId);
        List<HostAgentProcessEntity> agentProcessEntities = findAllOperableByHostId(hostId);
        for (HostAgentProcessEntity hostAgentProcess : agentProcessEntities) {
            startAgentProcess(hostId, hostAgentProcess);
            hostProcessService.waitForProcessRunning(hostId, hostAgentProcess.getHostProcess().getMeta().getAlias());
        }
    }

    @Override
    public void onAgentProcessStopped(long agentProcessId) {
        log.info("Updating info when OCP agent process stopped: agentProcessId={}", agentProcessId);
        long hostProcessId = nullSafeGet(agentProcessId).getHostProcess().getId();
        hostProcessService.onProcessStopped(hostProcessId);
    }

    /**
     * Throws NotFoundException built with the entity's simple class name and the id; the host and
     * meta lookups below follow the same pattern.
     */
    private HostAgentProcessEntity nullSafeGet(long id) throws NotFoundException {
        return hostAgentProcessRepository.findById(id).orElseThrow(
                () -> newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND,
                        HostAgentProcessEntity.class.getSimpleName(), id));
    }

    private HostEntity nullSafeGetHost(long hostId) throws NotFoundException {
        return hostRepository.findById(hostId).orElseThrow(
                () -> newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND, HostEntity.class.getSimpleName(),
                        hostId));
    }

    private HostAgentProcessMetaEntity nullSafeGetMeta(long metaId) throws NotFoundException {
        return hostAgentProcessMetaRepository.findById(metaId).orElseThrow(
                () -> newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND,
                        HostAgentProcessMetaEntity.class.getSimpleName(), metaId));
    }

    /**
     * Looks up only an agent recorded as installed on the host; mapToModel depends on it for the
     * log home.
     */
    private HostAgentEntity getInstalledAgentByHostId(long hostId) {
        return hostAgentRepository.findInstalledAgentByHostId(hostId)
                .orElseThrow(() -> newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND,
                        HostAgentEntity.class.getSimpleName(), hostId));
    }

    /**
     * Defaults are 1 CPU and 2GiB. A cluster-level value overrides a default, and a host-level
     * value overrides both. For example, a cluster CPU quota of "4" with no host entry gives "4C",
     * while a host entry of "2" gives "2C". Memory is used as stored, with no suffix added.
     */
    private void addAgentResourceConfig(HostAgentProcess process) {
        long hostId = process.getHostId();

        if (process.getAlias().equals("ocp_monagent")) {
            String clusterCpuSpec = "1";
            String clusterMemSpec = "2GiB";

            HostEntity host = Beans.hostServiceManager().nullSafeGet(hostId);
            for (HostServiceEntity service : host.getServices()) {
                if (service.getType().equals(HostServiceType.OB_CLUSTER)) {
                    // The cluster is looked up by host id, not by the service, so each OB_CLUSTER
                    // service on the host resolves the same cluster and the same values.
                    ObClusterEntity clusterEntity = Beans.clusterDaoManager().getClusterByHostId(hostId);
                    // With no cluster found for the host, the defaults stay in place for the
                    // host-level step.
                    if (clusterEntity != null) {
                        Long clusterId = clusterEntity.getId();
                        HostAgentConfigPropertiesChangeEntity clusterCpuEntity =
                                hostAgentConfigPropertiesChangeRepository.findByServiceIdAndServiceTypeAndName(
                                        clusterId, ServiceType.OBCLUSTER, "monagent.limit.cpu.quota");
                        if (clusterCpuEntity != null) {
                            clusterCpuSpec = clusterCpuEntity.getCurrentValue();
                        }

                        HostAgentConfigPropertiesChangeEntity clusterMemEntity =
                                hostAgentConfigPropertiesChangeRepository.findByServiceIdAndServiceTypeAndName(
                                        clusterId, ServiceType.OBCLUSTER, "monagent.limit.memory.quota");
                        if (clusterMemEntity != null) {
                            clusterMemSpec = clusterMemEntity.getCurrentValue();
                        }
                    }
                }
            }

            HostAgentConfigPropertiesChangeEntity cpuEntity =
                    hostAgentConfigPropertiesChangeRepository.findByServiceIdAndServiceTypeAndName(
                            hostId, ServiceType.HOST, "monagent.limit.cpu.quota");
            // A null entity means no host-level setting, so the value falls back to the cluster
            // value or to the default.
            String hostCpuSpec = cpuEntity == null ? clusterCpuSpec : cpuEntity.getCurrentValue();

            HostAgentConfigPropertiesChangeEntity memEntity =
                    hostAgentConfigPropertiesChangeRepository.findByServiceIdAndServiceTypeAndName(hostId,
                            ServiceType.HOST, "monagent.limit.memory.quota");
            String hostMemSpec = memEntity == null ? clusterMemSpec : memEntity.getCurrentValue();

            // The "C" suffix is appended here, so stored CPU quotas are expected to be bare
            // numbers.
            process.setCpuSpec(hostCpuSpec + "C");
            process.setMemSpec(hostMemSpec);
        }
    }

    /**
     * Declared with NESTED propagation so the lookup can run in a savepoint inside a caller's
     * transaction.
     */
    @Transactional(propagation = Propagation.NESTED)
    List<HostAgentProcessEntity> findAllEntitiesByHostId(long hostId) {
        List<HostAgentProcessEntity> agentProcessesList;
        try {
            agentProcessesList = hostAgentProcessRepository.findAllByHostId(hostId);
        } catch (JpaObjectRetrievalFailureException ex) {
            log.warn("No OCP agent process on host {}", hostId);
            agentProcessesList = Collections.emptyList();
        }
        return agentProcessesList;
    }

}
