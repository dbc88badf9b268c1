/*
 * A row of binlog_instance is one binlog instance of a cluster, with its nodes loaded eagerly
 * through their instance_id column. This side neither inserts nor updates that join column, so a
 * node is linked only by setting BinlogInstanceNode.instanceId.
 */
package com.veldevel.ocp.core.model.binlog;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "binlog_instance")
public class BinlogInstance {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long clusterId;
    private String instanceName;
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "instance_id", insertable = false, updatable = false)
    private List<BinlogInstanceNode> nodes;
}
