/*
 * Plain CRUD over host service rows, with no queries of its own.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HostServiceRepository extends JpaRepository<HostServiceEntity, Long> {
}
