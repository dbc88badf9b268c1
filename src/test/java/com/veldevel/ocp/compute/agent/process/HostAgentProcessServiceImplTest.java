/*
 * Exercises the agent process service against simulated hosts and the metadata repositories,
 * checking that host state and stored records agree after each call. Most tests create a fresh
 * agent host, then drive the service by process meta id or by start mode, and check both the host
 * (through hosts) and the records (through the service and hostProcessRepository). The deploy
 * tests pass false to start the process and true to read its state back from the host. The helpers
 * at the end find the monagent meta, fetch the host's only process, and store config overrides.
 */
package com.veldevel.ocp.compute.agent.process;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.AgentTestSupport;
import com.veldevel.ocp.compute.agent.model.HostAgentProcess;
import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;
import com.veldevel.ocp.core.constant.compute.HostAgentProcessStatus;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostProcessType;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeRepository;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessMetaEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessMetaRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessMetaEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostProcessRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.executor.model.process.ProcessInfo;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

class HostAgentProcessServiceImplTest extends AgentTestSupport {
    /**
     * Used as the service name on the simulated host and as the alias of the stored process, so
     * assertions on either side use the same value.
     */
    private static final String MONAGENT = "ocp_monagent";

    @Autowired
    private HostAgentProcessServiceImpl processService;
    @Autowired
    private HostAgentProcessMetaRepository metaRepository;
    @Autowired
    private HostProcessRepository hostProcessRepository;
    @Autowired
    private HostAgentConfigPropertiesChangeRepository changeRepository;
    @Autowired
    private ProcessOperatorFactoryImpl processOperatorFactory;

    @Test
    void deployStartsOnHostAndRefreshStoresRunningInfo() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        // The ports are set before deploying, so the started process reports them and the refresh
        // can store them.
        hosts.setServicePorts(hostId, MONAGENT, List.of(62889, 62890));

        processService.deployAgentProcess(hostId, monagentMetaId(), false);
        assertThat(hosts.isRunning(hostId, MONAGENT)).isTrue();
        // The second deploy for the same meta still leaves exactly one record, which single
        // checks.
        processService.deployAgentProcess(hostId, monagentMetaId(), true);

