/*
 * Tests how agent configuration is assembled from metadb records and pushed to a host.
 * newHostWithEveryService builds one host with an agent and a record of every service kind: OB
 * server, proxy, binlog, arbitration, log service, log alarm filters and custom collect items.
 * Refresh output is then checked key by key against what the support's hosts object recorded and
 * against getHistoryAgentConfig. Other tests cover saved per-service changes overriding computed
 * values, cleaner settings, single pushes and a refused push, and how global and host-scoped
 * module config changes reach hosts.
 */
package com.veldevel.ocp.compute.agent.manager;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.AgentTestSupport;
import com.veldevel.ocp.alarm.model.LogAlarmFilter;
import com.veldevel.ocp.binlog.model.BinlogCluster;
import com.veldevel.ocp.compute.agent.AgentConfigChangeServiceImpl;
import com.veldevel.ocp.compute.agent.model.ModuleConfigChange;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterSyncStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentModuleConfigChangeRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceZoneEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.property.HostAgentConfigEntity;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceNode;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.executor.model.agent.request.ChangeModuleConfigRequest.ModuleConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Runs on a metadb of its own, since refreshing every host needs every recorded host complete.
 */
@DirtiesContext(classMode = DirtiesContext.ClassMode.BEFORE_CLASS)
class HostAgentConfigManagerImplTest extends AgentTestSupport {
    /**
     * Key under which the host's log alarm filter rules are pushed as a JSON array.
     */
    private static final String FILTER_KEY = "logtailer.log.filter.rules.json.content";

    @Autowired
    private HostAgentConfigManagerImpl configManager;
    @Autowired
    private AgentConfigChangeServiceImpl changeService;
    @Autowired
    private HostAgentModuleConfigChangeRepository changeRepository;
    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private ObClusterRepository clusterRepository;

    @Test
    void refreshPushesEveryServiceOfTheHostThenModuleChanges() {
        long hostId = newHostWithEveryService();
        String ip = ip(hostId);
        // A HOST-scoped module change addressed to this host's IP, which the refresh must also
        // deliver.
        putChange(ModuleConfigChange.ScopeType.HOST, ip, "host.yaml");

        hostAgentService.refreshHostAgentConfig(hostId);

        // Flattened into a map, so a later push of the same key overwrites an earlier one.
        Map<String, String> pushed = pushed(hostId);
        // The monitor address combines the server IP with its SQL port 2881. The password comes
        // from the stored credential for cluster obc. The logservice pipeline is inactive with its
        // only server STOPPED. Filters appear sorted by alarm type even though z_type was stored
        // first. The binlog address is null because the node sets none.
        assertThat(pushed).containsEntry("monagent.ob.cluster.name", "obc")
                .containsEntry("monagent.ob.monitor.password", "monitor-secret")
                .containsEntry("monagent.ob.monitor.mysql.address", "tcp(" + ip + ":2881)")
                .containsEntry("monagent.pipeline.ob.status", "active")
                .containsEntry("ob.logcleaner.ob_log.rule0.file.regex", "observer.log.[0-9]+")
                .containsEntry("ob.logcleaner.core_log.rule0.retention.days", "8")
                .containsEntry("monagent.obproxy.cluster.work.mode", "ConfigUrl")
                .containsEntry("monagent.binlog.cluster.name", "binlog")
                .containsEntry("binlog.multi.instance.config",
                        "{\"instanceType\":\"binlog\",\"instanceConfigs\":[{\"instanceId\":\"bi1\","
                        + "\"logPath\":\"/data/binlog\",\"address\":null}]}")
                .containsEntry("monagent.pipeline.logservice.status", "inactive")
                .containsEntry("monagent.oblb.service.name", "lb")
                .containsEntry("custom.collect.items", "[\"cpu\"]")
                .containsEntry(FILTER_KEY, "[{\"alarmType\":\"a_type\",\"keywords\":\"WARN\"},"
                        + "{\"alarmType\":\"z_type\",\"keywords\":\"ERROR\"}]")
                .containsKey("arbitration2.multi.instance.config");
        // The history view yields exactly the items the refresh pushed.
        assertThat(pushed).isEqualTo(configManager.getHistoryAgentConfig(hostId));
        assertThat(hosts.moduleConfigChanges(hostId)).extracting(ModuleConfig::getFileName).contains("host.yaml");

        // Refreshing every host re-pushes this host's full set once more, doubling its count. That
        // needs every recorded host to be complete, which is why the class starts on a fresh
        // context.
        int before = hosts.pushedConfigs(hostId).size();
        hostAgentService.refreshHostAgentConfigs();
        assertThat(hosts.pushedConfigs(hostId)).hasSize(2 * before);
    }

