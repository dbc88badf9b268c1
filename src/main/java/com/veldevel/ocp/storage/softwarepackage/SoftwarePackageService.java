/*
 * Looks up software package metadata by file name, by id, or as the newest for an architecture.
 * AgentInstallationTaskService uses the id lookup and the newest lookup to choose which agent
 * package a host gets.
 */
package com.veldevel.ocp.storage.softwarepackage;

import com.veldevel.ocp.common.version.OcpVersion;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.Comparator;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SoftwarePackageService {

    @Autowired
    private SoftwarePackageRepository softwarePackageRepository;

    public Optional<SoftwarePackageMeta> getPackageByFileName(String fileName) {
        return softwarePackageRepository.findFirstByFileName(fileName);
    }

    /**
     * Unlike the file-name lookup, which returns an Optional, a missing id throws
     * NotFoundException that names the entity and the id.
     */
    public SoftwarePackageMeta getPackageById(Long id) {
        return softwarePackageRepository.findById(id).orElseThrow(() -> new NotFoundException(
                ErrorCodes.COMMON_NOT_FOUND, SoftwarePackageMeta.class.getSimpleName(), id));
    }

    /**
     * The highest version, then build number, of the packages for that architecture.
     */
    public Optional<SoftwarePackageMeta> getNewestPackage(String architecture) {
        // Packages are ranked by OcpVersion first, and ties fall to the build number parsed as a
        // long, so build 20240102 beats 20240101 at equal version. A null or non-numeric build
        // number throws NumberFormatException, and an architecture with no rows gives an empty
        // Optional.
        return softwarePackageRepository.findByArchitecture(architecture).stream()
                .max(Comparator.comparing((SoftwarePackageMeta p) -> OcpVersion.parse(p.getVersion()))
                        .thenComparing(p -> Long.parseLong(p.getBuildNumber())));
    }
}
