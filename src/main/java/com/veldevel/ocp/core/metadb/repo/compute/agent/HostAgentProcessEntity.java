/*
 * A row of compute_host_agent_process links one host process to the agent process meta that says
 * how it is run, with a status stored by name and timestamps. HostAgentProcessRepository reaches
 * the host through hostProcess.host, so a row with no host process never matches those host
 * queries.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.compute.HostAgentProcessStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessEntity;

import java.time.OffsetDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Getter
@Setter
@Entity
@Table(name = "compute_host_agent_process")
public class HostAgentProcessEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * This is the owning foreign key to the host process, which is why the repository's bulk
     * delete of these rows has to run before the host processes are deleted.
     */
    @OneToOne
    @JoinColumn(name = "host_process_id")
    private HostProcessEntity hostProcess;
    /**
     * Many agent processes share one meta, and that meta carries the start mode list.
     */
    @ManyToOne
    @JoinColumn(name = "agent_process_meta_id")
    private HostAgentProcessMetaEntity agentProcessMeta;
    @Enumerated(EnumType.STRING)
    private HostAgentProcessStatus status;
    /**
     * Set once on insert, since the column is not updatable.
     */
    @CreationTimestamp
    @Column(updatable = false)
    private OffsetDateTime createTime;
    /**
     * Refreshed by Hibernate on each flush that updates the row.
     */
    @UpdateTimestamp
    private OffsetDateTime updateTime;
}
