/*
 * Manages the stored agent record for each host and the operations run on that agent. It reads and
 * updates the agent's stored state, registers and offlines monitoring exporter addresses, and
 * switches monitoring modules and their processes on and off. It also submits task templates that
 * stop, restart or reinstall the agent. Single-host operations build a Template of ordered task
 * steps and a string Context keyed by the host id, then hand both to the task instance manager.
 * The batch entry points first check access, that every id maps to a host, and each agent's
 * status, then delegate. Exporter addresses combine comma-separated path lists from properties
 * with the host's inner IP, the agent runtime ports and a per-path scrape interval.
 */
package com.veldevel.ocp.compute.agent;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.version.OcpVersion;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.compute.agent.manager.HostAgentAlarmManagerImpl;
import com.veldevel.ocp.compute.agent.manager.HostAgentConfigManagerImpl;
import com.veldevel.ocp.compute.agent.manager.HostAgentTaskManager;
import com.veldevel.ocp.compute.agent.model.HostAgent;
import com.veldevel.ocp.compute.agent.param.BatchActiveAgentsRequest;
import com.veldevel.ocp.compute.agent.param.BatchInactiveAgentsRequest;
import com.veldevel.ocp.compute.agent.param.BatchReinstallAgentsRequest;
import com.veldevel.ocp.compute.agent.param.BatchRestartAgentsRequest;
import com.veldevel.ocp.compute.agent.param.BatchStopAgentsRequest;
import com.veldevel.ocp.compute.agent.param.CreateHostAgentRequest;
import com.veldevel.ocp.compute.agent.param.InstallOcpAgentRequest;
import com.veldevel.ocp.compute.agent.process.HostAgentProcessServiceImpl;
import com.veldevel.ocp.compute.host.HostCheckManager;
import com.veldevel.ocp.compute.host.HostManager;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessMetaEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessMetaRepository;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.core.util.tarball.TarballParser;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.executor.SshExecutor;
import com.veldevel.ocp.executor.model.agent.AgentControlResult;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.executor.model.agent.request.RestartAgentBySshRequest;
import com.veldevel.ocp.monitor.OcpExporterService;
import com.veldevel.ocp.monitor.constants.ExporterStatus;
import com.veldevel.ocp.monitor.constants.ExporterType;
import com.veldevel.ocp.monitor.model.OcpExporterAddr;
import com.veldevel.ocp.service.task.business.host.CreateAgentCredentialTask;
import com.veldevel.ocp.service.task.business.host.FinishReinstallOcpAgentTask;
import com.veldevel.ocp.service.task.business.host.InstallOcpAgentTask;
import com.veldevel.ocp.service.task.business.host.PrepareReinstallOcpAgentTask;
import com.veldevel.ocp.service.task.business.host.RecordOcpAgentInfoTask;
import com.veldevel.ocp.service.task.business.host.RefreshAgentConfigTask;
import com.veldevel.ocp.service.task.business.host.RefreshAgentIPTask;
import com.veldevel.ocp.service.task.business.host.ReinstallOcpAgentTask;
import com.veldevel.ocp.service.task.business.host.RestartOcpAgentTask;
import com.veldevel.ocp.service.task.business.host.SetAgentAuthTypeDigestTask;
import com.veldevel.ocp.service.task.business.host.UninstallOcpAgentTask;
import com.veldevel.ocp.service.task.business.host.UpdateHardwareConfigTask;
import com.veldevel.ocp.service.task.business.host.UpdateInstallAgentInfoTask;
import com.veldevel.ocp.service.task.business.host.UpdateUninstallAgentInfoTask;
import com.veldevel.ocp.service.task.business.obagent.ActiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.FinishOcpAgentOperationTask;
import com.veldevel.ocp.service.task.business.obagent.InactiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.PrepareRestartOcpAgentTask;
import com.veldevel.ocp.service.task.business.obagent.PrepareStopOcpAgentTask;
import com.veldevel.ocp.service.task.business.obagent.StopAllOcpAgentProcessesTask;
import com.veldevel.ocp.service.task.util.HostAgentHelper;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose only instance state is its injected collaborators; each public method works
 * through repositories, property lookups, remote executors or the task engine, and the exporter
 * and batch helpers below are private to it.
 */
@Slf4j
@Service
public class HostAgentServiceImpl implements HostAgentService {
    /**
     * Scrape intervals of 1, 60 and 3600 tied to the second, minute and hour exporter lists read
     * in getExporterScrapeIntervals; the minute value is also the fallback for any path absent
     * from every list and mapping.
     */
    private static final Integer SCRAPE_INTERVAL_SECOND = 1;
    private static final Integer SCRAPE_INTERVAL_MINUTE = 1 * 60;
    private static final Integer SCRAPE_INTERVAL_HOUR = 60 * 60;

    /**
     * Login user names paired with the request's root and admin passwords when installHostAgent
     * reads the host name and operating system.
     */
    private static final String SHELL_LOGIN_ROOT = "root";
    private static final String SHELL_LOGIN_ADMIN = "admin";

    /**
     * Job name set on every exporter address built by getExporterAddress, whatever its exporter
     * type.
     */
    private static final String OCP_EXPORTER_JOB_NAME = "ob";
    /**
     * Alias of the process meta that inactiveAgentModule undeploys only when shouldStopExporter
     * agrees, instead of unconditionally.
     */
    private static final String OCP_EXPORTER_ALIAS = "ocp_exporter";

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private HostAgentRepository hostAgentRepository;

    @Autowired
    private OcpExporterService ocpExporterService;

    @Autowired
    private HostAgentProcessMetaRepository hostAgentProcessMetaRepository;

    /**
     * Concrete process service used to attach processes on lookup and to deploy, undeploy and
     * delete agent processes per host.
     */
    @Autowired
    private HostAgentProcessServiceImpl hostAgentProcessService;

    @Autowired
    private HostManager hostManager;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private PropertyService propertyService;

    @Autowired
    private HostAgentTaskManager hostAgentTaskManager;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private HostServiceManager hostServiceManager;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @Autowired
    private HostAgentConfigManagerImpl hostAgentConfigManager;

    @Autowired
    private HostAgentAlarmManagerImpl hostAgentAlarmManager;

    @Autowired
    private HostCheckManager hostCheckManager;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    @Autowired
    private SoftwarePackageService softwarePackageService;

    /**
     * Only an installed agent is looked up; it is mapped to the model and then given the host's
     * process list. An empty result is logged at warn level and returned rather than thrown, so
     * each caller decides whether absence is an error.
     */
    @Override
    @Transactional
    public Optional<HostAgent> findHostAgentByHostId(long hostId) {
        log.info("Finding OCP agent: hostId={}", hostId);
        Optional<HostAgent> agent = hostAgentRepository.findInstalledAgentByHostId(hostId).map(this::mapToModel)
            .map(hostAgent -> {
                // Processes are fetched by host id, not agent id, and only when an agent was
                // found.
                hostAgent.setProcesses(hostAgentProcessService.findAllByHostId(hostId));
                return hostAgent;
            });
        if (!agent.isPresent()) {
            log.warn("OCP agent not found: hostId={}", hostId);
        }
        return agent;
    }

    /**
     * Throwing form of findHostAgentByHostId for callers that require an agent.
     */
    @Override
    @Transactional
    public HostAgent getHostAgentByHostId(long hostId) {
        log.info("Getting OCP agent: hostId={}", hostId);
        Optional<HostAgent> hostAgent = findHostAgentByHostId(hostId);
        // notFound fails on an empty optional, so the get below only ever runs on a present value.
        ExceptionUtils.notFound(hostAgent.isPresent(), "OCP Agent", "hostId=" + hostId);
        return hostAgent.get();
    }

