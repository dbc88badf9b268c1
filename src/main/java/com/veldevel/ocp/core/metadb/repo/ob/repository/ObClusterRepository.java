/*
 * Uses the same host-to-cluster subquery as the overview repository but returns the full cluster
 * entity with its servers. Several servers of one cluster on the host still give a single row.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ObClusterRepository extends JpaRepository<ObClusterEntity, Long> {

    /**
     * The cluster that has a server on the host, or null.
     */
    @Query("select c from ObClusterEntity c where c.id in "
            + "(select s.cluster.id from ObServerEntity s where s.hostId = :hostId)")
    ObClusterEntity getClusterByHostId(@Param("hostId") Long hostId);
}