    @Test
    void savedChangesTakePrecedence() {
        long hostId = newHostWithEveryService();
        // HOST changes are keyed by host id and OBCLUSTER changes by the id of the cluster found
        // from the host. Even the computed host IP can be overridden.
        saveChange(hostId, ServiceType.HOST, "monagent.log.level", "debug");
        saveChange(hostId, ServiceType.HOST, "monagent.host.ip", "192.0.2.1");
        Long clusterId = clusterRepository.getClusterByHostId(hostId).getId();
        saveChange(clusterId, ServiceType.OBCLUSTER, "ob.logtailer.enabled", "false");
        saveChange(clusterId, ServiceType.OBCLUSTER, "monagent.pipeline.sql.audit.status", "inactive");

        Map<String, String> history = configManager.getHistoryAgentConfig(hostId);
        assertThat(history).containsEntry("monagent.log.level", "debug")
                .containsEntry("monagent.host.ip", "192.0.2.1")
                .containsEntry("ob.logtailer.enabled", "false");

        // The saved inactive value wins for the SQL audit pipeline, while session, with no saved
        // change, is pushed as active.
        configManager.activeObModule(hostId);
        assertThat(hosts.pushedConfigs(hostId)).contains(new ConfigItem("monagent.pipeline.sql.audit.status", "inactive"),
                new ConfigItem("monagent.pipeline.session.status", "active"));
    }

    @Test
    void cleanerRulesNeedACompleteSetting() {
        long hostId = newHostWithEveryService();
        // Saved so the finally block can restore it, since the PropertyManager bean is shared by
        // the rest of the context.
        String setting = propertyManager.getObCleanerConfig();
        try {
            // An ob_log entry with an empty rule list still enables the cleaner but yields no disk
            // threshold key.
            ReflectionTestUtils.setField(propertyManager, "obCleanerConfig", "{\"ob_log\":{\"rules\":[]}}");
            assertThat(configManager.getHistoryAgentConfig(hostId)).containsEntry("ob.logcleaner.enabled", "true")
                    .doesNotContainKeys("ob.logcleaner.ob_log.disk.threshold");
            // An unparseable setting produces no rule keys and does not fail the config build.
            ReflectionTestUtils.setField(propertyManager, "obCleanerConfig", "not json");
            assertThat(configManager.getHistoryAgentConfig(hostId)).doesNotContainKey("ob.logcleaner.ob_log.disk.threshold");
        } finally {
            ReflectionTestUtils.setField(propertyManager, "obCleanerConfig", setting);
        }
    }

