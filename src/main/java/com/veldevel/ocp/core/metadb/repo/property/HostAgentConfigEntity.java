package com.veldevel.ocp.core.metadb.repo.property;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A custom monitor collect item sent to every host agent as one config key.
 */
@Getter
@Setter
@Entity
@Table(name = "compute_host_agent_config")
public class HostAgentConfigEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * The column is named config_key, not key, and native SQL must use that name.
     */
    @Column(name = "config_key")
    private String key;
    /**
     * The length only sizes the generated column.
     */
    @Column(length = 65535)
    private String content;
}
