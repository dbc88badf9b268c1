/*
 * A row of compute_host_agent_module_config_change records a file-level config change for agents
 * in a scope: the file name, its content (a column of up to 65535 characters) and the operation as
 * free text.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "compute_host_agent_module_config_change")
public class HostAgentModuleConfigChangeEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String scopeType;
    private String scope;
    private String operation;
    private String fileName;
    @Column(length = 65535)
    private String content;
}
