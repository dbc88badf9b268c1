/*
 * Finds the OBProxy server on a host, returning empty when none exists and throwing when several
 * rows share the host id.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObproxyServerRepository extends JpaRepository<ObproxyServerEntity, Long> {

    Optional<ObproxyServerEntity> findByHostId(Long hostId);
}
