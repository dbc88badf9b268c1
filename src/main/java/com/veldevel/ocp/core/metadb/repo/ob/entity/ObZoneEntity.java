/*
 * A row of ob_zone is a named zone in one cluster with an operation flag, and isInOperation is
 * true only when that flag is OPERATING, so a null flag reads as idle.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.operation.OperateStatus;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "ob_zone")
public class ObZoneEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    @ManyToOne
    @JoinColumn(name = "cluster_id")
    private ObClusterEntity cluster;
    @Enumerated(EnumType.STRING)
    private OperateStatus operateStatus;

    public boolean isInOperation() {
        return OperateStatus.OPERATING == operateStatus;
    }
}
