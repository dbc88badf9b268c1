/*
 * Integration tests for HostAgentServiceImpl running inside the started application. Each test
 * builds fresh hosts through AgentTestSupport, calls one area of the service, such as saving and
 * reading agents, status checks, exporter registration, module activation, liveness or SSH
 * restart, and then checks the metadb rows or the configs and processes the simulated hosts
 * recorded. Because every test makes its own hosts, no test depends on rows written by another.
 */
package com.veldevel.ocp.compute.agent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.AgentTestSupport;
import com.veldevel.ocp.compute.agent.model.HostAgent;
import com.veldevel.ocp.compute.agent.process.HostAgentProcessServiceImpl;
import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessRepository;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.monitor.OcpExporterRepository;
import com.veldevel.ocp.monitor.constants.ExporterStatus;
import com.veldevel.ocp.monitor.model.OcpExporterAddr;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class HostAgentServiceImplTest extends AgentTestSupport {
    /**
     * The two package names differ only in suffix; the reinstall checks accept the RPM for any
     * agent, but the tar only for an agent at 4.3.6 or later, or when the boolean argument is
     * true.
     */
    private static final String TAR = "ocp-agent-4.3.6-20240101.x86_64.tar.gz";
    private static final String RPM = "ocp-agent-4.3.6-20240101.el7.x86_64.rpm";

    @Autowired
    private HostAgentRepository hostAgentRepository;
    @Autowired
    private HostAgentProcessRepository hostAgentProcessRepository;
    @Autowired
    private HostAgentProcessServiceImpl hostAgentProcessService;
    @Autowired
    private OcpExporterRepository exporterRepository;

    @Test
    void savesOneAgentRowPerHostAndReadsItBack() {
        // The second save for the same host replaces the first: one row remains, holding the later
        // version and status.
        long hostId = newAgentHost("4.3.5", HostAgentStatus.AVAILABLE);
        saveAgent(hostId, "4.3.6", HostAgentStatus.OFFLINE);

        assertThat(hostAgentRepository.findAllAgentByHostIds(List.of(hostId))).hasSize(1);
        HostAgent agent = hostAgentService.getHostAgentByHostId(hostId);
        assertThat(agent.getVersion()).isEqualTo("4.3.6");
        assertThat(agent.getStatus()).isEqualTo(HostAgentStatus.OFFLINE);
        // The agent model carries the host's inner IP, read from the host row.
        assertThat(agent.getHostInnerIpAddress()).isEqualTo(ip(hostId));
        // A new agent has no processes until createAgentProcess adds one.
        assertThat(agent.getProcesses()).isEmpty();
        assertThat(agent.getCreateTime()).isNotNull();
    }

    @Test
    void hostWithoutAgentIsMissingOrNotFound() {
        long withAgent = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        long without = newHost(HostStatus.AVAILABLE, "x86_64").getId();

        // Where the find method returns empty the get method throws, and both updaters throw
        // NotFoundException too, for a host without an agent and for id -1, which matches no row.
        assertThat(hostAgentService.findHostAgentByHostId(without)).isEmpty();
        assertThatThrownBy(() -> hostAgentService.getHostAgentByHostId(without))
                .isInstanceOf(NotFoundException.class);
        assertThatThrownBy(() -> hostAgentService.updateLastAvailableTime(without, OffsetDateTime.now()))
                .isInstanceOf(NotFoundException.class);
        assertThatThrownBy(() -> hostAgentService.updateStatus(-1L, HostAgentStatus.AVAILABLE))
                .isInstanceOf(NotFoundException.class);
        // A host without an agent is left out of the batch result instead of failing the whole
        // lookup.
        assertThat(hostAgentService.getHostAgentsByHostIds(List.of(withAgent, without)))
                .extracting(HostAgent::getHostId).containsExactly(withAgent);
    }

    @Test
    void updatesStatusAndTimes() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        // Nanoseconds are dropped so the value still reads back equal from a column whose
        // precision is below nanoseconds.
        OffsetDateTime time = OffsetDateTime.now().withNano(0);

        hostAgentService.updateStatus(hostId, HostAgentStatus.OFFLINE);
        hostAgentService.updateLastAvailableTime(hostId, time);
        hostAgentService.updateLastInstallTime(hostId, time.minusDays(1));

        HostAgent agent = hostAgentService.getHostAgentByHostId(hostId);
        assertThat(agent.getStatus()).isEqualTo(HostAgentStatus.OFFLINE);
        assertThat(agent.getLastAvailableTime()).isEqualTo(time);
        assertThat(agent.getLastInstallTime()).isEqualTo(time.minusDays(1));
    }

    @Test
    void deletesProcessesThenAgent() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        hostAgentProcessService.createAgentProcess(hostId, HostAgentProcessStartMode.ALWAYS);
        assertThat(hostAgentService.getHostAgentByHostId(hostId).getProcesses()).hasSize(1);

        // This removes only the process rows; the agent row stays until deleteHostAgent runs, and
        // the host row survives both calls.
        hostAgentService.deleteHostAgentAndProcesses(hostId);
        assertThat(hostAgentProcessRepository.findAllByHostId(hostId)).isEmpty();
        assertThat(hostAgentService.findHostAgentByHostId(hostId)).isPresent();

        hostAgentService.deleteHostAgent(hostId);
        assertThat(hostAgentService.findHostAgentByHostId(hostId)).isEmpty();
        assertThat(hostRepository.findById(hostId)).isPresent();
    }

    @Test
    void statusChecksReportTheHostIp() {
        long available = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        long offline = newAgentHost("4.3.6", HostAgentStatus.OFFLINE);
        long stopped = newAgentHost("4.3.6", HostAgentStatus.STOPPED);

        // Stopping needs an AVAILABLE agent; an OFFLINE one is rejected with the host IP in the
        // message.
        hostAgentService.checkStatusForStopHostAgent(available);
        assertThatThrownBy(() -> hostAgentService.checkStatusForStopHostAgent(offline))
                .isInstanceOf(UnexpectedException.class).hasMessageContaining(ip(offline));
        // Restart accepts OFFLINE and returns the status it found, but rejects STOPPED.
        assertThat(hostAgentService.checkStatusForRestartHostAgent(offline)).isEqualTo(HostAgentStatus.OFFLINE);
        assertThatThrownBy(() -> hostAgentService.checkStatusForRestartHostAgent(stopped))
                .isInstanceOf(UnexpectedException.class).hasMessageContaining(ip(stopped));

        // Reinstall rejects a host in status NEW and a host whose agent is STOPPED, yet accepts an
        // OFFLINE host with no agent even for the tar package.
        long newHost = newHost(HostStatus.NEW, "x86_64").getId();
        assertThatThrownBy(() -> hostAgentService.checkStatusAndVersionForReinstallHostAgent(newHost, false, RPM))
                .isInstanceOf(UnexpectedException.class).hasMessageContaining(ip(newHost));
        assertThatThrownBy(() -> hostAgentService.checkStatusAndVersionForReinstallHostAgent(stopped, false, RPM))
                .isInstanceOf(UnexpectedException.class).hasMessageContaining(ip(stopped));
        hostAgentService.checkStatusAndVersionForReinstallHostAgent(newHost(HostStatus.OFFLINE, "x86_64").getId(),
                false, TAR);
    }

    @Test
    void tarPackageNeedsAgentAtLeast436() {
        long old = newAgentHost("4.3.5", HostAgentStatus.AVAILABLE);
        long current = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);

        // This is the project's IllegalArgumentException, not java.lang's, hence the full name;
        // the message names the host IP and the old version 4.3.5.
        assertThatThrownBy(() -> hostAgentService.checkStatusAndVersionForReinstallHostAgent(old, false, TAR))
                .isInstanceOf(com.veldevel.ocp.core.exception.IllegalArgumentException.class)
                .hasMessageContaining(ip(old)).hasMessageContaining("4.3.5");
        hostAgentService.checkStatusAndVersionForReinstallHostAgent(old, false, RPM);
        hostAgentService.checkStatusAndVersionForReinstallHostAgent(old, true, TAR);
        hostAgentService.checkStatusAndVersionForReinstallHostAgent(current, false, TAR);
    }

    @Test
    void reinstallCheckMarksAnExistingAgentReinstalling() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        long noAgent = newHost(HostStatus.AVAILABLE, "x86_64").getId();

        // For a host without an agent the check neither throws nor creates an agent row.
        hostAgentService.checkAndUpdateStatusForReinstallHostAgent(hostId);
        hostAgentService.checkAndUpdateStatusForReinstallHostAgent(noAgent);

        assertThat(hostAgentService.getHostAgentByHostId(hostId).getStatus()).isEqualTo(HostAgentStatus.REINSTALLING);
        assertThat(hostAgentService.findHostAgentByHostId(noAgent)).isEmpty();
    }

    @Test
    void registersAndOfflinesExporters() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        // Only the OB_CLUSTER service adds endpoints beyond the host ones; nothing for the
        // arbitration service appears in the expected set.
        addService(hostId, HostServiceType.OB_CLUSTER, "cluster");
        addService(hostId, HostServiceType.ARBITRATION, "arbitration");
        String base = "http://" + ip(hostId) + ":";

        // Registering twice must not add duplicate rows; the helper's toMap would throw
        // IllegalStateException on a repeated URL.
        hostAgentService.registerAllExporters(hostId);
        hostAgentService.registerAllExporters(hostId);
        // Values are the stored scrape intervals: 60 for the host node and both stat endpoints, 1
        // for ob basic and 3600 for ob extra.
        assertThat(exporters(hostId, ExporterStatus.ACTIVE)).containsOnly(
                Map.entry(base + "62889/metrics/node/host", 60),
                Map.entry(base + "62888/metrics/stat", 60),
                Map.entry(base + "62889/metrics/stat", 60),
                Map.entry(base + "62889/metrics/ob/basic", 1),
                Map.entry(base + "62889/metrics/ob/extra", 3600));

        // Offlining OB_CLUSTER marks only the two ob endpoints OFFLINE; offlineHostExporter then
        // clears every remaining ACTIVE one.
        hostAgentService.offlineExporter(hostId, HostServiceType.OB_CLUSTER);
        assertThat(exporters(hostId, ExporterStatus.OFFLINE)).containsOnlyKeys(
                base + "62889/metrics/ob/basic", base + "62889/metrics/ob/extra");
        hostAgentService.offlineHostExporter(hostId);
        assertThat(exporters(hostId, ExporterStatus.ACTIVE)).isEmpty();

        // A lone OB_PROXY registration adds just its own endpoint, with interval 15, on the
        // monitor port.
        hostAgentService.registerExporter(hostId, HostServiceType.OB_PROXY);
        assertThat(exporters(hostId, ExporterStatus.ACTIVE)).containsOnly(Map.entry(base + "62889/metrics/obproxy", 15));
        hostAgentService.offlineAllExporters(hostId);
        assertThat(exporters(hostId, ExporterStatus.ACTIVE)).isEmpty();
    }

    @Test
    void exporterAddressesBracketIpv6() {
        // An IPv6 address is bracketed in the URL, paths come from a comma-separated list, a known
        // path gets its own interval and an unknown one gets 60; an empty list gives no entries.
        assertThat(hostAgentService.getHostServiceTypeExporter("/metrics/obproxy,/metrics/other", "::1", 8088))
                .containsOnly(Map.entry("http://[::1]:8088/metrics/obproxy", 15),
                        Map.entry("http://[::1]:8088/metrics/other", 60));
        assertThat(hostAgentService.getHostServiceTypeExporter("", "::1", 8088)).isEmpty();
    }

    @Test
    void activatesAndInactivatesObModule() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        addService(hostId, HostServiceType.OB_CLUSTER, "cluster");
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("cluster");
        // The persisted copy is kept so the server row links to a cluster that already has an id.
        cluster = persist(cluster);
        ObServerEntity server = new ObServerEntity();
        server.setHostId(hostId);
        server.setCluster(cluster);
        persist(server);

        // Activating OB_DEPLOYED pushes ten items, the plan monitor key twice among them, and adds
        // a process aliased ocp_exporter.
        hostAgentService.activeAgentModule(hostId, HostAgentProcessStartMode.OB_DEPLOYED);
        List<ConfigItem> pushed = hosts.pushedConfigs(hostId);
        assertThat(pushed).hasSize(10).contains(new ConfigItem("monagent.pipeline.ob.status", "active"),
                new ConfigItem("ob.logtailer.enabled", "true"));
        assertThat(pushed.stream().filter(i -> i.getKey().equals("monagent.pipeline.plan.monitor.status"))).hasSize(2);
        assertThat(aliases(hostId)).containsExactly("ocp_exporter");

        // Inactivating pushes inactive for the ob pipeline and removes the exporter process.
        hostAgentService.inactiveAgentModule(hostId, HostAgentProcessStartMode.OB_DEPLOYED);
        assertThat(hosts.pushedConfigs(hostId)).contains(new ConfigItem("monagent.pipeline.ob.status", "inactive"));
        assertThat(aliases(hostId)).isEmpty();
    }

    @Test
    void sharedExporterStaysWhileAnotherServiceNeedsIt() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        addService(hostId, HostServiceType.OB_CLUSTER, "cluster");
        addService(hostId, HostServiceType.OB_PROXY, "proxy");
        // With both an OB and a proxy service on the host, the shared exporter must not be
        // stopped.
        assertThat(hostAgentService.shouldStopExporter(hostId)).isFalse();

        hostAgentService.activeAgentModule(hostId, HostAgentProcessStartMode.OB_PROXY_DEPLOYED);
        // Proxy activation pushes only its own pipeline key; after inactivation the ocp_exporter
        // process is still there, matching shouldStopExporter returning false.
        assertThat(hosts.pushedConfigs(hostId)).containsExactly(new ConfigItem("monagent.pipeline.obproxy.status", "active"));
        hostAgentService.inactiveAgentModule(hostId, HostAgentProcessStartMode.OB_PROXY_DEPLOYED);
        assertThat(aliases(hostId)).containsExactly("ocp_exporter");

        // ALWAYS maps to no module, and the failure is java.lang.IllegalArgumentException, unlike
        // the project's exception used elsewhere in this class.
        assertThatThrownBy(() -> hostAgentService.activeAgentModule(hostId, HostAgentProcessStartMode.ALWAYS))
                .isInstanceOf(IllegalArgumentException.class);
        // The two deployed start modes map to the service names ob_monitor and ocp_agent.
        assertThat(hostAgentService.startModeToService(HostAgentProcessStartMode.OB_DEPLOYED)).isEqualTo("ob_monitor");
        assertThat(hostAgentService.startModeToService(HostAgentProcessStartMode.OB_PROXY_DEPLOYED))
                .isEqualTo("ocp_agent");
    }

    @Test
    void collectModulesSetEachKey() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        // Each key becomes one pushed item in call order, valued active or inactive by the method
        // called.
        hostAgentService.activeCollectModule(hostId, List.of("a.status", "b.status"));
        hostAgentService.inactiveCollectModule(hostId, List.of("a.status"));
        assertThat(hosts.pushedConfigs(hostId)).containsExactly(new ConfigItem("a.status", "active"),
                new ConfigItem("b.status", "active"), new ConfigItem("a.status", "inactive"));
    }

    @Test
    void agentAliveWhileHostAnswers() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        // Liveness follows the simulated host's reachability; bringUp restores it, and id 0 is
        // rejected with the project's exception rather than answered false.
        assertThat(hostAgentService.checkAgentAlive(hostId)).isTrue();
        hosts.takeDown(hostId);
        assertThat(hostAgentService.checkAgentAlive(hostId)).isFalse();
        hosts.bringUp(hostId);
        assertThatThrownBy(() -> hostAgentService.checkAgentAlive(0L))
                .isInstanceOf(com.veldevel.ocp.core.exception.IllegalArgumentException.class);
    }

    @Test
    void restartsAgentOverSsh() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        // A monitor process with pid 100 is seeded so the restart shows up as its replacement.
        hosts.addProcess(hostId, ProcessInfo.builder().name("ocp_monagent").pid(100).build());

        hostAgentService.restartHostAgentUseSsh(hostId);

        // After the restart no ocp_monagent process still has pid 100.
        assertThat(hosts.createAgentExecutor(hostId).getProcessInfoByName(GetProcessInfoRequest.builder()
                .processName("ocp_monagent").build()).getProcessInfoList()).extracting(ProcessInfo::getPid)
                .doesNotContain(100);
        // A host without an agent fails the restart with NotFoundException.
        long noAgent = newHost(HostStatus.AVAILABLE, "x86_64").getId();
        assertThatThrownBy(() -> hostAgentService.restartHostAgentUseSsh(noAgent)).isInstanceOf(NotFoundException.class);
    }

    /**
     * Maps each exporter URL to its scrape interval for one status; toMap throws on a repeated
     * URL, which is how duplicate registration would surface.
     */
    private Map<String, Integer> exporters(long hostId, ExporterStatus status) {
        return exporterRepository.findByHostId(hostId).stream().filter(e -> e.getStatus() == status)
                .collect(Collectors.toMap(OcpExporterAddr::getInstance, OcpExporterAddr::getScrapeInterval));
    }

    /**
     * Process aliases of the host's agent, used to see whether the exporter process exists.
     */
    private List<String> aliases(long hostId) {
        return hostAgentService.getHostAgentByHostId(hostId).getProcesses().stream()
                .map(p -> p.getAlias()).collect(Collectors.toList());
    }
}
