/*
 * Exercises the host agent task flows against the services from the shared test support. Each test
 * builds hosts whose agents have a given status or version, then calls a stop, restart, install,
 * reinstall or batch operation. It checks the submitted TaskInstance's node sequence, context
 * values and tags. Refusal cases record the task count before the call and check it is unchanged
 * afterwards, so a rejected request must fail before anything is submitted. The reinstall tests
 * share two expected node strings and a helper that stores package metadata named
 * name-version-build.el7.arch.rpm.
 */
package com.veldevel.ocp.compute.agent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.AgentTestSupport;
import com.veldevel.ocp.compute.agent.param.BatchActiveAgentsRequest;
import com.veldevel.ocp.compute.agent.param.BatchInactiveAgentsRequest;
import com.veldevel.ocp.compute.agent.param.BatchReinstallAgentsRequest;
import com.veldevel.ocp.compute.agent.param.BatchRestartAgentsRequest;
import com.veldevel.ocp.compute.agent.param.BatchStopAgentsRequest;
import com.veldevel.ocp.compute.agent.param.CreateHostAgentRequest;
import com.veldevel.ocp.compute.agent.param.InstallOcpAgentRequest;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;

class HostAgentTaskFlowTest extends AgentTestSupport {
    /**
     * Full expected node list, brackets included, for an agent that reinstalls itself. It is also
     * the expected result for the automatic and system reinstall paths.
     */
    private static final String SELF_REINSTALL = "[PrepareReinstallOcpAgentTask, RefreshAgentIPTask, "
            + "InactiveAgentModuleTask, ReinstallOcpAgentTask, ActiveAgentModuleTask, RecordOcpAgentInfoTask, "
            + "UpdateHardwareConfigTask, RefreshAgentConfigTask, SetAgentAuthTypeDigestTask, FinishReinstallOcpAgentTask]";
    /**
     * Lacks the opening bracket and the first node, so it can be appended after either
     * PrepareReinstallOcpAgentTask or PrepareUseSshReinstallOcpAgentTask.
     */
    private static final String SSH_INSTALL = "UninstallOcpAgentTask, UpdateUninstallAgentInfoTask, "
            + "CreateAgentCredentialTask, InstallOcpAgentTask, UpdateInstallAgentInfoTask, UpdateHardwareConfigTask, "
            + "RefreshAgentConfigTask, SetAgentAuthTypeDigestTask, FinishReinstallOcpAgentTask]";

    /**
     * Injected as the implementation class because the auto-reinstall methods are called on it
     * directly rather than through hostAgentService.
     */
    @Autowired
    private HostAgentOperationServiceImpl hostAgentOperationService;
    /**
     * Stores package metadata so a reinstall file name can resolve to a package id. It also
     * renames a package in the system-reinstall test.
     */
    @Autowired
    private SoftwarePackageRepository softwarePackageRepository;

    @Test
    void stopIsSubmittedOnlyForAvailableAgent() {
        long available = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        long offline = newAgentHost("4.3.6", HostAgentStatus.OFFLINE);

        TaskInstance task = hostAgentService.stopHostAgentByHostId(available);
        assertThat(task.getNodes()).hasToString(
                "[PrepareStopOcpAgentTask, StopAllOcpAgentProcessesTask, FinishOcpAgentOperationTask]");
        assertThat(task.getContext().get("host_id")).isEqualTo(String.valueOf(available));

        // Snapshot of the submitted task count. The OFFLINE stop must throw UnexpectedException
        // and leave the count unchanged.
        int submitted = taskInstanceManager.listAll().size();
        assertThatThrownBy(() -> hostAgentService.stopHostAgentByHostId(offline))
                .isInstanceOf(UnexpectedException.class);
        assertThat(taskInstanceManager.listAll()).hasSize(submitted);
    }

