/*
 * Finds agent rows by host id through the host association. findInstalledAgentByHostId is empty
 * when the host has no agent and throws if several agents point at it, and the list query sets no
 * order.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface HostAgentRepository extends JpaRepository<HostAgentEntity, Long> {

    @Query("select a from HostAgentEntity a where a.host.id = :hostId")
    Optional<HostAgentEntity> findInstalledAgentByHostId(@Param("hostId") Long hostId);

    @Query("select a from HostAgentEntity a where a.host.id in :hostIds")
    List<HostAgentEntity> findAllAgentByHostIds(@Param("hostIds") List<Long> hostIds);
}
