/*
 * Spring Data queries over software_package rows: the first row with a given file name, and every
 * row for one architecture, which the service then ranks.
 */
package com.veldevel.ocp.storage.softwarepackage;

import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SoftwarePackageRepository extends JpaRepository<SoftwarePackageMeta, Long> {

    Optional<SoftwarePackageMeta> findFirstByFileName(String fileName);

    List<SoftwarePackageMeta> findByArchitecture(String architecture);
}
