/*
 * Plain CRUD over agent config rows, with no queries of its own.
 */
package com.veldevel.ocp.core.metadb.repo.property;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HostAgentConfigRepository extends JpaRepository<HostAgentConfigEntity, Long> {
}
