/*
 * Keeps one exporter row per instance URL and moves it between ACTIVE and OFFLINE; no method here
 * deletes rows. Each method runs in its own transaction, so the lookup and the saves commit
 * together.
 */
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.constants.ExporterStatus;
import com.veldevel.ocp.monitor.model.OcpExporterAddr;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class OcpExporterService {

    @Autowired
    private OcpExporterRepository ocpExporterRepository;

    /**
     * Stores the address as ACTIVE; an address already stored for that instance URL is updated.
     */
    @Transactional
    public OcpExporterAddr register(OcpExporterAddr addr) {
        // When a row exists for the URL, it is updated in place and the incoming id is ignored;
        // otherwise the incoming object itself is saved.
        OcpExporterAddr stored = ocpExporterRepository.findByInstance(addr.getInstance()).orElse(addr);
        stored.setJobName(addr.getJobName());
        stored.setExporterType(addr.getExporterType());
        stored.setScrapeInterval(addr.getScrapeInterval());
        stored.setHostId(addr.getHostId());
        stored.setStatus(ExporterStatus.ACTIVE);
        log.info("Registering exporter {}", addr.getInstance());
        return ocpExporterRepository.save(stored);
    }

    @Transactional
    public void offline(OcpExporterAddr addr) {
        // Only the argument's instance URL is used; an unknown URL changes nothing.
        ocpExporterRepository.findByInstance(addr.getInstance()).ifPresent(stored -> {
            stored.setStatus(ExporterStatus.OFFLINE);
            ocpExporterRepository.save(stored);
        });
    }

    @Transactional
    public void offlineByHostId(Long hostId) {
        // Marks every row of the host OFFLINE; a host with no rows changes nothing.
        for (OcpExporterAddr stored : ocpExporterRepository.findByHostId(hostId)) {
            stored.setStatus(ExporterStatus.OFFLINE);
            ocpExporterRepository.save(stored);
        }
    }
}
