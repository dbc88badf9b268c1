/*
 * A row of binlog_instance_node, where instanceId is the column that BinlogInstance joins its node
 * list on, and it must be set here because that list never writes it.
 */
package com.veldevel.ocp.core.model.binlog;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * Where one binlog instance runs: the host that carries it.
 */
@Data
@Entity
@Table(name = "binlog_instance_node")
public class BinlogInstanceNode {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "instance_id")
    private Long instanceId;
    private Long hostId;
    private String instanceName;
}