    /**
     * Builds a fresh entity from the request rather than editing the loaded one. When the host
     * already has an agent its id is copied, so the save targets that existing record instead of
     * adding a second one. Fields the request does not carry, such as the last available and last
     * install times, are not copied from the old entity onto the new one. An unknown host throws
     * not-found first.
     */
    @Transactional
    public HostAgent saveHostAgent(long hostId, CreateHostAgentRequest request) {
        HostEntity hostEntity = nullSafeGetHost(hostId);

        // retrieve an hostAgentEntity
        HostAgentEntity hostAgentEntity = hostEntity.getAgent();

        // create a new HostAgent entity
        HostAgentEntity newEntity = new HostAgentEntity();
        if (hostAgentEntity != null) {
            newEntity.setId(hostAgentEntity.getId());
        }
        newEntity.setHost(hostEntity);
        newEntity.setSoftwarePackageId(request.getSoftwarePackageId());
        newEntity.setVersion(request.getVersion());
        newEntity.setInstallHome(request.getInstallHome());
        newEntity.setLogHome(request.getLogHome());
        // The starting status comes from the request, so the caller chooses it.
        newEntity.setStatus(request.getInitialStatus());
        newEntity.setManagerPort(request.getMgragentPort());
        newEntity.setMonitorPort(request.getMonagentPort());
        // The returned model is built from the saved entity, so it carries the id the repository
        // assigned or kept.
        HostAgentEntity updated = hostAgentRepository.save(newEntity);
        log.info("Installed agent {} on host {} ", updated.getId(), hostEntity.getId());
        return mapToModel(updated);
    }

    /**
     * Both the host and its agent must exist: an unknown host id throws not-found from
     * nullSafeGetHost, and a host with no linked agent throws not-found from the check below. The
     * agent is taken from the host entity's own link, unlike updateStatus, which queries for an
     * installed agent.
     */
    @Transactional
    public HostAgent updateLastAvailableTime(long hostId, OffsetDateTime lastAvailableTime) {
        log.info("Updating OCP agent last available time, hostId={}, lastAvailableTime={}", hostId,
            lastAvailableTime.toString());
        Validate.notNull(lastAvailableTime, "lastAvailableTime cannot be null");
        HostEntity hostEntity = nullSafeGetHost(hostId);
        ExceptionUtils.notFound(ObjectUtils.isNotEmpty(hostEntity.getAgent()), "OCP Agent", hostId);
        HostAgentEntity entity = hostEntity.getAgent();
        entity.setLastAvailableTime(lastAvailableTime);
        HostAgentEntity updated = hostAgentRepository.save(entity);
        log.info("Updated agent {} last available time {} ", updated.getId(), lastAvailableTime);
        return mapToModel(updated);
    }

    /**
     * Same lookup and not-found rules as updateLastAvailableTime, but records the last install
     * time.
     */
    @Transactional
    public HostAgent updateLastInstallTime(long hostId, OffsetDateTime lastInstallTime) {
        log.info("Updating OCP agent last install time, hostId={}, lastInstallTime={}", hostId,
            lastInstallTime.toString());
        Validate.notNull(lastInstallTime, "lastInstallTime cannot be null");
        HostEntity hostEntity = nullSafeGetHost(hostId);
        ExceptionUtils.notFound(ObjectUtils.isNotEmpty(hostEntity.getAgent()), "OCP Agent", hostId);
        HostAgentEntity entity = hostEntity.getAgent();
        entity.setLastInstallTime(lastInstallTime);
        HostAgentEntity updated = hostAgentRepository.save(entity);
        log.info("Updated agent {} last install time {} ", updated.getId(), lastInstallTime);
        return mapToModel(updated);
    }

    /**
     * Goes through nullSafeGetByHostId, so only an installed agent can have its status changed; a
     * host without one raises NotFoundException naming HostAgentEntity.
     * checkAndUpdateStatusForReinstallHostAgent uses this to mark an agent REINSTALLING.
     */
    @Transactional
    public HostAgent updateStatus(long hostId, HostAgentStatus status) {
        log.info("Updating OCP agent status, hostId={}, status={}", hostId, status.toString());
        Validate.notNull(status, "status cannot be null");
        HostAgentEntity entity = nullSafeGetByHostId(hostId);
        entity.setStatus(status);
        HostAgentEntity updated = hostAgentRepository.save(entity);
        log.info("Updated agent {} status {} ", updated.getId(), status);
        return mapToModel(updated);
    }

    /**
     * One model per entity the repository returns, so the result's length and order follow the
     * repository rather than hostIds; processes are not attached here.
     */
    public List<HostAgent> getHostAgentsByHostIds(List<Long> hostIds) {
        List<HostAgentEntity> dos = hostAgentRepository.findAllAgentByHostIds(hostIds);
        return dos.stream().map(this::mapToModel).collect(Collectors.toList());
    }

    /**
     * Does nothing when no installed agent exists for the host. Otherwise the agent's host link is
     * cleared and the entity deleted. Agent processes are not touched; deleteHostAgentAndProcesses
     * handles those.
     */
    @Transactional
    public void deleteHostAgent(long hostId) {
        log.info("Deleting OCP Agent host {} ", hostId);
        Optional<HostAgentEntity> hostAgentEntityOptional = hostAgentRepository.findInstalledAgentByHostId(hostId);
        if (hostAgentEntityOptional.isPresent()) {
            HostAgentEntity hostAgentEntity = hostAgentEntityOptional.get();
            hostAgentEntity.setHost(null);
            hostAgentRepository.delete(hostAgentEntity);
        }
    }

    /**
     * Registers each exporter address configured for one service type; a type with no configured
     * paths yields an empty list, so nothing is registered.
     */
    public void registerExporter(long hostId, HostServiceType serviceType) {
        List<OcpExporterAddr> exporterAddresses = getExporterAddresses(hostId, serviceType);
        for (OcpExporterAddr address : exporterAddresses) {
            ocpExporterService.register(address);
        }
    }

    /**
     * Registers two groups in order: host performance exporters on the monitor agent port, then
     * agent exporters on both the manager and monitor agent ports. An unknown host throws
     * not-found before the first group is registered.
     */
    public void registerHostExporter(long hostId) {
        log.info("register host performance exporter, host id:{}", hostId);
        List<OcpExporterAddr> hostExporterList = getHostExporterAddresses(hostId);
        for (OcpExporterAddr address : hostExporterList) {
            ocpExporterService.register(address);
        }

        List<OcpExporterAddr> agentExporterList = getAgentExporterAddresses(hostId);
        for (OcpExporterAddr address : agentExporterList) {
            ocpExporterService.register(address);
        }
    }

    /**
     * Host performance and agent exporters are registered first, then the exporters of every
     * service type listed for the host; types without configured paths are skipped with a warning
     * inside getExporterAddresses.
     */
    @Transactional
    public void registerAllExporters(long hostId) {
        log.info("Registering all exporters: hostId={}", hostId);

        // performance monitor
        registerHostExporter(hostId);

        // metrics monitor
        List<HostServiceType> serviceTypeList = hostServiceManager.listServiceType(hostId);
        // A failure while registering one service type stops the loop, leaving later types
        // unregistered.
        serviceTypeList.forEach(serviceType -> registerExporter(hostId, serviceType));
    }

    /**
     * Recomputes the addresses registerExporter would build from the current properties and ports
     * and marks each offline, so it reaches only addresses that match those current settings.
     */
    public void offlineExporter(long hostId, HostServiceType serviceType) {
        List<OcpExporterAddr> exporterAddresses = getExporterAddresses(hostId, serviceType);
        for (OcpExporterAddr address : exporterAddresses) {
            ocpExporterService.offline(address);
        }
    }

