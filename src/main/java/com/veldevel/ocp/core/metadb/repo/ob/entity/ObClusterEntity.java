/*
 * A row of ob_cluster holds an OB cluster's identity, version, lifecycle, mode and sync statuses,
 * disk paths and operation flag, with every enum stored by constant name. Its servers are loaded
 * eagerly with the cluster.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterSyncStatus;
import com.veldevel.ocp.core.constant.operation.OperateStatus;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "ob_cluster")
public class ObClusterEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private Long obClusterId;
    private String obVersion;
    @Enumerated(EnumType.STRING)
    private ObClusterStatus status;
    @Enumerated(EnumType.STRING)
    private ClusterMode clusterMode;
    @Enumerated(EnumType.STRING)
    private ObClusterSyncStatus syncStatus;
    private String installPath;
    private String logDiskPath;
    private String dataDiskPath;
    @Enumerated(EnumType.STRING)
    private OperateStatus operateStatus;
    /**
     * This is the inverse side of ObServerEntity.cluster, so adding a server here without also
     * setting that server's cluster persists nothing.
     */
    @OneToMany(mappedBy = "cluster", fetch = FetchType.EAGER)
    private List<ObServerEntity> servers = new ArrayList<>();

    /**
     * True only for OPERATING, so a null operateStatus counts as not in operation.
     */
    public boolean isInOperation() {
        return OperateStatus.OPERATING == operateStatus;
    }
}
