/*
 * A row of obproxy_server records one OBProxy server on a host, with its SQL and exporter ports,
 * paths, run user, run and operation statuses, and its proxy cluster. ObproxyServerRepository
 * looks it up by host id.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.operation.OperateStatus;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "obproxy_server")
public class ObproxyServerEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long hostId;
    private String ip;
    private Integer sqlPort;
    private Integer exporterPort;
    private String runPath;
    private String installPath;
    private String runUser;
    @Enumerated(EnumType.STRING)
    private ObproxyServerStatus status;
    @Enumerated(EnumType.STRING)
    private OperateStatus operateStatus;
    @ManyToOne
    @JoinColumn(name = "cluster_id")
    private ObproxyClusterEntity cluster;
}
