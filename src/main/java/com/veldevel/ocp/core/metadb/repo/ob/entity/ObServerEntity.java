/*
 * A row of ob_server records one OB server on a host, with its ports, run path, user, run and
 * operation statuses, and its zone and cluster. Both cluster repositories find a host's cluster
 * through the hostId here.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.operation.OperateStatus;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "ob_server")
public class ObServerEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long hostId;
    private String ip;
    private Integer port;
    private Integer sqlPort;
    private String runPath;
    private String runUser;
    @Enumerated(EnumType.STRING)
    private ObServerStatus status;
    @Enumerated(EnumType.STRING)
    private OperateStatus operateStatus;
    @ManyToOne
    @JoinColumn(name = "zone_id")
    private ObZoneEntity zone;
    @ManyToOne
    @JoinColumn(name = "cluster_id")
    private ObClusterEntity cluster;

    /**
     * Same OPERATING check as for the zone and the cluster, so a null status reads as idle.
     */
    public boolean isInOperation() {
        return OperateStatus.OPERATING == operateStatus;
    }
}
