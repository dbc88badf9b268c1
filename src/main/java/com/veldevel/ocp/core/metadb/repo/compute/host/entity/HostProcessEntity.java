/*
 * A row of compute_host_process records one process seen on a host: pid, user, command line,
 * uptime, port as text and last activity time. Its kind comes from its process meta, and
 * HostProcessRepository looks rows up by host id and meta id.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import java.time.OffsetDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "compute_host_process")
public class HostProcessEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    @JoinColumn(name = "host_id")
    private HostEntity host;
    @ManyToOne
    @JoinColumn(name = "meta_id")
    private HostProcessMetaEntity meta;
    private Integer pid;
    private String username;
    private String commandArgs;
    private Long upTime;
    private String port;
    private OffsetDateTime lastActiveTime;
}