    /**
     * Counterpart of registerHostExporter, offlining the same two groups in the same order from
     * freshly computed addresses.
     */
    public void offlineHostExporter(long hostId) {
        log.info("offline host performance exporter, host id:{}", hostId);
        List<OcpExporterAddr> hostExporterList = getHostExporterAddresses(hostId);
        for (OcpExporterAddr address : hostExporterList) {
            ocpExporterService.offline(address);
        }

        List<OcpExporterAddr> agentExporterList = getAgentExporterAddresses(hostId);
        for (OcpExporterAddr address : agentExporterList) {
            ocpExporterService.offline(address);
        }
    }

    /**
     * Delegates by host id in one call, so unlike the per-address offline methods it does not
     * depend on the current exporter properties or agent ports.
     */
    public void offlineAllExporters(long hostId) {
        log.info("Offlining all exporters: hostId={}", hostId);
        ocpExporterService.offlineByHostId(hostId);
    }

    /**
     * Counts the host's OB_CLUSTER and OB_PROXY service entries and answers true only when exactly
     * one is present. Example: one OB_CLUSTER and one BINLOG_SERVICE entry counts 1 and returns
     * true; OB_CLUSTER plus OB_PROXY counts 2 and returns false; neither counts 0 and also returns
     * false.
     */
    public boolean shouldStopExporter(long hostId) {
        HostEntity hostEntity = nullSafeGetHost(hostId);
        int countExporterRelatedServices = 0;
        for (HostServiceEntity serviceEntity : hostEntity.getServices()) {
            if (HostServiceType.OB_CLUSTER != serviceEntity.getType()
                && HostServiceType.OB_PROXY != serviceEntity.getType()) {
                continue;
            }
            countExporterRelatedServices += 1;
        }
        return 1 == countExporterRelatedServices;
    }

    /**
     * Switches on the monitoring module for the start mode through the config manager, then
     * deploys every process meta the repository matches for that mode. ALWAYS is rejected up
     * front. A mode outside the four branches skips the module step but still deploys matching
     * metas.
     */
    public void activeAgentModule(long hostId, HostAgentProcessStartMode startMode) {
        log.info("Activing OCP monitor module, host={}, mode={}", hostId, startMode.toString());
        Validate.notNull(startMode, "startMode cannot be null");
        Validate.isTrue(HostAgentProcessStartMode.ALWAYS != startMode, "startMode cannot be ALWAYS");

        // Each branch calls exactly one config manager method; the order module-then-processes is
        // kept for every mode.
        if (startMode == HostAgentProcessStartMode.OB_DEPLOYED) {
            activeObModule(hostId);
        } else if (startMode == HostAgentProcessStartMode.OB_PROXY_DEPLOYED) {
            activeObProxyModule(hostId);
        } else if (startMode == HostAgentProcessStartMode.BINLOG_SERVICE_DEPLOYED) {
            activeLogProxyModule(hostId);
        } else if (startMode == HostAgentProcessStartMode.LOG_SERVICE_DEPLOYED) {
            activeLogServiceModule(hostId);
        }

        // The mode's toString is passed to a like-query, so which metas match depends on how start
        // modes are stored on each meta; every match is deployed with the flag true.
        List<HostAgentProcessMetaEntity> metas =
            hostAgentProcessMetaRepository.findByStartModeLike(startMode.toString());
        for (HostAgentProcessMetaEntity meta : metas) {
            hostAgentProcessService.deployAgentProcess(hostId, meta.getId(), true);
        }
    }

    /**
     * Reverses activeAgentModule: the module is switched off first, then matching processes are
     * undeployed. ALWAYS is not rejected here, so it reaches the process step with no module
     * branch taken.
     */
    public void inactiveAgentModule(long hostId, HostAgentProcessStartMode startMode) {
        log.info("Inactiving OCP monitor module, host={}, mode={}", hostId, startMode.toString());
        Validate.notNull(startMode, "startMode cannot be null");

        if (startMode == HostAgentProcessStartMode.OB_DEPLOYED) {
            inactiveObModule(hostId);
        } else if (startMode == HostAgentProcessStartMode.OB_PROXY_DEPLOYED) {
            inactiveObProxyModule(hostId);
        } else if (startMode == HostAgentProcessStartMode.BINLOG_SERVICE_DEPLOYED) {
            inactiveLogProxyModule(hostId);
        } else if (startMode == HostAgentProcessStartMode.LOG_SERVICE_DEPLOYED) {
            inactiveLogServiceModule(hostId);
        }

        List<HostAgentProcessMetaEntity> metas =
            hostAgentProcessMetaRepository.findByStartModeLike(startMode.toString());
        for (HostAgentProcessMetaEntity meta : metas) {
            // The constant-first comparison means a meta whose alias is null falls through to the
            // ordinary undeploy.
            if (OCP_EXPORTER_ALIAS.equals(meta.getProcessMeta().getAlias())) {
                // the exporter is shared, so it is only stopped when no other related service remains
                if (shouldStopExporter(hostId)) {
                    hostAgentProcessService.undeployAgentProcess(hostId, meta.getId(), true);
                }
                // The continue keeps the exporter out of the unconditional undeploy below, whether
                // or not it was stopped above.
                continue;
            }
            hostAgentProcessService.undeployAgentProcess(hostId, meta.getId(), true);
        }
    }

    /**
     * OB_DEPLOYED maps to one service name; every other value, null included, maps to the other.
     * The enum is compared by reference, so null cannot throw.
     */
    public String startModeToService(HostAgentProcessStartMode startMode) {
        if (HostAgentProcessStartMode.OB_DEPLOYED == startMode) {
            return "ob_monitor";
        } else {
            return "ocp_agent";
        }
    }

    /**
     * Validates a host for agent reinstallation in stages. The host status must be AVAILABLE,
     * ONLINE or OFFLINE. If an agent is installed, its status must be AVAILABLE or OFFLINE. Unless
     * autoReinstall is set or fileName is blank, an agent older than 4.3.6 cannot take a file
     * ending .tar.gz. A host with no installed agent passes after the host status check.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void checkStatusAndVersionForReinstallHostAgent(long hostId, boolean autoReinstall, String fileName) {
        log.info("Checking OCP agent status for OCP agent reinstallation: hostId={}", hostId);
        HostEntity hostEntity = nullSafeGetHost(hostId);
        HostStatus hostStatus = hostEntity.getStatus();
        boolean isHostStatusValid = HostStatus.AVAILABLE == hostStatus
            || HostStatus.ONLINE == hostStatus
            || HostStatus.OFFLINE == hostStatus;
        ExceptionUtils.unExpected(isHostStatusValid,
            ErrorCodes.COMPUTE_HOST_STATUS_NOT_VALID, hostEntity.getInnerIpAddress());

        Optional<HostAgent> hostAgentOpt = findHostAgentByHostId(hostId);
        if (hostAgentOpt.isPresent()) {
            HostAgent hostAgent = hostAgentOpt.get();
            HostAgentStatus hostAgentStatus = hostAgent.getStatus();
            boolean isStatusValid = HostAgentStatus.AVAILABLE == hostAgentStatus
                || HostAgentStatus.OFFLINE == hostAgentStatus;
            ExceptionUtils
                .unExpected(isStatusValid, ErrorCodes.COMPUTE_HOST_AGENT_STATUS_NOT_VALID,
                    hostEntity.getInnerIpAddress());
            // Automatic reinstalls and calls without a file name skip the package-format check
            // entirely.
            if (autoReinstall || StringUtils.isBlank(fileName)) {
                return;
            }

            String hostAgentVersion = hostAgent.getVersion();
            // Example: agent version 4.3.5 with a file ending .tar.gz throws
            // COMPUTE_HOST_AGENT_TAR_NOT_SUPPORT; 4.3.6 with the same file, or 4.3.5 with a file
            // ending .rpm, passes.
            OcpVersion agentVersion436 = OcpVersion.parse("4.3.6");
            boolean isBefore436 = OcpVersion.parse(hostAgentVersion).compareTo(agentVersion436) < 0;
            if (isBefore436 && fileName.endsWith(".tar.gz")) {
                ExceptionUtils.throwException(ErrorCodes.COMPUTE_HOST_AGENT_TAR_NOT_SUPPORT,
                    hostEntity.getInnerIpAddress(), hostAgentVersion);
            }
        } else {
            log.info("No OCP agent originally installed on host {}", hostEntity.getInnerIpAddress());
        }
    }

    /**
     * Marks an installed agent REINSTALLING and leaves a host without one untouched, matching the
     * reinstall checks, which also let such a host through.
     */
    @Transactional(rollbackFor = Exception.class)
    public void checkAndUpdateStatusForReinstallHostAgent(long hostId) {
        log.info("Updating OCP agent status for OCP agent reinstallation: hostId={}", hostId);
        if (findHostAgentByHostId(hostId).isPresent()) {
            // update host agent status
            updateStatus(hostId, HostAgentStatus.REINSTALLING);
        }
    }

