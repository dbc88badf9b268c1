/*
 * A row of logservice_server records one log service server on a host, with its ports, paths, run
 * user and a status stored by name. It belongs to a zone, and LogServiceServerRepository finds it
 * by host id.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "logservice_server")
public class LogServiceServerEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long hostId;
    private String ip;
    private Integer svrPort;
    private Integer webPort;
    private String runPath;
    private String installPath;
    private String runUser;
    @Enumerated(EnumType.STRING)
    private LogServiceServerStatus status;
    @ManyToOne
    @JoinColumn(name = "zone_id")
    private LogServiceZoneEntity zone;
}
