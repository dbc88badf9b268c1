/*
 * JPA entity for a binlog cluster row: its name, its status and the paths for its binlog files and
 * its install.
 */
package com.veldevel.ocp.binlog.model;

import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "binlog_cluster")
public class BinlogCluster {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    /**
     * Stored as the status name; isOperation on the status tells whether an operation is in
     * progress, true for CREATING, STOPPING and STARTING.
     */
    @Enumerated(EnumType.STRING)
    private BinlogClusterStatus status;
    private String binlogFilePath;
    private String installPath;
}
