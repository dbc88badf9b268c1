/*
 * A row of compute_host holds a host's name, inner IP, SSH port, status, architecture, OS and VPC.
 * Its agent and services are inverse sides mapped by their own host fields, so those links are
 * written only from HostAgentEntity and HostServiceEntity.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Getter
@Setter
@Entity
@Table(name = "compute_host")
public class HostEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String innerIpAddress;
    private Integer sshPort;
    @Enumerated(EnumType.STRING)
    private HostStatus status;
    private String architecture;
    private String operatingSystem;
    /**
     * HostRepository finds hosts by this together with the inner IP address and returns a list,
     * not a single host.
     */
    private Long vpcId;
    @OneToOne(mappedBy = "host")
    private HostAgentEntity agent;
    /**
     * Loaded eagerly with every host, and it starts as an empty list so a new entity needs no null
     * check, but adding to it alone persists nothing.
     */
    @OneToMany(mappedBy = "host", fetch = FetchType.EAGER)
    private List<HostServiceEntity> services = new ArrayList<>();
    /**
     * Set once on insert, since the column is not updatable.
     */
    @CreationTimestamp
    @Column(updatable = false)
    private OffsetDateTime createTime;
    @UpdateTimestamp
    private OffsetDateTime updateTime;
}