    @Test
    void restartFlowInactivatesModulesAroundTheRestart() {
        // Restart accepts an OFFLINE agent, which stop refuses in the test above.
        long hostId = newAgentHost("4.3.6", HostAgentStatus.OFFLINE);
        TaskInstance task = hostAgentService.restartHostAgentByHostId(hostId);
        assertThat(task.getName()).isEqualTo("Restart OCP agent");
        assertThat(task.getNodes()).hasToString("[PrepareRestartOcpAgentTask, RefreshAgentIPTask, "
                + "InactiveAgentModuleTask, RestartOcpAgentTask, ActiveAgentModuleTask, FinishOcpAgentOperationTask]");
        assertThat(task.getContext().get("host_id")).isEqualTo(String.valueOf(hostId));
    }

    @Test
    void installKeepsHostNameAndOsReadOverSsh() {
        HostEntity host = newHost(HostStatus.AVAILABLE, "x86_64");
        InstallOcpAgentRequest request = new InstallOcpAgentRequest();
        request.setRootPassword("root-secret");
        request.setAdminPassword("admin-secret");

        // The host has no agent yet, and the request sets only the two passwords.
        TaskInstance task = hostAgentService.installHostAgent(host.getId(), request);

        // The host row is reloaded because installation stores the name and operating system that
        // the support's hosts object reports for the host.
        HostEntity stored = hostRepository.findById(host.getId()).get();
        assertThat(stored.getName()).isEqualTo(hosts.getHostName(null, null, null, null));
        assertThat(stored.getOperatingSystem()).isEqualTo(hosts.getOperatingSystem(null, null, null, null));
        assertThat(task.getNodes()).hasToString("[InstallOcpAgentTask, UpdateInstallAgentInfoTask]");
        assertThat(task.getContext().get("host_ip")).isEqualTo(host.getInnerIpAddress());
        // No SSH port is set on the request, so the context carries "22". The root password is
        // stored under "password".
        assertThat(task.getContext().get("ssh_port")).isEqualTo("22");
        assertThat(task.getContext().get("password")).isEqualTo("root-secret");
    }

    @Test
    void reinstallChoosesFlowByAgentVersion() {
        // This builds ocp-agent-4.3.9-20240301.el7.x86_64.rpm, so the context install version is
        // version and build joined by a dash: "4.3.9-20240301".
        SoftwarePackageMeta known = newPackage("ocp-agent", "4.3.9", "20240301", "x86_64");
        long current = newAgentHost("3.2.0", HostAgentStatus.AVAILABLE);
        long old = newAgentHost("3.1.9", HostAgentStatus.AVAILABLE);
        long noAgent = newHost(HostStatus.AVAILABLE, "x86_64").getId();

        // The 3.2.0 agent gets the self-reinstall flow while the 3.1.9 agent below gets the SSH
        // uninstall-and-install flow. The version cut-off therefore lies above 3.1.9 and at or
        // below 3.2.0. The third argument becomes use_host_key.
        TaskInstance self = hostAgentService.reinstallHostAgentByHostId(current, known.getFileName(), true, false);
        assertThat(self.getNodes()).hasToString(SELF_REINSTALL);
        assertThat(self.getContext().get("software_package_id")).isEqualTo(String.valueOf(known.getId()));
        assertThat(self.getContext().get("ocp_agent_install_version")).isEqualTo("4.3.9-20240301");
        assertThat(self.getContext().get("ocp_agent_origin_version")).isEqualTo("3.2.0");
        assertThat(self.getContext().get("use_host_key")).isEqualTo("true");
        assertThat(self.getContext().get("password")).isEqualTo("changeme");

        // No stored package has this file name, so software_package_id stays null while the flow
        // still proceeds.
        TaskInstance uninstall = hostAgentService.reinstallHostAgentByHostId(old,
                "ocp-agent-4.3.6-20240101.el7.x86_64.rpm", false, false);
        assertThat(uninstall.getNodes()).hasToString("[PrepareReinstallOcpAgentTask, " + SSH_INSTALL);
        assertThat(uninstall.getContext().get("software_package_id")).isNull();

        // A host with no agent also takes the SSH path, and its context has no origin version.
        TaskInstance fresh = hostAgentService.reinstallHostAgentByHostId(noAgent,
                "ocp-agent-4.3.6-20240101.x86_64.tar.gz", false, false);
        assertThat(fresh.getNodes()).hasToString("[PrepareReinstallOcpAgentTask, " + SSH_INSTALL);
        assertThat(fresh.getContext().get("ocp_agent_origin_version")).isNull();
    }

