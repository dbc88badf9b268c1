/*
 * Spring Data JPA repository for binlog instances, keyed by id.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.core.model.binlog.BinlogInstance;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BinlogInstanceRepository extends JpaRepository<BinlogInstance, Long> {

    /**
     * Lists every instance whose clusterId matches; the list is empty when the cluster has no
     * instances.
     */
    @Query("select i from BinlogInstance i where i.clusterId = :clusterId")
    List<BinlogInstance> listBinlogInstances(@Param("clusterId") Long clusterId);
}
