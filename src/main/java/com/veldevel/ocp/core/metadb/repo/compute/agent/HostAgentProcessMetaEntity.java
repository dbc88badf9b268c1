/*
 * An agent process meta ties a host process meta to whether the agent may operate that process and
 * how it is started. HostAgentProcessMetaRepository matches the start mode list by substring, so a
 * mode name that is part of another name also matches rows that list only the longer one.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessMetaEntity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * How an agent process is run: startMode is a comma list of HostAgentProcessStartMode names.
 */
@Getter
@Setter
@Entity
@Table(name = "compute_host_agent_process_meta")
public class HostAgentProcessMetaEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    @JoinColumn(name = "process_meta_id")
    private HostProcessMetaEntity processMeta;
    private Boolean operable;
    private String startMode;
}
