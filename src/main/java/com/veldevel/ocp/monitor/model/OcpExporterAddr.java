/*
 * JPA entity for the table ocp_exporter_address, read and written through OcpExporterRepository by
 * OcpExporterService.
 */
package com.veldevel.ocp.monitor.model;

import com.veldevel.ocp.monitor.constants.ExporterStatus;
import com.veldevel.ocp.monitor.constants.ExporterType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * An exporter URL the monitor scrapes, one row per instance URL.
 */
@Data
@Entity
@Table(name = "ocp_exporter_address")
public class OcpExporterAddr {
    /**
     * Filled by the database's identity column on insert, so it is null on an object that has not
     * yet been saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Unique, which is why OcpExporterService looks rows up by this URL.
     */
    @Column(unique = true)
    private String instance;
    private String jobName;
    /**
     * Stored by constant name, so reordering ExporterType is harmless, but renaming a constant
     * breaks the match with stored values.
     */
    @Enumerated(EnumType.STRING)
    private ExporterType exporterType;
    private Integer scrapeInterval;
    private Long hostId;
    @Enumerated(EnumType.STRING)
    private ExporterStatus status;
}