    @Test
    void singlePushesAndRefusal() {
        // A plain agent host with no filters, so the filter push is "[]".
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        hostAgentService.refreshHostAgentAlarmFiltersConfig(hostId);
        hostAgentService.refreshCustomMonitorCollectItemConfig(hostId, "custom.key", "content");
        hostAgentService.refreshHostAgentConfig(hostId, List.of(new ConfigItem("k", "v")));
        configManager.startHostMonitor(hostId);
        configManager.stopObProxyMonitor(hostId);
        configManager.startObLogCleaner(hostId);
        configManager.stopObLogTailer(hostId);
        configManager.inactiveObModule(hostId);
        // Items follow call order. The seven single pushes fill the first seven slots, leaving ten
        // for inactiveObModule, whose last item again sets ob.logtailer.enabled to false.
        assertThat(hosts.pushedConfigs(hostId)).startsWith(new ConfigItem(FILTER_KEY, "[]"),
                new ConfigItem("custom.key", "content"), new ConfigItem("k", "v"),
                new ConfigItem("monagent.pipeline.node.status", "active"),
                new ConfigItem("monagent.pipeline.obproxy.status", "inactive"),
                new ConfigItem("ob.logcleaner.enabled", "true"), new ConfigItem("ob.logtailer.enabled", "false"))
                .hasSize(17).endsWith(new ConfigItem("ob.logtailer.enabled", "false"));

        // While the host refuses pushes, its message surfaces in the thrown error. The finally
        // block clears the refusal with null so later tests can push.
        hosts.refuseConfigPush(hostId, "disk is full");
        try {
            assertThatThrownBy(() -> configManager.stopHostMonitor(hostId)).hasMessageContaining("disk is full");
        } finally {
            hosts.refuseConfigPush(hostId, null);
        }
    }

    @Test
    void moduleConfigChangesReachTheHostsTheyCover() {
        // Clears stored changes so only this test's global and host-scoped entries exist.
        changeRepository.deleteAll();
        long hostId = newHost(HostStatus.AVAILABLE, "x86_64").getId();
        // With no changes stored, the push sends the host nothing.
        changeService.pushConfigChange(hostId);
        assertThat(hosts.moduleConfigChanges(hostId)).isEmpty();

        putChange(ModuleConfigChange.ScopeType.GLOBAL, null, "global.yaml");
        // Scoped to an IP no host here owns, so only global.yaml reaches the host. Its UPSERT
        // operation goes out as lowercase "upsert".
        putChange(ModuleConfigChange.ScopeType.HOST, "192.0.2.9", "other.yaml");
        assertThat(changeService.getModuleConfigChanges()).hasSize(2);
        changeService.pushConfigChange(hostId);
        assertThat(hosts.moduleConfigChanges(hostId)).extracting(ModuleConfig::getFileName).containsExactly("global.yaml");
        assertThat(hosts.moduleConfigChanges(hostId).get(0).getOperation()).isEqualTo("upsert");

        long offline = newHost(HostStatus.OFFLINE, "x86_64").getId();
        // Notifying all hosts submits one SYS_SCHEDULED task over host_ids. The ids include the
        // available host and omit the OFFLINE one.
        changeService.notifyAllHosts();
        // The last listed task is taken as the one just submitted.
        TaskInstance task = taskInstanceManager.listAll().get(taskInstanceManager.listAll().size() - 1);
        assertThat(task.getNodes()).hasToString("[ChangeAgentModuleConfigTask[host_ids]]");
        assertThat(task.getType().name()).isEqualTo("SYS_SCHEDULED");
        assertThat(task.getContext().getList("host_ids")).contains(String.valueOf(hostId))
                .doesNotContain(String.valueOf(offline));
    }

