/*
 * Builds the key/value settings for the agent on a host and pushes them through an agent executor.
 * A full rebuild runs each registered provider in order. The host-and-service provider reads
 * metadata for the OB cluster, proxy, binlog, arbitration, log service or other target on the host
 * and folds in user overrides from the properties-change table. The log alarm provider adds filter
 * rules, and the custom provider adds stored collect items. The refresh methods push that full set
 * and then record the change, while the start/stop and module methods push only a few switch keys;
 * every push throws when the agent reports failure.
 */
package com.veldevel.ocp.compute.agent.manager;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.veldevel.ocp.alarm.IOcpAlarmRuleService;
import com.veldevel.ocp.alarm.model.LogAlarmFilter;
import com.veldevel.ocp.binlog.model.BinlogCluster;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.compute.agent.AgentConfigChangeServiceImpl;
import com.veldevel.ocp.compute.agent.HostAgentConfigManager;
import com.veldevel.ocp.compute.vpc.VpcAddressService;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.operation.OperateStatus;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.property.HostAgentConfigEntity;
import com.veldevel.ocp.core.metadb.repo.property.HostAgentConfigRepository;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceNode;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.MetricOnlyConfig;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.agent.AgentControlResult;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.executor.model.agent.request.UpdateAgentConfigRequest;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.monitor.AgentMonitorTargetService;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring component whose provider list is filled by the constructor and shared by every full
 * rebuild of a host's configuration.
 */
@Slf4j
@Component
public class HostAgentConfigManagerImpl implements HostAgentConfigManager {
    /**
     * Providers run in registration order in both builders. In getHistoryAgentConfig, a key
     * produced by a later provider replaces the same key from an earlier one. Providers appended
     * through addHostPropertiesProvider run after the three built-in ones.
     */
    private final List<HostPropertiesProvider> hostPropertiesProviders = new ArrayList<>();
    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private IOcpAlarmRuleService ocpAlarmRuleService;
    @Autowired
    private AgentConfigChangeServiceImpl agentConfigChangeService;
    @Autowired
    private VpcAddressService vpcAddressService;
    @Autowired
    private AgentMonitorTargetService agentMonitorTargetService;
    @Autowired
    private HostAgentConfigPropertiesChangeRepository hostAgentConfigPropertiesChangeRepository;
    @Autowired
    private HostServiceRepository hostServiceRepository;
    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;
    @Autowired
    private HostAgentConfigRepository hostAgentConfigRepository;

    /**
     * The method references are bound to this instance, so the autowired fields they use are read
     * when a provider runs, not here, where injection has not yet filled them.
     */
    public HostAgentConfigManagerImpl() {
        addHostPropertiesProvider(this::hostServiceConfigItems);
        addHostPropertiesProvider(this::logAlarmConfigItems);
        addHostPropertiesProvider(this::customMonitorCollectItems);
    }

    @Override
    public void addHostPropertiesProvider(HostPropertiesProvider hostPropertiesProvider) {
        hostPropertiesProviders.add(hostPropertiesProvider);
    }

    /**
     * Concatenates the items of all providers, in order, into one request. If every provider
     * returns an empty list, the request has no configs, which refreshAgentProperties treats as
     * nothing to send.
     */
    UpdateAgentConfigRequest buildUpdateAgentConfigRequest(HostEntity host) {
        UpdateAgentConfigRequest request = new UpdateAgentConfigRequest();
        for (HostPropertiesProvider hostPropertiesProvider : hostPropertiesProviders) {
            List<ConfigItem> configItems = hostPropertiesProvider.propertiesByHost(host);
            for (ConfigItem configItem : configItems) {
                request.addConfig(configItem.getKey(), configItem.getValue());
            }
        }
        return request;
    }

    /**
     * Returns the same items a full rebuild would send, as a map, for the host resolved by id. A
     * key repeated across providers keeps the last provider's value; for example, a custom stored
     * row with the same key as a host-service item wins.
     */
    public Map<String, String> getHistoryAgentConfig(Long hostId) {
        HostEntity host = Beans.hostServiceManager().nullSafeGet(hostId);
        Map<String, String> configItemsMap = new HashMap<>();
        for (HostPropertiesProvider hostPropertiesProvider : hostPropertiesProviders) {
            List<ConfigItem> configItems = hostPropertiesProvider.propertiesByHost(host);
            for (ConfigItem configItem : configItems) {
                configItemsMap.put(configItem.getKey(), configItem.getValue());
            }
        }

        return configItemsMap;
    }

    /**
     * Turns an unsuccessful agent result into an AGENT_CONFIG_PUSH_FAILED error, carrying the
     * agent's error text or, when that is null, a generic message.
     */
    private void requireAgentConfigSuccess(AgentControlResult result) {
        ExceptionUtils.require(
                result.isSuccessful(),
                ErrorCodes.AGENT_CONFIG_PUSH_FAILED,
                result.getError() != null ? result.getError() : "config agent failed");
    }

