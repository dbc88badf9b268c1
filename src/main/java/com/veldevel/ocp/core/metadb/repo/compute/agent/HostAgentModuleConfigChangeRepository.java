/*
 * Stores module config change rows, and saveChange delegates to save, which inserts when the id is
 * still null.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HostAgentModuleConfigChangeRepository
        extends JpaRepository<HostAgentModuleConfigChangeEntity, Long> {

    default HostAgentModuleConfigChangeEntity saveChange(HostAgentModuleConfigChangeEntity entity) {
        return save(entity);
    }
}
