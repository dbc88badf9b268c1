/*
 * A row of logservice_cluster holds a log service cluster's name and inner cluster id, and zones
 * point at it.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.entity;


import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "logservice_cluster")
public class LogServiceClusterEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private Long innerClusterId;
}
