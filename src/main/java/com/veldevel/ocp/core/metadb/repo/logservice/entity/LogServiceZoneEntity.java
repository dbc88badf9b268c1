/*
 * A row of logservice_zone is a named zone in one log service cluster, and servers join to it
 * through zone_id.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.entity;


import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "logservice_zone")
public class LogServiceZoneEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    @ManyToOne
    @JoinColumn(name = "cluster_id")
    private LogServiceClusterEntity cluster;
}
