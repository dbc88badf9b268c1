package com.veldevel.ocp.service.compute;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Chooses the agent package to install on a host.
 */
@Service
public class AgentInstallationTaskService {

    @Autowired
    private HostDaoManager hostDaoManager;

    @Autowired
    private SoftwarePackageService softwarePackageService;

    /**
     * The newest package for the host's architecture when the latest is asked for, else the one
     * the host's agent was installed from. The file name and flag arguments are not used.
     */
    @Transactional(readOnly = true)
    public SoftwarePackageMeta getTryInstallRpm(long hostId, String rpmName, boolean useRpmName,
            boolean isLatestVersion) {
        // Throws NotFoundException for an unknown host id before any package is looked up.
        HostEntity host = hostDaoManager.findHostEntity(hostId);
        // A host with no agent, or an agent with no package id, falls through to the newest
        // package.
        if (!isLatestVersion && host.getAgent() != null && host.getAgent().getSoftwarePackageId() != null) {
            return softwarePackageService.getPackageById(host.getAgent().getSoftwarePackageId());
        }
        return newestPackage(host);
    }

    /**
     * Always ignores the installed package and takes the newest for the host's architecture.
     */
    public SoftwarePackageMeta getTryInstallRpmFromSystemUpgrade(long hostId) {
        return newestPackage(hostDaoManager.findHostEntity(hostId));
    }

    /**
     * Never returns null: no package for the architecture throws NotFoundException naming it.
     */
    private SoftwarePackageMeta newestPackage(HostEntity host) {
        return softwarePackageService.getNewestPackage(host.getArchitecture()).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, SoftwarePackageMeta.class.getSimpleName(),
                        "architecture=" + host.getArchitecture()));
    }
}
