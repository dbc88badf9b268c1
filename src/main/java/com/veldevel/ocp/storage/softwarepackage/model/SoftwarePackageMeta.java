/*
 * JPA entity for one software_package row; Lombok generates the accessors, equals and hashCode.
 */
package com.veldevel.ocp.storage.softwarepackage.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * An uploaded software package, such as an agent RPM.
 */
@Data
@Entity
@Table(name = "software_package")
public class SoftwarePackageMeta {
    /**
     * With IDENTITY generation the database assigns the id on insert, so it is null before the
     * first save.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String fileName;
    /**
     * Kept as text and parsed by OcpVersion when packages are ranked.
     */
    private String version;
    /**
     * Kept as text; the newest-package lookup parses it as a long.
     */
    private String buildNumber;
    private String architecture;
}
