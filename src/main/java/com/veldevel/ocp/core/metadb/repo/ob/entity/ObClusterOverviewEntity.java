/*
 * A second, read-only mapping of the ob_cluster table that carries only id and name, and Hibernate
 * ignores any updates made to it.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

/**
 * Read-only summary of an OB cluster row.
 */
@Getter
@Setter
@Entity
@Table(name = "ob_cluster")
@org.hibernate.annotations.Immutable
public class ObClusterOverviewEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
}
