/*
 * A row of compute_host_agent records the agent installed on a host, with its package, paths,
 * ports, status and timestamps. This side owns the one-to-one link through host_id, and
 * HostEntity.agent is only its inverse, so setting just HostEntity.agent writes nothing.
 * HostAgentRepository finds these rows by host id.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import java.time.OffsetDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Getter
@Setter
@Entity
@Table(name = "compute_host_agent")
public class HostAgentEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @OneToOne
    @JoinColumn(name = "host_id")
    private HostEntity host;
    private Long softwarePackageId;
    private String version;
    private String installHome;
    private String logHome;
    @Enumerated(EnumType.STRING)
    private HostAgentStatus status;
    private Integer managerPort;
    private Integer monitorPort;
    private OffsetDateTime lastAvailableTime;
    private OffsetDateTime lastInstallTime;
    /**
     * Hibernate sets this on insert and never writes it again, because the column is not
     * updatable.
     */
    @CreationTimestamp
    @Column(updatable = false)
    private OffsetDateTime createTime;
    /**
     * Hibernate refreshes this on each flush that updates the row.
     */
    @UpdateTimestamp
    private OffsetDateTime updateTime;
}