    @Test
    void reinstallRefusesUnreadableNameAndOldAgentTar() {
        long old = newAgentHost("4.3.5", HostAgentStatus.AVAILABLE);
        int submitted = taskInstanceManager.listAll().size();

        // "agent.rpm" lacks the name-version-build shape and surfaces as a NullPointerException. A
        // tar.gz for a 4.3.5 agent is refused with the project's own IllegalArgumentException, yet
        // the fresh host above accepted one.
        assertThatThrownBy(() -> hostAgentService.reinstallHostAgentByHostId(old, "agent.rpm", false, false))
                .isInstanceOf(NullPointerException.class);
        assertThatThrownBy(() -> hostAgentService.reinstallHostAgentByHostId(old,
                "ocp-agent-4.3.6-20240101.x86_64.tar.gz", false, false))
                .isInstanceOf(com.veldevel.ocp.core.exception.IllegalArgumentException.class);
        assertThat(taskInstanceManager.listAll()).hasSize(submitted);
    }

    @Test
    void batchStopAndRestartSubmitOneTaggedTask() {
        long first = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        long second = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        BatchStopAgentsRequest stop = new BatchStopAgentsRequest();
        stop.setHostIds(List.of(first, second));

        // A batch is one task. Each real node carries [host_ids], with a WaitNode between
        // consecutive nodes. host_ids and the HOST tags follow request order.
        TaskInstance task = hostAgentService.batchStopHostAgent(stop);
        assertThat(task.getNodes()).hasToString("[PrepareStopOcpAgentTask[host_ids], WaitNode, "
                + "StopAllOcpAgentProcessesTask[host_ids], WaitNode, FinishOcpAgentOperationTask[host_ids]]");
        assertThat(task.getContext().getList("host_ids")).containsExactly(String.valueOf(first), String.valueOf(second));
        assertThat(task.getTags()).containsExactly(hostTag(first), hostTag(second));

        BatchRestartAgentsRequest restart = new BatchRestartAgentsRequest();
        restart.setHostIds(List.of(first, second));
        // The restart batch has the same shape: six real nodes separated by five WaitNodes.
        assertThat(hostAgentService.batchRestartHostAgent(restart).getNodes()).hasToString(
                "[PrepareRestartOcpAgentTask[host_ids], WaitNode, RefreshAgentIPTask[host_ids], WaitNode, "
                + "InactiveAgentModuleTask[host_ids], WaitNode, RestartOcpAgentTask[host_ids], WaitNode, "
                + "ActiveAgentModuleTask[host_ids], WaitNode, FinishOcpAgentOperationTask[host_ids]]");
    }