    /**
     * Stop is allowed only from AVAILABLE; a host without an installed agent fails earlier with
     * not-found from getHostAgentByHostId.
     */
    @Transactional(rollbackFor = Exception.class)
    public void checkStatusForStopHostAgent(long hostId) {
        log.info("Checking OCP agent status for stopping OCP agent: hostId={}", hostId);
        HostAgent hostAgent = getHostAgentByHostId(hostId);
        HostAgentStatus status = hostAgent.getStatus();
        boolean isStatusValid = HostAgentStatus.AVAILABLE.equals(status);
        ExceptionUtils
            .unExpected(isStatusValid, ErrorCodes.COMPUTE_HOST_AGENT_STATUS_NOT_VALID,
                hostAgent.getHostInnerIpAddress());
    }

    /**
     * Accepts AVAILABLE or OFFLINE and returns the status it read, so a caller can tell which of
     * the two the agent was in.
     */
    @Transactional(rollbackFor = Exception.class)
    public HostAgentStatus checkStatusForRestartHostAgent(long hostId) {
        log.info("Checking OCP agent status for restarting OCP agent: hostId={}", hostId);
        HostAgent hostAgent = getHostAgentByHostId(hostId);
        HostAgentStatus status = hostAgent.getStatus();
        boolean isStatusValid = HostAgentStatus.AVAILABLE == status
            || HostAgentStatus.OFFLINE == status;
        ExceptionUtils
            .unExpected(isStatusValid, ErrorCodes.COMPUTE_HOST_AGENT_STATUS_NOT_VALID,
                hostAgent.getHostInnerIpAddress());
        return status;
    }

