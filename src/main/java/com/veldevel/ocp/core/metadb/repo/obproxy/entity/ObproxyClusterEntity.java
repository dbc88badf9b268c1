/*
 * A row of obproxy_cluster holds a proxy cluster's name and work mode, stored by constant name
 * rather than by display value.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "obproxy_cluster")
public class ObproxyClusterEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    @Enumerated(EnumType.STRING)
    private ObproxyWorkMode workMode;
}
