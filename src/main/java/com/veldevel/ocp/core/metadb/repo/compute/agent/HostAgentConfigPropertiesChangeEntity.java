/*
 * A changed agent config property value, keyed by owner id, owner kind (a ServiceType stored by
 * name) and property name. HostAgentConfigPropertiesChangeRepository looks rows up by those keys,
 * and no foreign key ties serviceId to any table.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.parameter.ServiceType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "compute_host_agent_config_properties_change")
public class HostAgentConfigPropertiesChangeEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long serviceId;
    @Enumerated(EnumType.STRING)
    private ServiceType serviceType;
    private String name;
    private String currentValue;
}
