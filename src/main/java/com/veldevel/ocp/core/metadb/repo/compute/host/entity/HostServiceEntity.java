/*
 * A row of compute_host_service is one named service of a given HostServiceType on a host. It owns
 * the host_id link, and HostEntity.services is the inverse side that loads these rows eagerly with
 * each host.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
@Table(name = "compute_host_service")
public class HostServiceEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    @JoinColumn(name = "host_id")
    private HostEntity host;
    @Enumerated(EnumType.STRING)
    private HostServiceType type;
    private String name;
}
