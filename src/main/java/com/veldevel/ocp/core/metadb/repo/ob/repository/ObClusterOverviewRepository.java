/*
 * Finds the id-and-name summary of the cluster that owns a server on a host, using a subquery over
 * ob_server. The result is empty when no server has that host id, and it throws if the host's
 * servers belong to two clusters.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ObClusterOverviewRepository extends JpaRepository<ObClusterOverviewEntity, Long> {

    /**
     * The cluster that has a server on the host.
     */
    @Query("select c from ObClusterOverviewEntity c where c.id in "
            + "(select s.cluster.id from ObServerEntity s where s.hostId = :hostId)")
    Optional<ObClusterOverviewEntity> findByHostId(@Param("hostId") Long hostId);
}
