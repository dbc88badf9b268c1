/*
 * Starts agent reinstalls on a host as task instances. autoReinstallHostAgentByHostId picks a
 * package and hands the reinstall to hostAgentService. autoReinstallHostAgentWithSystem takes the
 * package from the system-upgrade path and runs status and version pre-checks. It then probes the
 * remote host to decide between the agent reinstalling itself and an SSH uninstall/install. It
 * builds a string-valued task context and submits a manual task built from the chosen step chain.
 * The two private builders share no state; every call makes a new context and template.
 */
package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.compute.agent.model.HostAgent;
import com.veldevel.ocp.compute.host.HostCheckManager;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.service.task.business.host.CreateAgentCredentialTask;
import com.veldevel.ocp.service.task.business.host.FinishReinstallOcpAgentTask;
import com.veldevel.ocp.service.task.business.host.InstallOcpAgentTask;
import com.veldevel.ocp.service.task.business.host.PrepareReinstallOcpAgentTask;
import com.veldevel.ocp.service.task.business.host.PrepareUseSshReinstallOcpAgentTask;
import com.veldevel.ocp.service.task.business.host.RecordOcpAgentInfoTask;
import com.veldevel.ocp.service.task.business.host.RefreshAgentConfigTask;
import com.veldevel.ocp.service.task.business.host.RefreshAgentIPTask;
import com.veldevel.ocp.service.task.business.host.ReinstallOcpAgentTask;
import com.veldevel.ocp.service.task.business.host.SetAgentAuthTypeDigestTask;
import com.veldevel.ocp.service.task.business.host.UninstallOcpAgentTask;
import com.veldevel.ocp.service.task.business.host.UpdateHardwareConfigTask;
import com.veldevel.ocp.service.task.business.host.UpdateInstallAgentInfoTask;
import com.veldevel.ocp.service.task.business.host.UpdateUninstallAgentInfoTask;
import com.veldevel.ocp.service.task.business.obagent.ActiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.InactiveAgentModuleTask;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.service.task.util.HostAgentHelper;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.Optional;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class HostAgentOperationServiceImpl implements HostAgentOperationService {

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private PropertyService propertyService;

    @Autowired
    private HostCheckManager hostCheckManager;

    @Autowired
    private HostAgentService hostAgentService;

    @Autowired
    private AgentInstallationTaskService agentInstallationTaskService;

    @Autowired
    private SoftwarePackageService softwarePackageService;

    @Override
    public TaskInstance autoReinstallHostAgentByHostId(long hostId, boolean isLatestVersion) {
        // Package choice is delegated; only the chosen file name, not its id or version, goes on
        // to the reinstall call.
        SoftwarePackageMeta packageMeta = agentInstallationTaskService.getTryInstallRpm(hostId, "", false, isLatestVersion);
        log.info("Auto reinstalling host agent on host {} with {} packageId {}", hostId, packageMeta.getFileName(), packageMeta.getId());
        return hostAgentService
                .reinstallHostAgentByHostId(hostId, packageMeta.getFileName(), true, true);
    }

    @Override
    public TaskInstance autoReinstallHostAgentWithSystem(long hostId) {
        SoftwarePackageMeta packageMeta = agentInstallationTaskService.getTryInstallRpmFromSystemUpgrade(hostId);
        // Null when no package meta comes back; the context builder later records the id only when
        // it is positive.
        Long softwarePackId = Optional.ofNullable(packageMeta).map(SoftwarePackageMeta::getId).orElse(null);
        // The build number is parsed as a long. A non-numeric value throws NumberFormatException
        // here, before any check runs or any task is submitted.
        Version version = new Version(packageMeta.getVersion(), Long.parseLong(packageMeta.getBuildNumber()));
        log.info("Auto reinstalling host agent on host {} with {}", hostId, version);
        // Runs before anything is submitted, so an exception from the checks aborts the whole
        // call.
        preCheckForReinstallAgent(hostId, version);

        Optional<HostAgent> hostAgent = hostAgentService.findHostAgentByHostId(hostId);
        //debianPkgNameChanged to identify that if package name between origin package and new package were changed
        //if osPlatformFamily == debian and debianPkgNameChanged, which means need to reinstall agent by ssh
        boolean debianPkgNameChanged = false;
        // Any exception in this block is logged and leaves the flag false, which keeps the
        // self-reinstall path open. That covers a failed remote call, an absent agent record
        // (get() on an empty Optional) or a missing origin package.
        try {
            AgentExecutor executor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);
            HostInfoResult hostInfoResult = executor.getRemoteHostInfo();
            SoftwarePackageMeta originPackageMeta = softwarePackageService.getPackageById(hostAgent.get().getSoftwarePackageId());
            // True only when the package names differ and the OS family is exactly "debian". With
            // equal names it is false on any OS.
            debianPkgNameChanged = !packageMeta.getName().equals(originPackageMeta.getName())
                    && hostInfoResult.getOsPlatformFamily().equals("debian");
            log.info(
                    "check debianPkgNameChanged {} osPlatform {}, origin " +
                            "package name {}, new package name {}",
                    debianPkgNameChanged,
                    hostInfoResult.getOsPlatformFamily(),
                    originPackageMeta.getName(),
                    packageMeta.getName());
        } catch (Exception e) {
            log.error("host {} get debianPkgNameChanged info failed", hostId);
        }

        Context context =
                buildReinstallHostAgentContext(hostId, hostAgent, version, true, true, softwarePackId);
        Template template = getReinstallHostAgentTemplate(hostAgent, debianPkgNameChanged);

        // Submitted by the system as TaskType.MANUAL; the returned instance is the caller's handle
        // to the running reinstall.
        return taskInstanceManager.submitTaskBySystem(TaskType.MANUAL, template, context);
    }

    private void preCheckForReinstallAgent(long hostId, Version version) {
        log.info("Reinstalling host agent on host {} with {}", hostId, version);
        // A null version fails here with Validate's NullPointerException, before any status check.
        Validate.notNull(version);

        try {
            // Only NotFoundException is tolerated, logged as a warning so a host without an agent
            // record can still be reinstalled; any other exception propagates.
            hostCheckManager.checkHostAgentStatus(hostId);
        } catch (NotFoundException e) {
            log.warn("HostAgent for host {} not found", hostId, e);
        }

        // This check's exceptions are not caught, so a failed status or version check stops the
        // reinstall.
        hostAgentService.checkStatusAndVersionForReinstallHostAgent(hostId, true, "");
    }

    /**
     * Every context value is a string: booleans become "true"/"false" and ids their decimal text.
     * IS_REINSTALL_HOST_AGENT is always "true", and the root password is read from properties on
     * each call.
     */
    private Context buildReinstallHostAgentContext(long hostId, Optional<HostAgent> hostAgent, Version version,
            boolean allowHostKey, boolean upgrade, @Nullable Long softwarePackId) {
        Context context = new Context();
        context.put(ContextKey.HOST_ID, Long.toString(hostId));
        context.put(ContextKey.IS_REINSTALL_HOST_AGENT, Boolean.toString(true));
        context.put(ContextKey.OCP_AGENT_INSTALL_VERSION, version.getFullVersion());
        // The origin version is recorded only when an agent record exists; otherwise the key is
        // absent, not empty.
        hostAgent.ifPresent(agent -> context.put(ContextKey.OCP_AGENT_ORIGIN_VERSION, agent.getVersion()));
        context.put(ContextKey.PASSWORD, propertyService.getProperty("ocp.host.root.password"));
        context.put(ContextKey.IS_UPGRADE_HOST_AGENT, Boolean.toString(upgrade));
        context.put(ContextKey.USE_HOST_KEY, Boolean.toString(allowHostKey));
        // A null or non-positive id leaves SOFTWARE_PACKAGE_ID unset. For example, 0 is omitted,
        // while 17 is stored as "17".
        if (softwarePackId != null && softwarePackId > 0) {
            context.put(ContextKey.SOFTWARE_PACKAGE_ID, Long.toString(softwarePackId));
        }
        return context;
    }

    private Template getReinstallHostAgentTemplate(Optional<HostAgent> hostAgent, Boolean debianPkgNameChanged) {
        TemplateBuilder builder = new TemplateBuilder().name("Reinstall OCP agent");
        // Self-reinstall requires both the helper's approval and no package-name change on debian.
        // Either condition failing selects the SSH chain. The tasks run in andThen order.
        if (HostAgentHelper.useAgentSelfReinstall(hostAgent) && !debianPkgNameChanged) {
            builder.andThen(new PrepareReinstallOcpAgentTask())
                    .andThen(new RefreshAgentIPTask())
                    .andThen(new InactiveAgentModuleTask())
                    .andThen(new ReinstallOcpAgentTask())
                    .andThen(new ActiveAgentModuleTask())
                    .andThen(new RecordOcpAgentInfoTask());
        } else {
            // The SSH route removes the agent and records the uninstall. It then creates
            // credentials before installing, so the install step can use them.
            builder.andThen(new PrepareUseSshReinstallOcpAgentTask())
                    .andThen(new UninstallOcpAgentTask())
                    .andThen(new UpdateUninstallAgentInfoTask())
                    .andThen(new CreateAgentCredentialTask())
                    .andThen(new InstallOcpAgentTask())
                    .andThen(new UpdateInstallAgentInfoTask());
        }
        // Both routes end with the same four steps, appended after the branch so they run once the
        // agent is back.
        return builder.andThen(new UpdateHardwareConfigTask())
                .andThen(new RefreshAgentConfigTask())
                .andThen(new SetAgentAuthTypeDigestTask())
                .andThen(new FinishReinstallOcpAgentTask())
                .build();
    }
}