    /**
     * Sends only the given items; an empty list is logged and returns before any executor is
     * created.
     */
    private void refreshAgentProperties(Long hostId, List<ConfigItem> configItems) {
        UpdateAgentConfigRequest request = new UpdateAgentConfigRequest();
        for (ConfigItem configItem : configItems) {
            request.addConfig(configItem.getKey(), configItem.getValue());
        }
        if (request.getConfigs().isEmpty()) {
            log.info("no config property needs to update for hostId {}", hostId);
            return;
        }
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);
        AgentControlResult result = agentExecutor.updateAgentConfig(request);
        requireAgentConfigSuccess(result);
    }

    /**
     * Full-rebuild variant: gathers every provider's items for the host and skips the push when
     * none were produced.
     */
    private void refreshAgentProperties(HostEntity host) {
        UpdateAgentConfigRequest request = buildUpdateAgentConfigRequest(host);
        if (request.getConfigs().isEmpty()) {
            log.info("no config property needs to update for host {}", host);
            return;
        }
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(host.getId());
        AgentControlResult result = agentExecutor.updateAgentConfig(request);
        requireAgentConfigSuccess(result);
    }

    /**
     * The host must exist. The agent is updated first, and pushConfigChange runs only after that
     * push succeeds, because a failed push throws before the change is recorded.
     */
    @Override
    @Transactional
    public void refreshAgentConfig(Long hostId) {
        HostEntity host = Beans.hostServiceManager().nullSafeGet(hostId);
        refreshAgentProperties(host);
        agentConfigChangeService.pushConfigChange(hostId);
    }

    /**
     * Same order as the full refresh but with caller-supplied items. An empty list skips the agent
     * push, yet pushConfigChange still runs.
     */
    @Override
    @Transactional
    public void refreshAgentConfig(Long hostId, List<ConfigItem> configItems) {
        refreshAgentProperties(hostId, configItems);
        agentConfigChangeService.pushConfigChange(hostId);
    }

    /**
     * Pushes only the log filter item. logAlarmConfigItems always returns exactly one item, so no
     * emptiness check is needed here.
     */
    @Override
    public void refreshAgentObLogAlarmFilterConfig(Long hostId) {
        HostEntity host = Beans.hostServiceManager().nullSafeGet(hostId);

        List<ConfigItem> configItems = logAlarmConfigItems(host);
        UpdateAgentConfigRequest request = UpdateAgentConfigRequest.builder()
                .configs(configItems)
                .build();
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);
        AgentControlResult result = agentExecutor.updateAgentConfig(request);
        requireAgentConfigSuccess(result);
    }

    /**
     * Always yields a single logtailer.log.filter.rules.json.content item, with "[]" when the
     * service returns null or no filters.
     */
    List<ConfigItem> logAlarmConfigItems(HostEntity host) {
        List<LogAlarmFilter> filters = ocpAlarmRuleService.getLogFiltersByIP(host.getInnerIpAddress());
        List<ConfigItem> ret = new ArrayList<>();
        if (CollectionUtils.isEmpty(filters)) {
            ret.add(new ConfigItem("logtailer.log.filter.rules.json.content", "[]"));
        } else {
            // Sorts the returned list in place by alarm type, so the JSON does not depend on the
            // order the service returned the filters in.
            filters.sort(Comparator.comparing(LogAlarmFilter::getAlarmType));
            ret.add(new ConfigItem("logtailer.log.filter.rules.json.content", JsonUtils.toJsonString(filters)));
        }
        return ret;
    }

    /**
     * Pushes one caller-chosen key and content directly, without reading or writing the stored
     * rows.
     */
    public void refreshCustomMonitorCollectItemConfig(Long hostId, String key, String content) {
        List<ConfigItem> configItems = new ArrayList<>();
        configItems.add(new ConfigItem(key, content));
        UpdateAgentConfigRequest request = UpdateAgentConfigRequest.builder()
                .configs(configItems)
                .build();
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);
        AgentControlResult result = agentExecutor.updateAgentConfig(request);
        requireAgentConfigSuccess(result);
    }

    /**
     * The host argument is unused: every host receives every stored row, as key to content.
     */
    List<ConfigItem> customMonitorCollectItems(HostEntity host) {
        List<ConfigItem> configItems = new ArrayList<>();
        for (HostAgentConfigEntity hostAgentConfigEntity : hostAgentConfigRepository.findAll()) {
            configItems.add(new ConfigItem(hostAgentConfigEntity.getKey(), hostAgentConfigEntity.getContent()));
        }
        return configItems;
    }


    /**
     * Starts from the host-wide items, already merged with host overrides, then appends each
     * service's items whose key is not yet present. Host-wide keys therefore win over service
     * keys, and among services the first one in getServices() order to yield a key keeps it. For
     * example, OB and proxy services both emit monagent.host.ip, and only the first is kept.
     */
    List<ConfigItem> hostServiceConfigItems(HostEntity host) {
        List<ConfigItem> ret = hostConfigItems(host.getId());
        Set<String> existingKeys = new HashSet<>();
        for (ConfigItem item : ret) {
            existingKeys.add(item.getKey());
        }
        for (HostServiceEntity service : host.getServices()) {
            HostServiceType type = service.getType();
            List<ConfigItem> serviceItems;

            // Service types not listed here contribute nothing through the default branch.
            switch (type) {
                case OB_CLUSTER:
                    serviceItems = obConfigItems(service);
                    break;
                case OB_PROXY:
                    serviceItems = obproxyConfigItems(service);
                    break;
                // OBLB and OBDNS items come from the monitor target service, keyed by host id and
                // service name.
                case OBLB:
                case OBDNS:
                    serviceItems = agentMonitorTargetService.getRefreshAgentConfig(host.getId(), service.getName());
                    break;
                case BINLOG_SERVICE:
                    serviceItems = binlogConfigItems(service);
                    break;
                case ARBITRATION:
                    serviceItems = arbitrationConfigItems(service);
                    break;
                case LOG_SERVICE:
                    serviceItems = logserviceConfigItems(service);
                    break;
                default:
                    serviceItems = Collections.emptyList();
            }
            // HashSet.add returns false for a key already seen, which is what drops the later
            // duplicate.
            for (ConfigItem item : serviceItems) {
                if (existingKeys.add(item.getKey())) {
                    ret.add(item);
                }
            }
        }
        return ret;
    }

    /**
     * Reads the log service server placed on this host, plus its zone and cluster. Emits cluster
     * identity, paths and ports, and a one-instance JSON keyed by the server id with the run path
     * as the log path. These items are not merged with stored overrides.
     */
    private List<ConfigItem> logserviceConfigItems(HostServiceEntity service) {
        Long hostId = service.getHost().getId();
        LogServiceServerEntity serverEntity = Beans.logServiceDaoManager().nullSafeGetServerByHostId(hostId);
        LogServiceClusterEntity clusterEntity = serverEntity.getZone().getCluster();
        String clusterName = clusterEntity.getName();
        Long clusterId = clusterEntity.getId();
        String runPath = serverEntity.getRunPath();
        List<ConfigItem> ret = new ArrayList<>();
        ret.add(new ConfigItem("monagent.logservice.cluster.id", String.valueOf(clusterId)));
        ret.add(new ConfigItem("monagent.logservice.cluster.name", clusterName));
        ret.add(new ConfigItem("monagent.logservice.zone.name", serverEntity.getZone().getName()));
        ret.add(new ConfigItem("monagent.host.ip", service.getHost().getInnerIpAddress()));
        ret.add(new ConfigItem("logservice.run.path", runPath));
        ret.add(new ConfigItem("logservice.install.path", serverEntity.getInstallPath()));
        ret.add(new ConfigItem("logservice.run.user", serverEntity.getRunUser()));
        ret.add(new ConfigItem("monagent.logservice.exporter.port", String.valueOf(serverEntity.getWebPort())));
        ret.add(new ConfigItem("logservice.inner.cluster.id", String.valueOf(clusterEntity.getInnerClusterId())));

        ret.add(new ConfigItem("logservice.svr.ip", serverEntity.getIp()));
        ret.add(new ConfigItem("logservice.svr.port", String.valueOf(serverEntity.getSvrPort())));
        // The pipeline status is written only when the server is not in an operation: STOPPED
        // gives "inactive" and any other settled status gives "active". While an operation runs,
        // the key is left out.
        if (!serverEntity.getStatus().isOperation()) {
            ret.add(new ConfigItem("monagent.pipeline.logservice.status",
                    LogServiceServerStatus.STOPPED.equals(serverEntity.getStatus()) ? "inactive" : "active"));
        }

        InstanceConfig instanceConfig = InstanceConfig.builder()
                .instanceId(String.valueOf(serverEntity.getId()))
                .logPath(runPath)
                .build();
        MultiInstanceConfig multiInstanceConfig = MultiInstanceConfig.builder()
                .instanceType("logservice")
                .instanceConfigs(ImmutableList.of(instanceConfig))
                .build();
        ret.add(new ConfigItem("logservice.multi.instance.config", JsonUtils.toJsonString(multiInstanceConfig)));
        return ret;
    }

    /**
     * Returns an empty list when no cluster is recorded for the host or the cluster is CREATING.
     * Throws NotFoundException when the cluster has no server on this host; that lookup runs
     * before the CREATING check. Otherwise it builds connection, path, cleaner, monitor DB and
     * pipeline items and merges OBCLUSTER overrides keyed by the cluster entity id.
     */
    List<ConfigItem> obConfigItems(HostServiceEntity service) {
        Long hostId = service.getHost().getId();
        ObClusterEntity clusterEntity = Beans.clusterDaoManager().getClusterByHostId(hostId);
        if (clusterEntity == null) {
            log.warn("cluster not found for host, hostId={}", hostId);
            return Collections.emptyList();
        }
        ObServerEntity obServer = clusterEntity.getServers().stream()
                .filter(s -> Objects.equals(s.getHostId(), hostId)).findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, ObServerEntity.class, hostId));
        Cluster cluster = ClusterModelMapper.toDto(clusterEntity);
        String clusterName = cluster.getName();
        Long obClusterId = cluster.getObClusterId();
        ObClusterStatus status = cluster.getStatus();
        ClusterMode clusterMode = cluster.getClusterMode();
        if (ObClusterStatus.CREATING.equals(status)) {
            return Collections.emptyList();
        }
        // The monitor password comes from the sys tenant's ocp_monitor credential of this cluster,
        // and getOcpMonitorCredential throws when none exists.
        Credential credential = getOcpMonitorCredential(clusterName);
        ObJdbcSecret secret = credential.getObJdbcSecret();
        String runPath = obServer.getRunPath();

        // Monitor DB connection properties are resolved per host through VpcAddressService.
        PropertyManager.MonitorDbProperties monitorDbProperties = vpcAddressService.getHostMonitorDbProperties(hostId);
        List<ConfigItem> ret = new ArrayList<>();
        ret.add(new ConfigItem("monagent.ob.monitor.password", secret.getPassword()));
        ret.add(new ConfigItem("monagent.host.ip", service.getHost().getInnerIpAddress()));
        // The string IPUtils.serverName builds from the inner IP and SQL port is wrapped as
        // tcp6(...) when the inner IP is IPv6 and tcp(...) otherwise.
        String serverName = IPUtils.serverName(service.getHost().getInnerIpAddress(), obServer.getSqlPort());
        ret.add(new ConfigItem("monagent.ob.monitor.mysql.address",
                IPUtils.isIPV6(service.getHost().getInnerIpAddress())
                        ? String.format("tcp6(%s)", serverName)
                        : String.format("tcp(%s)", serverName)));
        ret.add(new ConfigItem("monagent.ob.cluster.name", clusterName));
        ret.add(new ConfigItem("monagent.ob.cluster.id", String.valueOf(obClusterId)));
        ret.add(new ConfigItem("monagent.cluster.id", String.valueOf(clusterEntity.getId())));
        ret.add(new ConfigItem("monagent.ob.zone.name", obServer.getZone().getName()));
        ret.add(new ConfigItem("monagent.ob.sql.port", String.valueOf(obServer.getSqlPort())));
        ret.add(new ConfigItem("monagent.ob.rpc.port", String.valueOf(obServer.getPort())));
        ret.add(new ConfigItem("ob.log.path", cluster.getAttributes().getLogDiskPath()));
        ret.add(new ConfigItem("ob.data.path", cluster.getAttributes().getDataDiskPath()));
        // for monitor pipeline
        boolean isInOperation = isInOperation(obServer);
        // The server counts as in operation when it, its zone or its cluster is. Otherwise the
        // status is "inactive" if the cluster is STOPPED or the server process is stopped, else
        // "active".
        if (!isInOperation) {
            ret.add(new ConfigItem("monagent.pipeline.ob.status",
                    ObClusterStatus.STOPPED.equals(status) || ObServerStatus.PROCESS_STOPPED.equals(
                            obServer.getStatus()) ? "inactive" : "active"));
        }

        // Cleaner on/off and interval come from global properties; the detailed per-rule keys
        // follow from getObCleanerConfigItems.
        ret.add(new ConfigItem("ob.logcleaner.enabled", propertyManager.getObLogCleanerEnabled()));
        ret.add(new ConfigItem("ob.logcleaner.run.internal", propertyManager.getObLogCleanerRunInternal()));
        ret.addAll(getObCleanerConfigItems());

        // A full rebuild always enables the log tailer; inactiveObModule and stopObLogTailer are
        // what switch it off.
        ret.add(new ConfigItem("ob.logtailer.enabled", "true"));
        ret.add(new ConfigItem("ob.install.path", cluster.getAttributes().getInstallPath()));
        ret.add(new ConfigItem("ob.run.path", runPath));
        ret.add(new ConfigItem("ob.run.user", obServer.getRunUser()));

        ret.add(new ConfigItem("monagent.monitordb.host", monitorDbProperties.getHost()));
        ret.add(new ConfigItem("monagent.monitordb.port", monitorDbProperties.getPort()));

        // The monitor DB address uses the same tcp/tcp6 wrapping, decided by the monitor DB host.
        String monitorServerName = IPUtils.serverName(monitorDbProperties.getHost(), monitorDbProperties.getPort());
        ret.add(new ConfigItem("monagent.monitordb.mysql.address",
                IPUtils.isIPV6(monitorDbProperties.getHost())
                        ? String.format("tcp6(%s)", monitorServerName)
                        : String.format("tcp(%s)", monitorServerName)));
        ret.add(new ConfigItem("monagent.monitordb.user", monitorDbProperties.getUsername()));
        // The decrypted password is placed in the config value, unlike the secret fields of the
        // stored properties.
        ret.add(new ConfigItem("monagent.monitordb.password", monitorDbProperties.getDecryptPassword()));
        ret.add(new ConfigItem("monagent.monitordb.database", monitorDbProperties.getDatabase()));

        ret.add(new ConfigItem("ob.sync.status", cluster.getSyncStatus().getValue()));

        boolean isParseByErrCode = ObSdkUtils.versionEqual(cluster.getObVersion(), "3.2.4.0")
                || ObSdkUtils.versionAfter(cluster.getObVersion(), "4.1.0.0");
        ret.add(new ConfigItem("monagent.ob.err.code.prefix", isParseByErrCode ? "errcode=-" : "ret=-"));

        boolean enablePerfSnapshotGeneration = propertyManager.getEnablePerfSnapshotGeneration();
        // The AWR collect key is the inverse of the perf snapshot property: enabled generation
        // gives "false" (not disabled).
        ret.add(new ConfigItem("monagent.pipeline.awr.collect.disabled", enablePerfSnapshotGeneration ? "false" : "true"));

        // cgroup status is "active" only when ObSdkUtils.enableCGroupEnvTask accepts the cluster
        // version against the configured minimum version.
        ret.add(new ConfigItem("monagent.ob.cgroup.status",
                ObSdkUtils.enableCGroupEnvTask(cluster.getObVersion(), propertyManager.getCGroupMinObVersion()) ? "active" : "inactive"));
        ret.add(new ConfigItem("monagent.ob.is.ss.mode", String.valueOf(ClusterMode.ssMode(clusterMode))));

        // Overrides stored for this cluster, with service id set to the cluster entity id and type
        // OBCLUSTER, are applied last, so they replace any computed key of the same name.
        List<HostAgentConfigPropertiesChangeEntity> obChangedConfigs =
                hostAgentConfigPropertiesChangeRepository.findByServiceIdAndServiceType(clusterEntity.getId(),
                        ServiceType.OBCLUSTER);

        // One instance per host: this server's id, its run path as the log path, and an address
        // from its IP and RPC port.
        String address = calcAddress(obServer.getIp(), obServer.getPort());
        InstanceConfig instanceConfig = new InstanceConfig(
                String.valueOf(obServer.getId()),
                runPath,
                address);
        MultiInstanceConfig multiInstanceConfig = MultiInstanceConfig.builder()
                .instanceType("oceanbase")
                .instanceConfigs(ImmutableList.of(instanceConfig))
                .build();
        ret.add(new ConfigItem("ob.multi.instance.config", JsonUtils.toJsonString(multiInstanceConfig)));

        // Merging also drops items whose value is null, such as a missing path or an unset cleaner
        // rule regex.
        return mergeConfigItems(ret, obChangedConfigs);
    }

    /**
     * 根据 OB 日志清理配置，生成对应的配置项
     *
     * @return 封装的配置项
     */
    private List<ConfigItem> getObCleanerConfigItems() {
        List<ConfigItem> ret = new ArrayList<>();
        // Parses the global cleaner property JSON into the nested ObCleanerConfig shape.
        ObCleanerConfig obCleanerConfig = JsonUtils.fromJson(propertyManager.getObCleanerConfig(), ObCleanerConfig.class);
        // All or nothing: if the config, either section or either rules list is missing, no
        // cleaner items are emitted at all.
        if (isObCleanerConfigIncomplete(obCleanerConfig)) {
            return ret;
        }
        // Example: an ob_log section with threshold 80 and one rule yields
        // "ob.logcleaner.ob_log.disk.threshold"="80" followed by three
        // "ob.logcleaner.ob_log.rule0.*" keys.
        String pref = "ob.logcleaner.";
        ObLog obLog = obCleanerConfig.getObLog();
        CoreLog coreLog = obCleanerConfig.getCoreLog();
        ret.add(new ConfigItem(pref + "ob_log.disk.threshold", String.valueOf(obLog.getDiskThreshold())));
        processRules(ret, obLog.getRules(), pref + "ob_log");
        ret.add(new ConfigItem(pref + "core_log.disk.threshold", String.valueOf(coreLog.getDiskThreshold())));
        processRules(ret, coreLog.getRules(), pref + "core_log");
        return ret;
    }

    /**
     * Null checks cover only the structure; a null threshold or rule field still passes.
     */
    private boolean isObCleanerConfigIncomplete(ObCleanerConfig obCleanerConfig) {
        return obCleanerConfig == null || obCleanerConfig.getObLog() == null || obCleanerConfig.getCoreLog() == null
                || obCleanerConfig.getObLog().getRules() == null || obCleanerConfig.getCoreLog().getRules() == null;
    }

    /**
     * The rule index, counting from 0 in list order, is part of each key, and three keys are
     * written per rule. Two core_log rules give six items under rule0 and rule1; reordering the
     * list renumbers the keys.
     */
    private void processRules(List<ConfigItem> ret, List<Rule> rules, String baseKey) {
        for (int i = 0; i < rules.size(); i++) {
            Rule rule = rules.get(i);
            ret.add(new ConfigItem(baseKey + ".rule" + i + ".file.regex", rule.getFileRegex()));
            ret.add(new ConfigItem(baseKey + ".rule" + i + ".retention.days", String.valueOf(rule.getRetentionDays())));
            ret.add(new ConfigItem(baseKey + ".rule" + i + ".keep.percentage", String.valueOf(rule.getKeepPercentage())));
        }
    }

    /**
     * Shape of the cleaner property JSON: top-level ob_log and core_log sections, whose snake_case
     * names are mapped by JsonProperty.
     */
    @Data
    @NoArgsConstructor
    public static class ObCleanerConfig {

        @JsonProperty("ob_log")
        private ObLog obLog;

        @JsonProperty("core_log")
        private CoreLog coreLog;

        public ObCleanerConfig(ObLog obLog, CoreLog coreLog) {
            this.obLog = obLog;
            this.coreLog = coreLog;
        }
    }

    /**
     * Section for the ob_log part: a disk threshold and an ordered rule list that processRules
     * numbers from 0.
     */
    @Data
    @NoArgsConstructor
    public static class ObLog {
        @JsonProperty("disk_threshold")
        private Integer diskThreshold;

        @JsonProperty("rules")
        private List<Rule> rules;

        public ObLog(Integer diskThreshold, List<Rule> rules) {
            this.diskThreshold = diskThreshold;
            this.rules = rules;
        }
    }

    /**
     * Same shape as ObLog but bound to the core_log section, producing keys under the core_log
     * prefix.
     */
    @Data
    @NoArgsConstructor
    public static class CoreLog {
        @JsonProperty("disk_threshold")
        private Integer diskThreshold;

        @JsonProperty("rules")
        private List<Rule> rules;

        public CoreLog(Integer diskThreshold, List<Rule> rules) {
            this.diskThreshold = diskThreshold;
            this.rules = rules;
        }
    }

    /**
     * One cleanup rule; processRules writes all three fields as separate keys, using
     * String.valueOf for the numbers.
     */
    @Data
    @NoArgsConstructor
    public static class Rule {

        @JsonProperty("file_regex")
        private String fileRegex;

        @JsonProperty("retention_days")
        private Integer retentionDays;

        @JsonProperty("keep_percentage")
        private Integer keepPercentage;

        public Rule(String fileRegex, Integer retentionDays, Integer keepPercentage) {
            this.fileRegex = fileRegex;
            this.retentionDays = retentionDays;
            this.keepPercentage = keepPercentage;
        }
    }

    /**
     * True when an operation is in progress on any one of the server, its zone or its cluster.
     */
    private boolean isInOperation(ObServerEntity obServer) {
        ObZoneEntity zone = obServer.getZone();
        ObClusterEntity cluster = obServer.getCluster();

        return obServer.isInOperation() || zone.isInOperation() || cluster.isInOperation();
    }

    /**
     * Throws UnexpectedException with OBPROXY_SERVER_NOT_FOUND when no proxy server is recorded
     * for the host. These items are not merged with stored overrides.
     */
    List<ConfigItem> obproxyConfigItems(HostServiceEntity service) {
        Long hostId = service.getHost().getId();
        ObproxyServerEntity obproxyServerEntity =
                Beans.obproxyServerRepository().findByHostId(hostId).orElseThrow(
                        () -> ExceptionUtils.newException(UnexpectedException.class,
                                ErrorCodes.OBPROXY_SERVER_NOT_FOUND, hostId));
        String clusterName = obproxyServerEntity.getCluster().getName();
        Long clusterId = obproxyServerEntity.getCluster().getId();
        String workMode = obproxyServerEntity.getCluster().getWorkMode().getValue();
        Integer sqlPort = obproxyServerEntity.getSqlPort();
        String runPath = obproxyServerEntity.getRunPath();
        List<ConfigItem> ret = new ArrayList<>();
        ret.add(new ConfigItem("monagent.obproxy.cluster.id", String.valueOf(clusterId)));
        ret.add(new ConfigItem("monagent.obproxy.cluster.name", clusterName));
        ret.add(new ConfigItem("monagent.obproxy.cluster.work.mode", workMode));
        ret.add(new ConfigItem("monagent.host.ip", service.getHost().getInnerIpAddress()));
        ret.add(new ConfigItem("monagent.obproxy.sql.port", String.valueOf(sqlPort)));
        // The proxy SQL address is the bare serverName string, without the tcp() wrapper used for
        // OB addresses.
        ret.add(new ConfigItem("monagent.obproxy.sql.address",
                IPUtils.serverName(service.getHost().getInnerIpAddress(), sqlPort)));
        ret.add(new ConfigItem("obproxy.run.path", runPath));
        ret.add(new ConfigItem("obproxy.install.path", obproxyServerEntity.getInstallPath()));
        ret.add(new ConfigItem("obproxy.run.user", obproxyServerEntity.getRunUser()));
        // The pipeline status is written only when the proxy is not OPERATING: STOPPED gives
        // "inactive" and anything else gives "active".
        if (!OperateStatus.OPERATING.equals(obproxyServerEntity.getOperateStatus())) {
            ret.add(new ConfigItem("monagent.pipeline.obproxy.status",
                    ObproxyServerStatus.STOPPED.equals(obproxyServerEntity.getStatus()) ? "inactive" : "active"));
        }
        ret.add(new ConfigItem("monagent.obproxy.exporter.port", String.valueOf(obproxyServerEntity.getExporterPort())));
        // The instance address uses the proxy IP and SQL port, whereas the OB instance uses the
        // RPC port.
        String address = calcAddress(obproxyServerEntity.getIp(), obproxyServerEntity.getSqlPort());
        InstanceConfig instanceConfig =
                new InstanceConfig(String.valueOf(obproxyServerEntity.getId()), runPath, address);
        MultiInstanceConfig multiInstanceConfig = MultiInstanceConfig.builder()
                .instanceType("obproxy")
                .instanceConfigs(ImmutableList.of(instanceConfig))
                .build();
        ret.add(new ConfigItem("obproxy.multi.instance.config", JsonUtils.toJsonString(multiInstanceConfig)));
        return ret;
    }

    /**
     * Payload serialized by JsonUtils into a single config value: a type tag plus the instances of
     * that type on the host.
     */
    @Data
    @Builder
    static class MultiInstanceConfig {
        private String instanceType;
        private List<InstanceConfig> instanceConfigs;
    }

    /**
     * One monitored instance; address stays null for the binlog and log service instances, which
     * never set it.
     */
    @Data
    @Builder
    static class InstanceConfig {
        private String instanceId;
        private String logPath;
        private String address;
    }

    /**
     * Throws when the host has no binlog cluster, and returns an empty list while the cluster is
     * CREATING. The instance list holds each node of each binlog instance placed on this host, all
     * sharing the cluster's binlog file path, and may be empty.
     */
    List<ConfigItem> binlogConfigItems(HostServiceEntity service) {
        Long hostId = service.getHost().getId();
        List<ConfigItem> ret = new ArrayList<>();
        BinlogCluster binlogCluster = Beans.binlogClusterService().getBinlogClusterByHostId(hostId)
                .orElseThrow(() -> ExceptionUtils.newException(UnexpectedException.class,
                        ErrorCodes.COMMON_NOT_FOUND, "Binlog cluster", "hostId=" + hostId));
        if (BinlogClusterStatus.CREATING.equals(binlogCluster.getStatus())) {
            return Collections.emptyList();
        }
        log.info("binlogCluster {}", binlogCluster);
        ret.add(new ConfigItem("monagent.binlog.cluster.id", String.valueOf(binlogCluster.getId())));
        ret.add(new ConfigItem("monagent.binlog.cluster.name", binlogCluster.getName()));
        // The logproxy status is written only when the cluster status is not an operation: STOPPED
        // gives "inactive" and anything else gives "active".
        if (!binlogCluster.getStatus().isOperation()) {
            ret.add(new ConfigItem("monagent.pipeline.logproxy.status",
                    BinlogClusterStatus.STOPPED.equals(binlogCluster.getStatus()) ? "inactive" : "active"));
        }
        String binlogFilePath = binlogCluster.getBinlogFilePath();
        List<InstanceConfig> instanceConfigs = new ArrayList<>();
        List<BinlogInstance> binlogInstances = Beans.binlogInstanceService().listBinlogInstances(binlogCluster.getId());
        for (BinlogInstance binlogInstance : binlogInstances) {
            // Instances without a node list are skipped rather than failing.
            if (binlogInstance.getNodes() == null) {
                continue;
            }
            for (BinlogInstanceNode binlogInstanceNode : binlogInstance.getNodes()) {
                if (Objects.equals(binlogInstanceNode.getHostId(), hostId)) {
                    instanceConfigs.add(InstanceConfig.builder().instanceId(binlogInstanceNode.getInstanceName())
                            .logPath(binlogFilePath).build());
                }
            }
        }
        MultiInstanceConfig multiInstanceConfig = MultiInstanceConfig.builder()
                .instanceType("binlog")
                .instanceConfigs(instanceConfigs)
                .build();
        ret.add(new ConfigItem("binlog.multi.instance.config", JsonUtils.toJsonString(multiInstanceConfig)));
        ret.add(new ConfigItem("binlog.install.path", binlogCluster.getInstallPath()));
        return ret;
    }

    /**
     * Host-wide items come from global properties and the credential service, and are then merged
     * with the HOST overrides stored under this host id.
     */
    List<ConfigItem> hostConfigItems(Long hostId) {
        MetricOnlyConfig metricOnlyConfig = getMetricOnlyConfig();
        List<ConfigItem> ret = new ArrayList<>();
        ret.add(new ConfigItem("agent.http.basic.auth.metricOnly.config", JsonUtils.toJsonString(metricOnlyConfig)));
        ret.add(new ConfigItem("agent.http.basic.auth.metricAuthEnabled", propertyManager.getAgentAuthMetricEnabled()));
        ret.add(new ConfigItem("ocp.agent.snapshot.maxsize", propertyManager.getAgentSnapshotMaxSize()));
        ret.add(new ConfigItem("ocp.agent.collect.snapshot.status",
                propertyManager.getAgentCollectSnapshotStatus()));
        ret.add(new ConfigItem("ocp.agent.snapshot.maxage.days",
                propertyManager.getAgentSnapshotMaxAgeDays().toString()));
        // The interval gets an "s" suffix, so a property value of 1 becomes "1s".
        ret.add(new ConfigItem("monagent.second.metric.cache.update.interval",
                propertyManager.getMetricCollectSecondInterval() + "s"));
        ret.add(new ConfigItem("monagent.log.level", propertyManager.getMonitorAgentLogLevel()));
        ret.add(new ConfigItem("mgragent.log.level", propertyManager.getManagerAgentLogLevel()));
        ret.add(new ConfigItem("ocp.agent.shell.program", propertyManager.getAgentShellProgram()));

        List<HostAgentConfigPropertiesChangeEntity> hostChangedConfigs =
                hostAgentConfigPropertiesChangeRepository.findByServiceIdAndServiceType(hostId,
                        ServiceType.HOST);
        // After merging, item order follows HashMap iteration, not the order added above.
        return mergeConfigItems(ret, hostChangedConfigs);
    }

    /**
     * The metric-only basic auth settings come from the credential service and are serialized to
     * JSON by the caller.
     */
    private MetricOnlyConfig getMetricOnlyConfig() {
        CredentialService credentialService = Beans.credentialService();
        return credentialService.searchMetricOnlyConfig();
    }

    /**
     * Each arbitration service on the host becomes one instance; with none, no items are returned.
     * The same JSON is written under both arbitration keys.
     */
    List<ConfigItem> arbitrationConfigItems(HostServiceEntity service) {
        Long hostId = service.getHost().getId();
        List<ConfigItem> ret = new ArrayList<>();
        List<ArbitrationServiceEntity> allArbitrationServices = Beans.arbitrationDaoManager().listByHostId(hostId);
        if (CollectionUtils.isEmpty(allArbitrationServices)) {
            return ret;
        }
        List<InstanceConfig> instanceConfigs = new ArrayList<>();
        for (ArbitrationServiceEntity arbitrationService : allArbitrationServices) {
            instanceConfigs.add(InstanceConfig.builder()
                    .instanceId(String.valueOf(arbitrationService.getId()))
                    .logPath(arbitrationService.getRunPath())
                    .address(calcAddress(arbitrationService.getSvrIp(), arbitrationService.getSvrPort()))
                    .build());
        }
        MultiInstanceConfig multiInstanceConfig = MultiInstanceConfig.builder()
                .instanceType("arbitration")
                .instanceConfigs(instanceConfigs)
                .build();
        ret.add(new ConfigItem("arbitration.multi.instance.config", JsonUtils.toJsonString(multiInstanceConfig)));
        ret.add(new ConfigItem("arbitration2.multi.instance.config", JsonUtils.toJsonString(multiInstanceConfig)));
        return ret;
    }

    private static String calcAddress(String svrIp, Integer svrPort) {
        return IPUtils.serverName(svrIp, svrPort);
    }

    @Override
    public void startHostMonitor(Long hostId) {
        // Start and stop pairs push a single switch key with "active"/"inactive" or "true"/"false"
        // and leave all other keys as they are.
        configAgent(hostId, ConfigItem.builder().key("monagent.pipeline.node.status").value("active").build());
    }

    @Override
    public void stopHostMonitor(Long hostId) {
        configAgent(hostId, ConfigItem.builder().key("monagent.pipeline.node.status").value("inactive").build());
    }

    /**
     * Pipeline switch keys set together by activeObModule and inactiveObModule.
     */
    private static final String[] OB_MODULE_CONFIG_ITEM_KEYS = {
            "monagent.pipeline.ob.status",
            "monagent.pipeline.session.status",
            "monagent.pipeline.plan.monitor.status",
            "monagent.pipeline.plan.monitor.status",
            "monagent.pipeline.transaction.status",
            "monagent.pipeline.sql.audit.status",
            "monagent.pipeline.sql.plan.status",
            "monagent.pipeline.slow.sql.status"
    };

    /**
     * Looks up the OB cluster overview for the host; when absent, it logs and returns without
     * pushing. Each module key gets its stored override or "active", and the cleaner and tailer
     * are forced on. Collectors.toMap throws if two override rows share a name.
     */
    @Override
    public void activeObModule(Long hostId) {
        ObClusterOverviewEntity clusterOv = obClusterOverviewRepository.findByHostId(hostId).orElse(null);
        if (clusterOv == null) {
            log.warn("Host does not deploy ob, hostId={}", hostId);
            return;
        }
        // The overview id is used as the OBCLUSTER service id, the same id obConfigItems uses to
        // read overrides.
        List<HostAgentConfigPropertiesChangeEntity> customProperties =
                hostAgentConfigPropertiesChangeRepository.findByServiceIdAndServiceType(clusterOv.getId(),
                        ServiceType.OBCLUSTER);
        Map<String, String> changedConfigKV = customProperties.stream().collect(Collectors.toMap(
                HostAgentConfigPropertiesChangeEntity::getName,
                HostAgentConfigPropertiesChangeEntity::getCurrentValue));
        List<ConfigItem> configItems = new ArrayList<>();
        for (String itemKey : OB_MODULE_CONFIG_ITEM_KEYS) {
            String itemValue = "active";
            if (changedConfigKV.containsKey(itemKey)) {
                itemValue = changedConfigKV.get(itemKey);
                log.info("Use changed config, itemKey={}, value={}", itemKey, itemValue);
            }
            configItems.add(new ConfigItem(itemKey, itemValue));
        }
        configItems.add(new ConfigItem("ob.logcleaner.enabled", "true"));
        configItems.add(new ConfigItem("ob.logtailer.enabled", "true"));
        configAgent(hostId, configItems);
    }

    /**
     * Every module key is set to "inactive" whatever the stored overrides say, and the cleaner and
     * tailer are switched off.
     */
    @Override
    public void inactiveObModule(Long hostId) {
        List<ConfigItem> configItems = new ArrayList<>();
        for (String itemKey : OB_MODULE_CONFIG_ITEM_KEYS) {
            configItems.add(new ConfigItem(itemKey, "inactive"));
        }
        configItems.add(new ConfigItem("ob.logcleaner.enabled", "false"));
        configItems.add(new ConfigItem("ob.logtailer.enabled", "false"));
        configAgent(hostId, configItems);
    }

    @Override
    public void startObProxyMonitor(Long hostId) {
        configAgent(hostId, ConfigItem.builder().key("monagent.pipeline.obproxy.status").value("active").build());
    }

    @Override
    public void stopObProxyMonitor(Long hostId) {
        configAgent(hostId, ConfigItem.builder().key("monagent.pipeline.obproxy.status").value("inactive").build());
    }

    @Override
    public void startLogProxyMonitor(Long hostId) {
        configAgent(hostId, ConfigItem.builder().key("monagent.pipeline.logproxy.status").value("active").build());
    }

    @Override
    public void stopLogProxyMonitor(Long hostId) {
        configAgent(hostId, ConfigItem.builder().key("monagent.pipeline.logproxy.status").value("inactive").build());
    }

    @Override
    public void startLogServiceMonitor(Long hostId) {
        configAgent(hostId, ConfigItem.builder().key("monagent.pipeline.logservice.status").value("active").build());
    }

    @Override
    public void stopLogServiceMonitor(Long hostId) {
        configAgent(hostId, ConfigItem.builder().key("monagent.pipeline.logservice.status").value("inactive").build());
    }

    @Override
    public void startObLogCleaner(Long hostId) {
        configAgent(hostId, ConfigItem.builder().key("ob.logcleaner.enabled").value("true").build());
    }

    @Override
    public void stopObLogCleaner(Long hostId) {
        configAgent(hostId, ConfigItem.builder().key("ob.logcleaner.enabled").value("false").build());
    }

    @Override
    public void startObLogTailer(Long hostId) {
        configAgent(hostId, ConfigItem.builder().key("ob.logtailer.enabled").value("true").build());
    }

    @Override
    public void stopObLogTailer(Long hostId) {
        configAgent(hostId, ConfigItem.builder().key("ob.logtailer.enabled").value("false").build());
    }

    @Override
    public void configAgent(AgentExecutor agentExecutor, List<ConfigItem> configItems) {
        // Adds the items in list order and sends them with the given executor; unlike
        // refreshAgentProperties, an empty list is still sent.
        UpdateAgentConfigRequest request = new UpdateAgentConfigRequest();
        for (ConfigItem configItem : configItems) {
            request.addConfig(configItem.getKey(), configItem.getValue());
        }
        AgentControlResult result = agentExecutor.updateAgentConfig(request);
        requireAgentConfigSuccess(result);
    }

    @Override
    public void configAgent(Long hostId, List<ConfigItem> configItems) {
        // A new executor is created per call for the host, then reused for this single push.
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);
        configAgent(agentExecutor, configItems);
    }

    /**
     * Varargs convenience used by the start/stop methods.
     */
    private void configAgent(Long hostId, ConfigItem... configItems) {
        configAgent(hostId, Arrays.asList(configItems));
    }

    /**
     * Searches the credentials of this cluster's sys tenant for user ocp_monitor. Throws
     * COMMON_NOT_FOUND with the cluster name and user when none exist, and uses the first one when
     * several match.
     */
    private Credential getOcpMonitorCredential(String clusterName) {
        CredentialService credentialService = Beans.credentialService();
        SearchCredentialParam param = SearchCredentialParam.ob(clusterName, "sys", "ocp_monitor");
        List<Credential> credentials = credentialService.listCredentials(param);
        ExceptionUtils.require(
                CollectionUtils.isNotEmpty(credentials),
                ErrorCodes.COMMON_NOT_FOUND,
                Credential.class,
                Arrays.asList(clusterName, "ocp_monitor"));
        return credentials.get(0);
    }

    @Override
    public void activeCollectModule(Long hostId, List<String> configs) {
        // Every given key is set to "active" in one push; inactiveCollectModule mirrors this with
        // "inactive".
        configAgent(hostId, configs.stream().map(s -> ConfigItem.builder().key(s).value("active").build())
                .collect(Collectors.toList()));
    }

    @Override
    public void inactiveCollectModule(Long hostId, List<String> configs) {
        configAgent(hostId, configs.stream().map(s -> ConfigItem.builder().key(s).value("inactive").build())
                .collect(Collectors.toList()));
    }

    /**
     * Loads the computed items into a map, then puts the override rows over them, so an override
     * wins. For example, a computed monagent.log.level=info plus an override of debug yields
     * debug. Entries with a null key or value are dropped, and output order is HashMap order.
     */
    private List<ConfigItem> mergeConfigItems(List<ConfigItem> ret,
            List<HostAgentConfigPropertiesChangeEntity> changeEntities) {
        Map<String, String> configItemMap = new HashMap<>();
        for (ConfigItem configItem : ret) {
            configItemMap.put(configItem.getKey(), configItem.getValue());
        }
        for (HostAgentConfigPropertiesChangeEntity entity : changeEntities) {
            configItemMap.put(entity.getName(), entity.getCurrentValue());
        }
        // Clears and refills the caller's list in place and returns that same list, so callers
        // pass a freshly built list.
        ret.clear();
        for (Map.Entry<String, String> entry : configItemMap.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                ret.add(ConfigItem.builder().key(entry.getKey()).value(entry.getValue()).build());
            }
        }
        return ret;
    }
}