    /**
     * Builds a complete host, which the class-wide refresh requires of every recorded host.
     */
    private long newHostWithEveryService() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        String ip = ip(hostId);
        // One service per HostServiceType. OBLB is named "lb", which is what
        // monagent.oblb.service.name reports; the others use their enum names.
        for (HostServiceType type : HostServiceType.values()) {
            addService(hostId, type, type == HostServiceType.OBLB ? "lb" : type.name());
        }
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("obc");
        cluster.setObVersion("4.2.1.0");
        cluster.setStatus(ObClusterStatus.RUNNING);
        cluster.setSyncStatus(ObClusterSyncStatus.NORMAL);
        // Reassigned because persist returns the stored entity that the server must reference.
        cluster = persist(cluster);
        ObZoneEntity zone = new ObZoneEntity();
        zone.setName("zone1");
        ObServerEntity server = new ObServerEntity();
        server.setHostId(hostId);
        server.setIp(ip);
        server.setSqlPort(2881);
        server.setZone(persist(zone));
        server.setCluster(cluster);
        persist(server);
        // Credential for the sys tenant of cluster obc, which supplies
        // monagent.ob.monitor.password.
        Credential credential = new Credential();
        credential.setObJdbcSecret(new ObJdbcSecret());
        credential.getObJdbcSecret().setClusterName("obc");
        credential.getObJdbcSecret().setTenantName("sys");
        credential.getObJdbcSecret().setUsername("ocp_monitor");
        credential.getObJdbcSecret().setPassword("monitor-secret");
        persist(credential);
        ObproxyClusterEntity proxyCluster = new ObproxyClusterEntity();
        proxyCluster.setWorkMode(ObproxyWorkMode.CONFIG_URL);
        ObproxyServerEntity proxy = new ObproxyServerEntity();
        proxy.setHostId(hostId);
        proxy.setCluster(persist(proxyCluster));
        persist(proxy);
        BinlogCluster binlog = new BinlogCluster();
        binlog.setName("binlog");
        binlog.setStatus(BinlogClusterStatus.RUNNING);
        binlog.setBinlogFilePath("/data/binlog");
        BinlogInstance instance = new BinlogInstance();
        instance.setClusterId(persist(binlog).getId());
        BinlogInstanceNode node = new BinlogInstanceNode();
        node.setInstanceId(persist(instance).getId());
        node.setHostId(hostId);
        node.setInstanceName("bi1");
        persist(node);
        ArbitrationServiceEntity arbitration = new ArbitrationServiceEntity();
        arbitration.setHostId(hostId);
        persist(arbitration);
        LogServiceZoneEntity logZone = new LogServiceZoneEntity();
        logZone.setCluster(persist(new LogServiceClusterEntity()));
        LogServiceServerEntity logServer = new LogServiceServerEntity();
        logServer.setHostId(hostId);
        // STOPPED is what makes the logservice pipeline come out inactive.
        logServer.setStatus(LogServiceServerStatus.STOPPED);
        logServer.setZone(persist(logZone));
        persist(logServer);
        // Stored in reverse alarm-type order so the pushed rules show they are sorted.
        persist(filter(ip, "z_type", "ERROR"));
        persist(filter(ip, "a_type", "WARN"));
        // Custom collect items are not tied to a host, so the row is added only when none exists.
        // Repeated calls within the class therefore leave a single row.
        if (configManager.customMonitorCollectItems(null).isEmpty()) {
            HostAgentConfigEntity custom = new HostAgentConfigEntity();
            custom.setKey("custom.collect.items");
            custom.setContent("[\"cpu\"]");
            persist(custom);
        }
        return hostId;
    }

    private static LogAlarmFilter filter(String ip, String alarmType, String keywords) {
        LogAlarmFilter filter = new LogAlarmFilter();
        filter.setHostIp(ip);
        filter.setAlarmType(alarmType);
        filter.setKeywords(keywords);
        return filter;
    }

    /**
     * Stores one UPSERT change with content "a: 1" for the given scope. The scope is an IP for
     * HOST and null for GLOBAL.
     */
    private void putChange(ModuleConfigChange.ScopeType scopeType, String scope, String fileName) {
        changeService.putGlobalModuleConfigChanges(List.of(ModuleConfigChange.builder().scopeType(scopeType)
                .scope(scope).operation(ModuleConfigChange.Operation.UPSERT).fileName(fileName).content("a: 1")
                .build()));
    }

    /**
     * serviceId is a host id or a cluster id, depending on the service type.
     */
    private void saveChange(Long serviceId, ServiceType type, String name, String value) {
        HostAgentConfigPropertiesChangeEntity change = new HostAgentConfigPropertiesChangeEntity();
        change.setServiceId(serviceId);
        change.setServiceType(type);
        change.setName(name);
        change.setCurrentValue(value);
        persist(change);
    }

    private Map<String, String> pushed(long hostId) {
        Map<String, String> pushed = new HashMap<>();
        hosts.pushedConfigs(hostId).forEach(item -> pushed.put(item.getKey(), item.getValue()));
        return pushed;
    }
}
