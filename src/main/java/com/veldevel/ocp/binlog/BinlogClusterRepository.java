/*
 * Spring Data JPA repository for binlog clusters, with one query that reaches a cluster through
 * its instances and their nodes. The host query joins each node to its instance by instance id,
 * keeps nodes on the given host, and returns the cluster owning such an instance, or empty when
 * the host holds no node.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.model.BinlogCluster;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BinlogClusterRepository extends JpaRepository<BinlogCluster, Long> {

    /**
     * The cluster with an instance placed on the host.
     */
    @Query("select c from BinlogCluster c where c.id in (select i.clusterId from BinlogInstance i, "
            + "BinlogInstanceNode n where n.instanceId = i.id and n.hostId = :hostId)")
    Optional<BinlogCluster> getBinlogClusterByHostId(@Param("hostId") Long hostId);
}