        HostAgentProcess process = single(hostId);
        assertThat(process.getStatus()).isEqualTo(HostAgentProcessStatus.STARTED);
        assertThat(process.getPid()).isPositive();
        assertThat(process.getUser()).isEqualTo("admin");
        assertThat(process.getStartCommand()).isEqualTo("/home/admin/ocp_agent/bin/ocp_monagent");
        // The two host ports are joined with a semicolon: [62889, 62890] becomes "62889;62890".
        assertThat(process.getPorts()).isEqualTo("62889;62890");
        assertThat(process.getLogFilePattern()).isEqualTo("/home/admin/ocp_agent/log/monagent.log");
    }

    @Test
    void refreshCountsOnlyExactlyOneMatchAsRunning() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        // The process is put on the host before deploying, so the deploy finds it already running
        // and reads this elapsed time back.
        hosts.addProcess(hostId, ProcessInfo.builder().name(MONAGENT).username("admin").elapsedTimeMillis(90500L)
                .ports(List.of(1, 2)).build());
        processService.deployAgentProcess(hostId, monagentMetaId(), true);
        // Elapsed time is stored in whole seconds, cut down rather than rounded: 90500 ms becomes
        // 90.
        assertThat(single(hostId).getElapsedTime()).isEqualTo(90L);

        // addProcess does not check for an existing entry, so the host now has two processes with
        // this name.
        hosts.addProcess(hostId, ProcessInfo.builder().name(MONAGENT).build());
        processService.deployAgentProcess(hostId, monagentMetaId(), true);
        HostAgentProcess stopped = single(hostId);
        // With two matches the process is not counted as running: the status is STOPPED, the pid
        // is reset to zero, the ports are cleared and the last active time is still set.
        assertThat(stopped.getStatus()).isEqualTo(HostAgentProcessStatus.STOPPED);
        assertThat(stopped.getPid()).isZero();
        assertThat(stopped.getPorts()).isNull();
        assertThat(stopped.getLastActiveTime()).isNotNull();

        long idle = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        // A host with no matching process at all also ends up STOPPED.
        processService.deployAgentProcess(idle, monagentMetaId(), true);
        assertThat(single(idle).getStatus()).isEqualTo(HostAgentProcessStatus.STOPPED);
    }

    @Test
    void undeployStopsAndDeletesTheProcess() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        processService.deployAgentProcess(hostId, monagentMetaId(), false);

        processService.undeployAgentProcess(hostId, monagentMetaId(), false);

        assertThat(hosts.isRunning(hostId, MONAGENT)).isFalse();
        assertThat(processService.findAllByHostId(hostId)).isEmpty();
        assertThat(hostProcessRepository.findByHostId(hostId)).isEmpty();
        // A second undeploy of the same meta finds no record and throws, unlike
        // deleteAgentProcess, which the next test calls twice without error.
        assertThatThrownBy(() -> processService.undeployAgentProcess(hostId, monagentMetaId(), false))
                .isInstanceOf(NotFoundException.class);
    }

    @Test
    void createsAndDeletesByMetaAndStartMode() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        processService.createAgentProcess(hostId, monagentMetaId());
        // Creating by start mode makes one record for each meta of that mode; OB_PROXY_DEPLOYED
        // gives only the exporter.
        assertThat(processService.createAgentProcess(hostId, HostAgentProcessStartMode.OB_PROXY_DEPLOYED))
                .extracting(p -> p.getAgentProcessMeta().getProcessMeta().getAlias()).containsExactly("ocp_exporter");
        // A start mode with no meta creates nothing and gives an empty list rather than an error.
        assertThat(processService.createAgentProcess(hostId, HostAgentProcessStartMode.LOG_SERVICE_DEPLOYED)).isEmpty();

        // Deleting by OB_DEPLOYED also removes the exporter created for OB_PROXY_DEPLOYED, so the
        // test expects that meta to match both modes.
        processService.deleteAgentProcess(hostId, HostAgentProcessStartMode.OB_DEPLOYED);
        assertThat(processService.findAllByHostId(hostId)).extracting(HostAgentProcess::getAlias).containsExactly(MONAGENT);
        processService.deleteAgentProcess(hostId, monagentMetaId());
        // The repeat delete of an already removed meta is expected to be a no-op.
        processService.deleteAgentProcess(hostId, monagentMetaId());
        assertThat(processService.findAllByHostId(hostId)).isEmpty();

        processService.createAgentProcess(hostId, HostAgentProcessStartMode.ALWAYS);
        processService.createAgentProcess(hostId, HostAgentProcessStartMode.OB_DEPLOYED);
        // Deleting everything for the host must also remove the host process rows, not only the
        // agent process records.
        processService.deleteAllAgentProcessByHostId(hostId);
        assertThat(hostProcessRepository.findByHostId(hostId)).isEmpty();
    }

    @Test
    void monagentSpecsComeFromHostThenClusterThenDefaults() {
        long plain = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        processService.createAgentProcess(plain, HostAgentProcessStartMode.ALWAYS);
        processService.createAgentProcess(plain, HostAgentProcessStartMode.OB_DEPLOYED);
        List<HostAgentProcess> page = processService.findAllByHostId(plain, PageRequest.of(0, 10)).getContent();
        // The page order is checked with containsExactly: the ALWAYS (monagent) process comes
        // first with default specs, and the OB_DEPLOYED process has none.
        assertThat(page).extracting(HostAgentProcess::getCpuSpec).containsExactly("1C", null);
        assertThat(page).extracting(HostAgentProcess::getMemSpec).containsExactly("2GiB", null);

        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        addService(hostId, HostServiceType.OB_CLUSTER, "cluster");
        ObClusterEntity cluster = persist(new ObClusterEntity());
        ObServerEntity server = new ObServerEntity();
        server.setHostId(hostId);
        server.setCluster(cluster);
        // The server ties the host to the cluster, which is how the cluster-level overrides reach
        // this host.
        persist(server);
        // The cluster override is stored under the cluster id, and its bare value "2" is shown
        // with a C suffix as "2C".
        saveChange(cluster.getId(), ServiceType.OBCLUSTER, "monagent.limit.cpu.quota", "2");
        saveChange(cluster.getId(), ServiceType.OBCLUSTER, "monagent.limit.memory.quota", "4GiB");
        // Memory is set at both levels; the host value "8GiB" wins over the cluster value "4GiB",
        // while CPU, set only on the cluster, falls back to it.
        saveChange(hostId, ServiceType.HOST, "monagent.limit.memory.quota", "8GiB");
        processService.createAgentProcess(hostId, HostAgentProcessStartMode.ALWAYS);

        HostAgentProcess process = processService.findAllByHostId(hostId, PageRequest.of(0, 10)).getContent().get(0);
        assertThat(process.getCpuSpec()).isEqualTo("2C");
        assertThat(process.getMemSpec()).isEqualTo("8GiB");
    }

    @Test
    void lookupsRefuseOtherHostsAndBadIds() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        long other = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        long processId = processService.createAgentProcess(hostId, monagentMetaId()).getId();
        long hostProcessId = hostProcessRepository.findByHostId(hostId).get(0).getId();

        assertThat(processService.getHostAgentProcessByHostIdAndAgentProcessId(hostId, processId).getAlias())
                .isEqualTo(MONAGENT);
        // A process id that belongs to another host is refused with UnexpectedException rather
        // than being returned.
        assertThatThrownBy(() -> processService.getHostAgentProcessByHostIdAndAgentProcessId(other, processId))
                .isInstanceOf(UnexpectedException.class);
        assertThat(processService.findByHostProcessId(hostProcessId).getId()).isEqualTo(processId);
        // The fully qualified name is needed because java.lang.IllegalArgumentException is
        // imported implicitly and would otherwise be used. Zero is expected to be rejected as an
        // id.
        assertThatThrownBy(() -> processService.findByHostProcessId(0))
                .isInstanceOf(com.veldevel.ocp.core.exception.IllegalArgumentException.class);
    }

    @Test
    void stopsRestartsAndStartsAllOnTheHost() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        processService.deployAgentProcess(hostId, monagentMetaId(), false);
        long processId = single(hostId).getId();

        processService.stopAgentProcess(hostId, processId);
        assertThat(hosts.isRunning(hostId, MONAGENT)).isFalse();
        processService.restartAgentProcess(hostId, processId);
        assertThat(hosts.isRunning(hostId, MONAGENT)).isTrue();
        processService.stopAllAgentProcesses(hostId);
        assertThat(hosts.isRunning(hostId, MONAGENT)).isFalse();
        processService.startAllAgentProcesses(hostId);
        assertThat(hosts.isRunning(hostId, MONAGENT)).isTrue();

        // A refresh first, so the record holds the running state and user before the stop
        // callback.
        processService.deployAgentProcess(hostId, monagentMetaId(), true);
        // The callback marks the record STOPPED and clears the user, even though monagent is still
        // running on the host after startAllAgentProcesses.
        processService.onAgentProcessStopped(processId);
        assertThat(single(hostId).getStatus()).isEqualTo(HostAgentProcessStatus.STOPPED);
        assertThat(single(hostId).getUser()).isNull();
    }

    @Test
    void processThatIsNotOperableIsRefused() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        HostProcessMetaEntity processMeta = new HostProcessMetaEntity();
        processMeta.setAlias("ocp_fixed");
        processMeta.setType(HostProcessType.OCP_AGENT);
        processMeta.setLogFilePattern("${logHome}/fixed.log");
        HostAgentProcessMetaEntity meta = new HostAgentProcessMetaEntity();
        meta.setProcessMeta(persist(processMeta));
        meta.setOperable(false);
        // "NONE" does not match the "ALWAYS" lookup in monagentMetaId, so that helper still
        // returns the monagent meta.
        meta.setStartMode("NONE");
        long metaId = persist(meta).getId();
        long processId = processService.createAgentProcess(hostId, metaId).getId();

        // Operations on a meta marked not operable are refused with a message naming the cause.
        assertThatThrownBy(() -> processService.stopAgentProcess(hostId, processId))
                .isInstanceOf(UnexpectedException.class).hasMessageContaining("not operable");
        assertThatThrownBy(() -> processService.undeployAgentProcess(hostId, metaId, true))
                .isInstanceOf(UnexpectedException.class);
        // The failed undeploy leaves the record in place.
        assertThat(processService.findAllByHostId(hostId)).hasSize(1);
    }

    @Test
    void operatorFactoryHandlesOnlyAgentProcesses() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        processService.createAgentProcess(hostId, monagentMetaId());
        HostProcessEntity hostProcess = hostProcessRepository.findByHostId(hostId).get(0);
        assertThat(processOperatorFactory.create(hostProcess)).isInstanceOf(OcpAgentProcessOperator.class);

        HostProcessMetaEntity serverMeta = new HostProcessMetaEntity();
        serverMeta.setType(HostProcessType.OB_SERVER);
        // The meta type is changed only on the loaded entity, not saved, so the factory's choice
        // depends on the type it is given.
        hostProcess.setMeta(serverMeta);
        assertThatThrownBy(() -> processOperatorFactory.create(hostProcess))
                .isInstanceOf(com.veldevel.ocp.core.exception.IllegalArgumentException.class);
    }

    private long monagentMetaId() {
        // Takes the first meta whose start mode is "ALWAYS", assuming the seeded data lists
        // monagent first among them.
        return metaRepository.findByStartModeLike("ALWAYS").get(0).getId();
    }

    private HostAgentProcess single(long hostId) {
        List<HostAgentProcess> processes = processService.findAllByHostId(hostId);
        // Fails the test unless the host has exactly one process, so callers can rely on get(0).
        assertThat(processes).hasSize(1);
        return processes.get(0);
    }

    /**
     * Stores an override as a config change with only a current value; serviceId is the host id
     * for HOST and the cluster id for OBCLUSTER.
     */
    private void saveChange(long serviceId, ServiceType type, String name, String value) {
        HostAgentConfigPropertiesChangeEntity change = new HostAgentConfigPropertiesChangeEntity();
        change.setServiceId(serviceId);
        change.setServiceType(type);
        change.setName(name);
        change.setCurrentValue(value);
        changeRepository.save(change);
    }
}
