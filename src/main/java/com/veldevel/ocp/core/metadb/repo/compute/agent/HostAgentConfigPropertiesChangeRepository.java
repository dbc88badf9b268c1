/*
 * Derived-query lookups of agent config property changes by owner id and kind. The single-result
 * finder returns null when nothing matches and throws when several rows share the same id, type
 * and name.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.parameter.ServiceType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HostAgentConfigPropertiesChangeRepository
        extends JpaRepository<HostAgentConfigPropertiesChangeEntity, Long> {

    HostAgentConfigPropertiesChangeEntity findByServiceIdAndServiceTypeAndName(Long serviceId,
            ServiceType serviceType, String name);

    List<HostAgentConfigPropertiesChangeEntity> findByServiceIdAndServiceType(Long serviceId,
            ServiceType serviceType);
}
