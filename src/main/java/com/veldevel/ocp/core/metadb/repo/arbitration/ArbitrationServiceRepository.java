/*
 * Repository of arbitration service rows, where listByHostId returns every row whose hostId
 * matches, or an empty list when none does.
 */
package com.veldevel.ocp.core.metadb.repo.arbitration;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ArbitrationServiceRepository extends JpaRepository<ArbitrationServiceEntity, Long> {

    @Query("select a from ArbitrationServiceEntity a where a.hostId = :hostId")
    List<ArbitrationServiceEntity> listByHostId(@Param("hostId") Long hostId);
}
