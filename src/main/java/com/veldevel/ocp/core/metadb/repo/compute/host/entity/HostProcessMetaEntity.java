/*
 * A row of compute_host_process_meta describes one kind of host process by alias, HostProcessType
 * (stored by name) and log file pattern. Host processes and agent process metas point at it
 * many-to-one.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostProcessType;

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
@Table(name = "compute_host_process_meta")
public class HostProcessMetaEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String alias;
    @Enumerated(EnumType.STRING)
    private HostProcessType type;
    private String logFilePattern;
}
