/*
 * JPA repository for exporter addresses, with derived queries by instance URL and by host id. The
 * instance lookup is an Optional because that column is unique.
 */
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.OcpExporterAddr;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OcpExporterRepository extends JpaRepository<OcpExporterAddr, Long> {

    Optional<OcpExporterAddr> findByInstance(String instance);

    List<OcpExporterAddr> findByHostId(Long hostId);
}
