/*
 * Queries on agent process rows, reaching the host through the host process link. The bulk delete
 * runs straight in the database and bypasses the persistence context, so entities already loaded
 * in that context stay stale. findAllByHostId comes both as a full list and as a page.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface HostAgentProcessRepository extends JpaRepository<HostAgentProcessEntity, Long> {

    /**
     * Derived path across hostProcess.host.id and agentProcessMeta.id, which expects at most one
     * row per host and meta, and a second match throws.
     */
    Optional<HostAgentProcessEntity> findByHostProcessHostIdAndAgentProcessMetaId(Long hostId, Long metaId);

    /**
     * Returns empty when no agent process points at the host process, and throws if several do.
     */
    Optional<HostAgentProcessEntity> findByHostProcessId(Long hostProcessId);

    /**
     * Deletes at once, so a batch delete of the host processes that follows finds no row
     * pointing at them.
     */
    @Modifying
    @Query("delete from HostAgentProcessEntity p where p.hostProcess.id in :hostProcessIds")
    void deleteByHostProcessIdIn(@Param("hostProcessIds") List<Long> hostProcessIds);

    @Query("select p from HostAgentProcessEntity p where p.hostProcess.host.id = :hostId")
    List<HostAgentProcessEntity> findAllByHostId(@Param("hostId") Long hostId);

    /**
     * Paged form of the same query, for which Spring derives a count query, so 25 rows with a page
     * size of 10 give three pages.
     */
    @Query("select p from HostAgentProcessEntity p where p.hostProcess.host.id = :hostId")
    Page<HostAgentProcessEntity> findAllByHostId(@Param("hostId") Long hostId, Pageable pageable);
}