    @Test
    void oneBadHostRefusesTheWholeBatch() {
        long available = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        long offline = newAgentHost("4.3.6", HostAgentStatus.OFFLINE);
        long stopped = newAgentHost("4.3.6", HostAgentStatus.STOPPED);
        int submitted = taskInstanceManager.listAll().size();

        BatchStopAgentsRequest stop = new BatchStopAgentsRequest();
        stop.setHostIds(List.of(available, offline, stopped));
        // Stop accepts only AVAILABLE agents. The error lists the OFFLINE and STOPPED IPs joined
        // by ", " in request order.
        assertThatThrownBy(() -> hostAgentService.batchStopHostAgent(stop)).isInstanceOf(UnexpectedException.class)
                .hasMessageContaining(ip(offline) + ", " + ip(stopped));
        BatchRestartAgentsRequest restart = new BatchRestartAgentsRequest();
        restart.setHostIds(List.of(available, offline, stopped));
        // Restart accepts OFFLINE but refuses STOPPED, so only the STOPPED IP ends the message.
        assertThatThrownBy(() -> hostAgentService.batchRestartHostAgent(restart))
                .isInstanceOf(UnexpectedException.class).hasMessageEndingWith(ip(stopped));
        BatchInactiveAgentsRequest inactive = new BatchInactiveAgentsRequest();
        // -5 matches no host, and the NotFoundException names the missing ids in brackets.
        inactive.setHostIds(List.of(available, -5L));
        assertThatThrownBy(() -> hostAgentService.batchInactiveHostAgent(inactive))
                .isInstanceOf(NotFoundException.class).hasMessageContaining("[-5]");
        // None of the three refusals submitted a task.
        assertThat(taskInstanceManager.listAll()).hasSize(submitted);
    }

    @Test
    void batchReinstallSubmitsOneTaskPerHostOfOneArchitecture() {
        long first = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        long second = newAgentHost("4.3.6", HostAgentStatus.OFFLINE);
        BatchReinstallAgentsRequest request = new BatchReinstallAgentsRequest();
        request.setHostIds(List.of(first, second));
        request.setFileName("ocp-agent-4.3.7-20240101.el7.x86_64.rpm");

        // Batch reinstall returns a page with one task per host, in request order, each with its
        // own host_id. The OFFLINE agent is accepted here.
        Page<TaskInstance> tasks = hostAgentService.batchReinstallHostAgent(request);
        assertThat(tasks.getContent()).extracting(t -> t.getContext().get("host_id"))
                .containsExactly(String.valueOf(first), String.valueOf(second));

        // Switching the second host to aarch64 mixes architectures against the x86_64 package, and
        // the whole batch is refused.
        HostEntity arm = hostRepository.findById(second).get();
        arm.setArchitecture("aarch64");
        hostRepository.save(arm);
        assertThatThrownBy(() -> hostAgentService.batchReinstallHostAgent(request))
                .isInstanceOf(com.veldevel.ocp.core.exception.IllegalArgumentException.class);
    }

    @Test
    void batchActiveAndInactiveAreSingleSteps() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        BatchActiveAgentsRequest active = new BatchActiveAgentsRequest();
        active.setHostIds(List.of(hostId));
        BatchInactiveAgentsRequest inactive = new BatchInactiveAgentsRequest();
        inactive.setHostIds(List.of(hostId));

