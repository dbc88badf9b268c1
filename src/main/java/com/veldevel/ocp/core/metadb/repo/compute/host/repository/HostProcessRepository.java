/*
 * Derived lookups of host processes by host id, alone or together with the meta id, where the
 * single finder throws if several rows share both ids.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HostProcessRepository extends JpaRepository<HostProcessEntity, Long> {

    Optional<HostProcessEntity> findByHostIdAndMetaId(Long hostId, Long metaId);

    List<HostProcessEntity> findByHostId(Long hostId);
}
