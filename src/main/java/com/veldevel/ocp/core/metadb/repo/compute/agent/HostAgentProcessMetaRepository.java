/*
 * Looks up agent process metas by substring of their comma-joined start mode list, because the
 * like match ignores commas. The % and _ characters in the argument act as wildcards, not literal
 * text.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface HostAgentProcessMetaRepository extends JpaRepository<HostAgentProcessMetaEntity, Long> {

    /**
     * Metas whose start mode list contains the given mode.
     */
    @Query("select m from HostAgentProcessMetaEntity m where m.startMode like concat('%', :startMode, '%')")
    List<HostAgentProcessMetaEntity> findByStartModeLike(@Param("startMode") String startMode);
}