        // Activate and inactivate are each one node over all host ids, with no WaitNode.
        assertThat(hostAgentService.batchActiveHostAgent(active).getNodes())
                .hasToString("[ActiveAllAgentModuleTask[host_ids]]");
        TaskInstance task = hostAgentService.batchInactiveHostAgent(inactive);
        assertThat(task.getNodes()).hasToString("[InactiveAllAgentModuleTask[host_ids]]");
        assertThat(task.getTags()).containsExactly(hostTag(hostId));
    }

    @Test
    void autoReinstallTakesAgentPackageOrNewest() {
        // Three ppc64 packages: the installed 4.3.6, 4.3.10 with build 20250101, and 4.3.9 with
        // the later build 20260101.
        SoftwarePackageMeta installed = newPackage("ocp-agent", "4.3.6", "20230101", "ppc64");
        SoftwarePackageMeta newest = newPackage("ocp-agent", "4.3.10", "20250101", "ppc64");
        newPackage("ocp-agent", "4.3.9", "20260101", "ppc64");
        long hostId = newAgentHostOfPackage(installed, "ppc64");

        // Without upgrade, the reinstall reuses the package the agent was registered with.
        assertThat(hostAgentOperationService.autoReinstallHostAgentByHostId(hostId, false).getContext()
                .get("rpm_name")).isEqualTo(installed.getFileName());
        // With upgrade, 4.3.10 wins over 4.3.9 despite 4.3.9's later build. The newest is
        // therefore chosen by version compared number by number, not by build or string order.
        TaskInstance latest = hostAgentOperationService.autoReinstallHostAgentByHostId(hostId, true);
        assertThat(latest.getContext().get("rpm_name")).isEqualTo(newest.getFileName());
        assertThat(latest.getContext().get("is_upgrade_host_agent")).isEqualTo("true");
        assertThat(latest.getNodes()).hasToString(SELF_REINSTALL);
    }

    @Test
    void systemReinstallTakesSshFlowWhenDebianPackageNameChanges() {
        SoftwarePackageMeta installed = newPackage("ocp-agent", "4.3.6", "20230101", "s390x");
        long hostId = newAgentHostOfPackage(installed, "s390x");
        SoftwarePackageMeta renamed = newPackage("ocp-agent-ce", "4.3.7", "20250101", "s390x");

        // The system reinstall targets the newer package even though its name changed to
        // ocp-agent-ce.
        TaskInstance task = hostAgentOperationService.autoReinstallHostAgentWithSystem(hostId);
        // The expected flow depends on the host's OS family. On debian, a package name change
        // forces the SSH path starting with PrepareUseSshReinstallOcpAgentTask; elsewhere the
        // agent reinstalls itself.
        boolean debian = "debian".equals(hosts.createAgentExecutor(hostId).getRemoteHostInfo().getOsPlatformFamily());
        assertThat(task.getNodes()).hasToString(debian ? "[PrepareUseSshReinstallOcpAgentTask, " + SSH_INSTALL
                : SELF_REINSTALL);
        assertThat(task.getContext().get("software_package_id")).isEqualTo(String.valueOf(renamed.getId()));
        assertThat(task.getType().name()).isEqualTo("MANUAL");

        // Once the name matches the installed package again, every OS family gets the
        // self-reinstall flow.
        renamed.setName("ocp-agent");
        softwarePackageRepository.save(renamed);
        assertThat(hostAgentOperationService.autoReinstallHostAgentWithSystem(hostId).getNodes())
                .hasToString(SELF_REINSTALL);
    }

    /**
     * Stores metadata whose file name is derived from the parts. For example, ("ocp-agent",
     * "4.3.9", "20240301", "x86_64") gives ocp-agent-4.3.9-20240301.el7.x86_64.rpm. The saved
     * copy, with its id, is returned.
     */
    private SoftwarePackageMeta newPackage(String name, String version, String build, String architecture) {
        SoftwarePackageMeta meta = new SoftwarePackageMeta();
        meta.setName(name);
        meta.setVersion(version);
        meta.setBuildNumber(build);
        meta.setArchitecture(architecture);
        meta.setFileName(name + "-" + version + "-" + build + ".el7." + architecture + ".rpm");
        return softwarePackageRepository.save(meta);
    }

    /**
     * Registers an AVAILABLE agent linked to the package id and version, so the auto-reinstall
     * methods can find the package the host is running.
     */
    private long newAgentHostOfPackage(SoftwarePackageMeta meta, String architecture) {
        long hostId = newHost(HostStatus.AVAILABLE, architecture).getId();
        CreateHostAgentRequest request = new CreateHostAgentRequest();
        request.setVersion(meta.getVersion());
        request.setSoftwarePackageId(meta.getId());
        request.setInitialStatus(HostAgentStatus.AVAILABLE);
        hostAgentService.saveHostAgent(hostId, request);
        return hostId;
    }

    /**
     * Builds the HOST tag that batch tasks carry, one per host id.
     */
    private static TaskTag hostTag(long hostId) {
        return TaskTag.builder().objectType(TaskObjectType.HOST).objectId(hostId).build();
    }
}