    /**
     * Deletes the host's agent processes only when an installed agent exists; the agent record
     * itself stays, and deleteHostAgent removes that.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteHostAgentAndProcesses(long hostId) {
        log.info("Deleting host agent and processes: hostId={}", hostId);
        if (findHostAgentByHostId(hostId).isPresent()) {
            // delete related processes
            hostAgentProcessService.deleteAllAgentProcessByHostId(hostId);
        }
    }

    /**
     * Submits a manual task whose steps run in the listed order, with the host id as the only
     * context value. Unlike stopHostAgentByHostId, no status check runs before submission.
     */
    public TaskInstance restartHostAgentByHostId(long hostId) {
        log.info("Restarting host agent on host {}", hostId);
        Template template = new TemplateBuilder()
            .name("Restart OCP agent")
            .andThen(new PrepareRestartOcpAgentTask())
            .andThen(new RefreshAgentIPTask())
            .andThen(new InactiveAgentModuleTask())
            .andThen(new RestartOcpAgentTask())
            .andThen(new ActiveAgentModuleTask())
            .andThen(new FinishOcpAgentOperationTask())
            .build();
        Context context = new Context();
        // Context values are strings, so the host id is stored as its decimal text.
        context.put(ContextKey.HOST_ID.getValue(), Long.toString(hostId));
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Restarts the agent directly over SSH rather than through a task. The install home comes from
     * the stored agent, so a host without an installed agent fails with not-found before any
     * command runs. An unsuccessful result raises COMMON_UNEXPECTED carrying the result.
     */
    public void restartHostAgentUseSsh(long hostId) {
        Integer timeout = propertyManager.getRemoteCommandDefaultTimeout();
        SshExecutor executor = remoteExecutorFactory.createRemoteExecutor(hostId).ssh();
        AgentControlResult result = executor.restartOcpAgent(
            RestartAgentBySshRequest.builder().agentHome(getHostAgentByHostId(hostId).getInstallHome()).build(),
            timeout);
        ExceptionUtils.require(result.isSuccessful(), ErrorCodes.COMMON_UNEXPECTED,
            "failed to restart ocp agent", result);
    }

    /**
     * The status check runs before the template is built, so an agent that is not AVAILABLE fails
     * the call without submitting a task.
     */
    public TaskInstance stopHostAgentByHostId(long hostId) {
        log.info("Stopping host agent on host {}", hostId);
        checkStatusForStopHostAgent(hostId);
        Template template = new TemplateBuilder()
            .name("Stop OCP agent")
            .andThen(new PrepareStopOcpAgentTask())
            .andThen(new StopAllOcpAgentProcessesTask())
            .andThen(new FinishOcpAgentOperationTask())
            .build();
        Context context = new Context();
        context.put(ContextKey.HOST_ID.getValue(), Long.toString(hostId));
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Before building the task, it reads the host name with the root login and the operating
     * system with the admin login, setting both on the host entity loaded in this transaction. The
     * root password is then placed in the task context with the host id, IP and SSH port.
     */
    @Deprecated
    @Transactional
    public TaskInstance installHostAgent(long hostId, InstallOcpAgentRequest request) {
        HostEntity host = nullSafeGetHost(hostId);
        host.setName(hostManager.getHostName(host.getInnerIpAddress(), host.getSshPort(),
            SHELL_LOGIN_ROOT, request.getRootPassword()));
        host.setOperatingSystem(hostManager.getOperatingSystem(host.getInnerIpAddress(), host.getSshPort(),
            SHELL_LOGIN_ADMIN, request.getAdminPassword()));

        // The install step is added as an explicit node, and the info update is chained to run
        // after it.
        Node installOcpAgentNode = new Node(new InstallOcpAgentTask());
        Template template = new TemplateBuilder()
            .name("Install ocp-agent")
            .addNode(installOcpAgentNode)
            .andThen(new UpdateInstallAgentInfoTask())
            .build();

        Context context = new Context();
        context.put(ContextKey.HOST_ID.getValue(), Long.toString(hostId));
        context.put(ContextKey.HOST_IP.getValue(), host.getInnerIpAddress());
        context.put(ContextKey.SSH_PORT.getValue(), Integer.toString(host.getSshPort()));
        context.put(ContextKey.PASSWORD.getValue(), request.getRootPassword());
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * True when the stored agent version is at least 3.2.0. Example: 3.1.9 gives false; 3.2.0 and
     * 4.0.0 give true.
     */
    boolean agentVersionSupportsReinstall(HostAgent hostAgent) {
        String origAgentVersion = hostAgent.getVersion();
        OcpVersion ocp320 = OcpVersion.parse("3.2.0");
        return OcpVersion.parse(origAgentVersion).compareTo(ocp320) >= 0;
    }

    /**
     * Parses the package version from the file name, using the RPM parser for names ending .rpm
     * and the tarball parser for every other name. The pre-checks run before the agent is read, so
     * no context or template is built for a host that fails them.
     */
    @Override
    public TaskInstance reinstallHostAgentByHostId(long hostId, String fileName, boolean allowHostKey,
        boolean upgrade) {
        Version version;
        if (fileName.endsWith(".rpm")) {
            version = RpmParser.getVersion(fileName);
        } else {
            version = TarballParser.getVersion(fileName);
        }
        preCheckForReinstallAgent(hostId, version, fileName);
        Optional<HostAgent> hostAgent = findHostAgentByHostId(hostId);
        // The same optional agent feeds both the context and the template choice, so the origin
        // version entry and the chosen step chain come from one lookup.
        Context context = buildReinstallHostAgentContext(hostId, hostAgent, version, allowHostKey, upgrade, fileName);
        Template template = getReinstallHostAgentTemplate(hostAgent);
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * A null version, meaning the name could not be parsed, fails immediately. A not-found from
     * the agent status check is logged and ignored so a host with no agent can still be
     * reinstalled; other exceptions from that check propagate. The final check runs with
     * autoReinstall false, so the package-format rule applies whenever a file name is given.
     */
    private void preCheckForReinstallAgent(long hostId, Version version, String fileName) {
        log.info("Reinstalling host agent on host {} with {}", hostId, version);
        // fail immediately when the specified RPM is invalid
        Validate.notNull(version);
        try {
            hostCheckManager.checkHostAgentStatus(hostId);
        } catch (NotFoundException e) {
            log.warn("HostAgent for host {} not found", hostId, e);
            // hostAgent not found, allow reinstall agent to host
        }
        checkStatusAndVersionForReinstallHostAgent(hostId, false, fileName);
    }

    /**
     * Every value is stored as a string. The origin version is added only when an agent exists,
     * and the software package id only when a package with this file name is found, so either key
     * may be absent from the context. The rpmName parameter carries the file name whether it names
     * an RPM or a tarball.
     */
    private Context buildReinstallHostAgentContext(long hostId, Optional<HostAgent> hostAgent,
        Version version, boolean allowHostKey, boolean upgrade, String rpmName) {
        // build context
        Context context = new Context();
        context.put(ContextKey.HOST_ID, Long.toString(hostId));
        context.put(ContextKey.IS_REINSTALL_HOST_AGENT, Boolean.toString(true));
        context.put(ContextKey.OCP_AGENT_INSTALL_VERSION, version.getFullVersion());
        context.put(ContextKey.RPM_NAME, rpmName);
        hostAgent.ifPresent(agent -> context
            .put(ContextKey.OCP_AGENT_ORIGIN_VERSION, agent.getVersion()));
        // The root password is read from a property, not taken from any request.
        context.put(ContextKey.PASSWORD, propertyService.getProperty("ocp.host.root.password"));
        context.put(ContextKey.IS_UPGRADE_HOST_AGENT, Boolean.toString(upgrade));
        context.put(ContextKey.USE_HOST_KEY, Boolean.toString(allowHostKey));
        // A file name with no registered package leaves SOFTWARE_PACKAGE_ID unset rather than
        // failing.
        Optional<SoftwarePackageMeta> packageByFileName = softwarePackageService.getPackageByFileName(rpmName);
        if (packageByFileName.isPresent()) {
            long softwarePackageId = packageByFileName.get().getId();
            context.put(ContextKey.SOFTWARE_PACKAGE_ID, Long.toString(softwarePackageId));
        }
        return context;
    }

    /**
     * HostAgentHelper.useAgentSelfReinstall picks between two step chains. One runs
     * ReinstallOcpAgentTask between the module inactivate and activate steps. The other runs
     * UninstallOcpAgentTask, creates credentials and runs InstallOcpAgentTask. Both start with
     * PrepareReinstallOcpAgentTask.
     */
    private Template getReinstallHostAgentTemplate(Optional<HostAgent> hostAgent) {
        // build template
        TemplateBuilder builder = new TemplateBuilder().name("Reinstall OCP agent");
        if (HostAgentHelper.useAgentSelfReinstall(hostAgent)) {
            builder.andThen(new PrepareReinstallOcpAgentTask())
                .andThen(new RefreshAgentIPTask())
                .andThen(new InactiveAgentModuleTask())
                .andThen(new ReinstallOcpAgentTask())
                .andThen(new ActiveAgentModuleTask())
                .andThen(new RecordOcpAgentInfoTask());
        } else {
            builder.andThen(new PrepareReinstallOcpAgentTask())
                .andThen(new UninstallOcpAgentTask())
                .andThen(new UpdateUninstallAgentInfoTask())
                .andThen(new CreateAgentCredentialTask())
                .andThen(new InstallOcpAgentTask())
                .andThen(new UpdateInstallAgentInfoTask());
        }
        // Common tail appended after either branch, so hardware, config, auth and finish steps run
        // last in both templates.
        return builder.andThen(new UpdateHardwareConfigTask())
            .andThen(new RefreshAgentConfigTask())
            .andThen(new SetAgentAuthTypeDigestTask())
            .andThen(new FinishReinstallOcpAgentTask())
            .build();
    }

    /**
     * Shared batch flow: log the ids, check HOST:UPDATE access for all of them, confirm each maps
     * to a host, and run every agent's stop check, failing with one error that lists the bad
     * hosts. The ids and current user id then go to the task manager.
     */
    public TaskInstance batchStopHostAgent(BatchStopAgentsRequest request) {
        String hostIdsStr = request.getHostIds().stream().map(String::valueOf).collect(Collectors.joining(", "));
        log.info("Batch stopping OCP agent: hostIds={}", hostIdsStr);
        resourceFilterHelper.validateResourcesAccessible("HOST:UPDATE", request.getHostIds(), p -> p);
        List<HostEntity> hostEntities = hostRepository.findAllById(request.getHostIds());
        checkHostIdsAllExistsInEntities(request.getHostIds(), hostEntities);
        checkStatusForStopHostAgent(request.getHostIds());
        return hostAgentTaskManager.createBatchStopHostAgentTask(request.getHostIds(), getCurrentUserId());
    }

    /**
     * Same batch flow as batchStopHostAgent, but with the restart status rule, which also accepts
     * OFFLINE.
     */
    public TaskInstance batchRestartHostAgent(BatchRestartAgentsRequest request) {
        String hostIdsStr = request.getHostIds().stream().map(String::valueOf).collect(Collectors.joining(", "));
        log.info("Batch restarting OCP agent: hostIds={}", hostIdsStr);
        resourceFilterHelper.validateResourcesAccessible("HOST:UPDATE", request.getHostIds(), p -> p);
        List<HostEntity> hostEntities = hostRepository.findAllById(request.getHostIds());
        checkHostIdsAllExistsInEntities(request.getHostIds(), hostEntities);
        checkStatusForRestartHostAgent(request.getHostIds());
        return hostAgentTaskManager.createBatchRestartHostAgentTask(request.getHostIds(), getCurrentUserId());
    }

    /**
     * After the shared checks, all hosts must share one architecture. Then one reinstall task is
     * submitted per host in request order; each submission reruns the per-host pre-checks, with
     * host keys disallowed and upgrade false. The tasks are returned together as one page.
     */
    public Page<TaskInstance> batchReinstallHostAgent(BatchReinstallAgentsRequest request) {
        String hostIdsStr = request.getHostIds().stream().map(String::valueOf).collect(Collectors.joining(", "));
        String fileName = request.getFileName();
        log.info("Batch reinstalling OCP agent: hostIds={}, fileName={}", hostIdsStr, fileName);
        resourceFilterHelper.validateResourcesAccessible("HOST:UPDATE", request.getHostIds(), p -> p);
        List<HostEntity> hostEntities = hostRepository.findAllById(request.getHostIds());
        checkHostIdsAllExistsInEntities(request.getHostIds(), hostEntities);
        checkStatusForReinstallHostAgent(request.getHostIds(), fileName);
        checkHostsHaveSameArchAndOs(hostEntities);
        List<TaskInstance> dags = new LinkedList<>();
        for (long hostId : request.getHostIds()) {
            // A failure on a later host does not undo tasks already submitted for earlier hosts in
            // this loop.
            dags.add(reinstallHostAgentByHostId(hostId, request.getFileName(), false, false));
        }
        return new PageImpl<>(dags);
    }

    /**
     * Refreshes the agent's whole configuration through the config manager; the overload below
     * pushes only the given items.
     */
    public void refreshHostAgentConfig(long hostId) {
        log.info("Refreshing OCP agent configuration: hostId={}", hostId);
        hostAgentConfigManager.refreshAgentConfig(hostId);
    }

    public void refreshHostAgentConfig(long hostId, List<ConfigItem> configItems) {
        hostAgentConfigManager.refreshAgentConfig(hostId, configItems);
    }

    /**
     * Refreshes only the OB log alarm filter part of the agent configuration.
     */
    public void refreshHostAgentAlarmFiltersConfig(long hostId) {
        log.info("Refreshing OCP agent configuration: hostId={}", hostId);
        hostAgentConfigManager.refreshAgentObLogAlarmFilterConfig(hostId);
    }

    public void refreshCustomMonitorCollectItemConfig(Long hostId, String key, String content) {
        log.info("Refreshing Custom monitor collect item config: hostId={}", hostId);
        hostAgentConfigManager.refreshCustomMonitorCollectItemConfig(hostId, key, content);
    }

    /**
     * Refreshes every host in the repository through a parallel stream, so refreshes run
     * concurrently in no fixed order; hosts are included whether or not they have an agent.
     */
    public void refreshHostAgentConfigs() {
        List<HostEntity> hostEntities = hostRepository.findAll();
        List<Long> hostIds = hostEntities.stream().map(HostEntity::getId).collect(Collectors.toList());

        hostIds.parallelStream()
            .forEach(this::refreshHostAgentConfig);
    }

    /**
     * A null or non-positive id fails the argument check. Liveness means the getHostTime call
     * returns; any exception it throws is logged and turned into false. A failure while creating
     * the executor lies outside the try and propagates.
     */
    public boolean checkAgentAlive(Long hostId) {
        ExceptionUtils.require(hostId != null && hostId > 0,
            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "hostId");
        AgentExecutor executor = remoteExecutorFactory.createAgentExecutor(hostId);
        try {
            executor.getHostTime();
        } catch (Exception ex) {
            log.warn("host agent is not alive, host id:{}, errMsg:{}", hostId, ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The module switches delegate one to one to the config manager: OB uses activate and
     * inactivate calls, while the proxy, binlog and log-service modules use start and stop monitor
     * calls.
     */
    private void activeObModule(Long hostId) {
        hostAgentConfigManager.activeObModule(hostId);
    }

    private void activeObProxyModule(Long hostId) {
        hostAgentConfigManager.startObProxyMonitor(hostId);
    }

    private void activeLogProxyModule(Long hostId) {
        hostAgentConfigManager.startLogProxyMonitor(hostId);
    }

    private void inactiveObModule(Long hostId) {
        hostAgentConfigManager.inactiveObModule(hostId);
    }

    private void inactiveObProxyModule(Long hostId) {
        hostAgentConfigManager.stopObProxyMonitor(hostId);
    }

    private void inactiveLogProxyModule(Long hostId) {
        hostAgentConfigManager.stopLogProxyMonitor(hostId);
    }

    private void activeLogServiceModule(Long hostId) {
        hostAgentConfigManager.startLogServiceMonitor(hostId);
    }

    private void inactiveLogServiceModule(Long hostId) {
        hostAgentConfigManager.stopLogServiceMonitor(hostId);
    }

    /**
     * Current user id attached to batch stop and restart tasks.
     */
    private Long getCurrentUserId() {
        return authenticationFacade.currentUserId();
    }

    /**
     * Passes only when the lookup returned a non-empty list of the same size as hostIds. Otherwise
     * it throws not-found with the JSON set of ids missing from the result. An empty hostIds list
     * also throws, since an empty result never passes, with an empty set in the message.
     */
    private void checkHostIdsAllExistsInEntities(List<Long> hostIds, List<HostEntity> hostEntities) {
        if (!CollectionUtils.isEmpty(hostEntities) && hostEntities.size() == hostIds.size()) {
            return;
        }

        Set<Long> existIds = hostEntities.stream().map(HostEntity::getId).collect(Collectors.toSet());
        Set<Long> nonExistIds = hostIds.stream()
            .filter(id -> !existIds.contains(id))
            .collect(Collectors.toSet());
        throw ExceptionUtils.newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND,
            HostEntity.class.getSimpleName(), JsonUtils.toJson(nonExistIds));
    }

    /**
     * Runs the single-host stop check for each id, collecting ids whose check throws
     * UnexpectedException instead of stopping at the first. It then raises one
     * COMPUTE_HOST_STATUS_NOT_VALID error listing their inner IPs joined by commas.
     */
    private void checkStatusForStopHostAgent(List<Long> hostIds) {
        List<Long> hostIdsOfInvalidStatus = new LinkedList<>();
        for (Long hostId : hostIds) {
            try {
                checkStatusForStopHostAgent(hostId.longValue());
            } catch (UnexpectedException ex) {
                log.error(ex.getMessage());
                hostIdsOfInvalidStatus.add(hostId);
            }
        }

        // Ids become inner IPs only for the error message; each host lookup still throws not-found
        // for an unknown id.
        List<String> hostIpsOfInvalidStatus = hostIdsOfInvalidStatus.stream()
            .map(this::nullSafeGetHost)
            .map(HostEntity::getInnerIpAddress)
            .collect(Collectors.toList());
        ExceptionUtils.unExpected(CollectionUtils.isEmpty(hostIpsOfInvalidStatus),
            ErrorCodes.COMPUTE_HOST_STATUS_NOT_VALID, StringUtils.join(hostIpsOfInvalidStatus, ", "));
    }

    /**
     * Same collect-then-fail pattern using the restart rule, AVAILABLE or OFFLINE.
     */
    private void checkStatusForRestartHostAgent(List<Long> hostIds) {
        List<Long> hostIdsOfInvalidStatus = new LinkedList<>();
        for (Long hostId : hostIds) {
            try {
                checkStatusForRestartHostAgent(hostId.longValue());
            } catch (UnexpectedException ex) {
                log.error(ex.getMessage());
                hostIdsOfInvalidStatus.add(hostId);
            }
        }

        List<String> hostIpsOfInvalidStatus = hostIdsOfInvalidStatus.stream()
            .map(this::nullSafeGetHost)
            .map(HostEntity::getInnerIpAddress)
            .collect(Collectors.toList());
        ExceptionUtils.unExpected(CollectionUtils.isEmpty(hostIpsOfInvalidStatus),
            ErrorCodes.COMPUTE_HOST_STATUS_NOT_VALID, StringUtils.join(hostIpsOfInvalidStatus, ", "));
    }

    /**
     * Same pattern over the reinstall check with autoReinstall false, so host status, agent status
     * and package format are checked for each host with the shared file name.
     */
    private void checkStatusForReinstallHostAgent(List<Long> hostIds, String fileName) {
        List<Long> hostIdsOfInvalidStatus = new LinkedList<>();
        for (Long hostId : hostIds) {
            try {
                checkStatusAndVersionForReinstallHostAgent(hostId, false, fileName);
            } catch (UnexpectedException ex) {
                log.error(ex.getMessage());
                hostIdsOfInvalidStatus.add(hostId);
            }
        }

        List<String> hostIpsOfInvalidStatus = hostIdsOfInvalidStatus.stream()
            .map(this::nullSafeGetHost)
            .map(HostEntity::getInnerIpAddress)
            .collect(Collectors.toList());
        ExceptionUtils.unExpected(CollectionUtils.isEmpty(hostIpsOfInvalidStatus),
            ErrorCodes.COMPUTE_HOST_STATUS_NOT_VALID, StringUtils.join(hostIpsOfInvalidStatus, ", "));
    }

    /**
     * Compares only architecture, each host against the first. Lists of zero or one host pass
     * without checking. Example: x86_64, x86_64, aarch64 throws COMPUTE_HOST_ARCH_NOT_CONSISTENT
     * at the third host.
     */
    private void checkHostsHaveSameArchAndOs(List<HostEntity> hostEntities) {
        if (1 < hostEntities.size()) {
            String arch = hostEntities.get(0).getArchitecture();
            for (HostEntity hostEntity : hostEntities) {
                if (!hostEntity.getArchitecture().equals(arch)) {
                    throw new com.veldevel.ocp.core.exception.IllegalArgumentException(
                        ErrorCodes.COMPUTE_HOST_ARCH_NOT_CONSISTENT);
                }
            }
        }
    }

    /**
     * Only an installed agent counts; the not-found error names HostAgentEntity with the host id.
     */
    private HostAgentEntity nullSafeGetByHostId(long hostId) throws NotFoundException {
        return hostAgentRepository.findInstalledAgentByHostId(hostId)
            .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class,
                ErrorCodes.COMMON_NOT_FOUND, HostAgentEntity.class.getSimpleName(), hostId));
    }

    /**
     * The not-found error names HostEntity with the id; wherever a host entity is needed it is
     * fetched this way, so an unknown host fails before the caller does any other work.
     */
    private HostEntity nullSafeGetHost(long hostId) throws NotFoundException {
        return hostRepository.findById(hostId)
            .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class,
                ErrorCodes.COMMON_NOT_FOUND, HostEntity.class.getSimpleName(), hostId));
    }

    /**
     * Copies stored fields into the model. The entity must be linked to a host, since host id and
     * IP are read through that link. Processes are not set here; findHostAgentByHostId attaches
     * them.
     */
    private HostAgent mapToModel(HostAgentEntity entity) {
        HostAgent agent = new HostAgent();
        agent.setId(entity.getId());
        agent.setHostId(entity.getHost().getId());
        agent.setHostInnerIpAddress(entity.getHost().getInnerIpAddress());
        agent.setVersion(entity.getVersion());
        agent.setInstallHome(entity.getInstallHome());
        agent.setLogHome(entity.getLogHome());
        agent.setLastAvailableTime(entity.getLastAvailableTime());
        agent.setLastInstallTime(entity.getLastInstallTime());
        agent.setCreateTime(entity.getCreateTime());
        agent.setUpdateTime(entity.getUpdateTime());
        agent.setStatus(entity.getStatus());
        agent.setManagerPort(entity.getManagerPort());
        agent.setMonitorPort(entity.getMonitorPort());
        // The software package id is copied only when present, leaving the model's own default
        // otherwise.
        if (entity.getSoftwarePackageId() != null) {
            agent.setSoftwarePackageId(entity.getSoftwarePackageId());
        }
        return agent;
    }

    /**
     * Builds the path-to-interval map in four layers, each later layer overwriting keys from
     * earlier ones. Example: a path listed in both the second and hour properties ends at 3600,
     * and a mapping entry giving it 30 replaces that.
     */
    private Map<String, Integer> getExporterScrapeIntervals() {
        Map<String, Integer> scrapeIntervals = new HashMap<>();

        // get exporters with default scrape interval 1 second
        String secondExporter = propertyManager.getOcpMonitorSecondExporters();
        String[] secondExporters = secondExporter.split(",");
        for (String exporter : secondExporters) {
            scrapeIntervals.put(exporter, SCRAPE_INTERVAL_SECOND);
        }

        // get exporters with default scrape interval 1 minute
        String minuteExporter = propertyManager.getOcpMonitorMinuteExporters();
        String[] minuteExporters = minuteExporter.split(",");
        for (String exporter : minuteExporters) {
            scrapeIntervals.put(exporter, SCRAPE_INTERVAL_MINUTE);
        }

        // get exporters with default scrape interval 1 hour
        String hourExporter = propertyManager.getOcpMonitorHourExporters();
        String[] hourExporters = hourExporter.split(",");
        for (String exporter : hourExporters) {
            scrapeIntervals.put(exporter, SCRAPE_INTERVAL_HOUR);
        }

        // get exporter to interval mapping and override the previous settings
        Map<String, Integer> exporterIntervalMapping = propertyManager.getOcpMonitorExporterIntervalMapping();
        // putAll lets the explicit mapping win over every list-based default.
        scrapeIntervals.putAll(exporterIntervalMapping);
        return scrapeIntervals;
    }

    @VisibleForTesting
    public Map<String, Integer> getHostServiceTypeExporter(String exporterConf, String ip,
        Integer port) {
        Map<String, Integer> exporters = new HashMap<>();
        if (StringUtils.isEmpty(exporterConf)) {
            return exporters;
        }

        // The interval map is rebuilt from properties on every call, so property changes take
        // effect on the next lookup.
        Map<String, Integer> scrapeIntervals = getExporterScrapeIntervals();

        String[] exporterConfigs = exporterConf.split(",");
        for (String config : exporterConfigs) {
            // A path absent from every list and the mapping falls back to the minute interval.
            Integer scrapeInterval = scrapeIntervals.get(config);
            if (scrapeInterval == null) {
                scrapeInterval = SCRAPE_INTERVAL_MINUTE;
            }
            // IPv6 addresses are bracketed so the port separator stays unambiguous, as in
            // [::1]:8088. The path is appended as is, so it must supply its own leading slash; a
            // path repeated in the list collapses into one key.
            String address = IPUtils.isIPV6(ip) ? "[" + ip + "]" : ip;
            exporters.put(String.format("http://%s:%d%s", address, port, config), scrapeInterval);
        }
        return exporters;
    }

    /**
     * Every address starts ACTIVE with the shared job name; the instance is the full URL built by
     * getHostServiceTypeExporter.
     */
    private OcpExporterAddr getExporterAddress(long hostId, String instance, ExporterType exporterType,
        int scrapeInterval) {
        OcpExporterAddr ocpExporterAddr = new OcpExporterAddr();
        ocpExporterAddr.setInstance(instance);
        ocpExporterAddr.setJobName(OCP_EXPORTER_JOB_NAME);
        ocpExporterAddr.setExporterType(exporterType);
        ocpExporterAddr.setScrapeInterval(scrapeInterval);
        ocpExporterAddr.setHostId(hostId);
        ocpExporterAddr.setStatus(ExporterStatus.ACTIVE);
        return ocpExporterAddr;
    }

    /**
     * Applies the same agent exporter paths to both the manager and monitor agent ports and merges
     * the results. If the two ports are equal, the URLs coincide and each path yields one address.
     * A non-numeric port string throws NumberFormatException.
     */
    private List<OcpExporterAddr> getAgentExporterAddresses(long hostId) {
        String exporters = propertyManager.getOcpMonitorAgentExporters();
        String ip = nullSafeGetHost(hostId).getInnerIpAddress();

        String mgrAgentPort = HostAgentHelper.getMgrAgentRuntimePort(hostId);
        String monAgentPort = HostAgentHelper.getMonAgentRuntimePort(hostId);
        Map<String, Integer> instances = new HashMap<>();

        Map<String, Integer> mgrAgentExporter = getHostServiceTypeExporter(exporters, ip,
            Integer.valueOf(mgrAgentPort));
        Map<String, Integer> monAgentExporter = getHostServiceTypeExporter(exporters, ip,
            Integer.valueOf(monAgentPort));
        instances.putAll(mgrAgentExporter);
        instances.putAll(monAgentExporter);

        log.info("get agent exporter address, exporters: {}", printExporterMap(instances));

        return instances.entrySet().stream()
            .map(entry -> {
                return getExporterAddress(hostId, entry.getKey(), ExporterType.AGENT_MONITOR, entry.getValue());
            }).collect(Collectors.toList());
    }

    /**
     * Host performance exporters are built on the monitor agent port only.
     */
    private List<OcpExporterAddr> getHostExporterAddresses(long hostId) {
        String exporters = propertyManager.getOcpMonitorHostExporters();
        String ip = nullSafeGetHost(hostId).getInnerIpAddress();

        String monitorPort = HostAgentHelper.getMonAgentRuntimePort(hostId);
        Map<String, Integer> instances = getHostServiceTypeExporter(exporters, ip,
            Integer.valueOf(monitorPort));
        log.info("get host exporter address, exporters: {}", printExporterMap(instances));

        return instances.entrySet().stream()
            .map(entry -> {
                return getExporterAddress(hostId, entry.getKey(), ExporterType.HOST_MONITOR, entry.getValue());
            }).collect(Collectors.toList());
    }

    /**
     * Service exporters also use the monitor agent port. A service type with no configured paths,
     * or one not handled by getExporterByServiceName, gives an empty list and a warning.
     */
    private List<OcpExporterAddr> getExporterAddresses(long hostId, HostServiceType serviceType) {
        String ip = nullSafeGetHost(hostId).getInnerIpAddress();
        String monitorPort = HostAgentHelper.getMonAgentRuntimePort(hostId);
        Pair<String, ExporterType> exporterTypePair = getExporterByServiceName(serviceType);
        // The host and port lookups above run first, so an unknown host fails even for a service
        // type with nothing configured.
        if (exporterTypePair == null) {
            log.warn("No exporter configured for service type {}", serviceType);
            return Collections.emptyList();
        }

        Map<String, Integer> instances =
            getHostServiceTypeExporter(exporterTypePair.getLeft(), ip, Integer.valueOf(monitorPort));

        log.info("get exporter address, type: {}, exporters: {}", exporterTypePair.getRight(),
            printExporterMap(instances));

        return instances.entrySet().stream()
            .map(entry -> {
                return getExporterAddress(hostId, entry.getKey(), exporterTypePair.getRight(), entry.getValue());
            }).collect(Collectors.toList());
    }

    /**
     * Formats entries for logging only, separated by semicolons.
     */
    private String printExporterMap(Map<String, Integer> instances) {
        return instances.entrySet().stream()
            .map(entry -> String.format("address=%s, scrapeInterval=%d", entry.getKey(), entry.getValue()))
            .collect(Collectors.joining("; "));
    }

    /**
     * Maps each supported service type to its exporter path property and exporter type; any other
     * type leaves both null. A null or empty property returns null rather than a pair, which
     * getExporterAddresses treats as nothing to build.
     */
    private Pair<String, ExporterType> getExporterByServiceName(HostServiceType serviceType) {
        String exporters = null;
        ExporterType exporterType = null;
        switch (serviceType) {
            case OB_CLUSTER:
                exporters = propertyManager.getOcpMonitorOBExporters();
                exporterType = ExporterType.OB_CLUSTER;
                break;
            case OB_PROXY:
                exporters = propertyManager.getOcpMonitorOBProxyExporters();
                exporterType = ExporterType.OB_PROXY;
                break;
            case BINLOG_SERVICE:
                exporters = propertyManager.getOcpMonitorLogProxyExporters();
                exporterType = ExporterType.LOG_PROXY;
                break;
            case OBLB:
                exporters = propertyManager.getOcpMonitorOBLBExporters();
                exporterType = ExporterType.OB_LB;
                break;
            case OBDNS:
                exporters = propertyManager.getOcpMonitorOBDNSExporters();
                exporterType = ExporterType.OB_DNS;
                break;
            case LOG_SERVICE:
                exporters = propertyManager.getOcpMonitorLogServiceExporters();
                exporterType = ExporterType.LOG_SERVICE;
                break;
            default:
                break;
        }

        if (StringUtils.isEmpty(exporters)) {
            return null;
        }
        return Pair.of(exporters, exporterType);
    }

    /**
     * Delegates to the alarm manager; this method itself returns nothing.
     */
    public void getHostAgentAlarmsByHost(Long hostId) {
        log.info("Get OCP agent alarms: hostId={}", hostId);
        hostAgentAlarmManager.getHostAgentAlarms(hostId);
    }

    /**
     * Passes the collect config names straight to the config manager; the inactive counterpart
     * below does the same.
     */
    public void activeCollectModule(Long hostId, List<String> configs) {
        hostAgentConfigManager.activeCollectModule(hostId, configs);
    }

    public void inactiveCollectModule(Long hostId, List<String> configs) {
        hostAgentConfigManager.inactiveCollectModule(hostId, configs);
    }

    /**
     * Follows the batch flow with the stop status rule, so every agent must be AVAILABLE. Unlike
     * stop and restart, no user id is passed to the task manager.
     */
    public TaskInstance batchInactiveHostAgent(BatchInactiveAgentsRequest request) {
        String hostIdsStr = request.getHostIds().stream().map(String::valueOf).collect(Collectors.joining(", "));
        log.info("Batch inactive OCP agent: hostIds={}", hostIdsStr);
        resourceFilterHelper.validateResourcesAccessible("HOST:UPDATE", request.getHostIds(), p -> p);
        List<HostEntity> hostEntities = hostRepository.findAllById(request.getHostIds());
        checkHostIdsAllExistsInEntities(request.getHostIds(), hostEntities);
        checkStatusForStopHostAgent(request.getHostIds());
        return hostAgentTaskManager.createBatchInactiveHostAgentTask(request.getHostIds());
    }

    /**
     * Same checks as batchInactiveHostAgent, including the AVAILABLE-only stop rule, then creates
     * the activate task.
     */
    public TaskInstance batchActiveHostAgent(BatchActiveAgentsRequest request) {
        String hostIdsStr = request.getHostIds().stream().map(String::valueOf).collect(Collectors.joining(", "));
        log.info("Batch active OCP agent: hostIds={}", hostIdsStr);
        resourceFilterHelper.validateResourcesAccessible("HOST:UPDATE", request.getHostIds(), p -> p);
        List<HostEntity> hostEntities = hostRepository.findAllById(request.getHostIds());
        checkHostIdsAllExistsInEntities(request.getHostIds(), hostEntities);
        checkStatusForStopHostAgent(request.getHostIds());
        return hostAgentTaskManager.createBatchActiveHostAgentTask(request.getHostIds());
    }

}
