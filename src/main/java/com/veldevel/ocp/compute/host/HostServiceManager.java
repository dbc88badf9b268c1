/*
 * Loads a host by id, failing with not-found when it is absent, and lists the distinct types of
 * the services attached to it.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads a host and the services deployed on it.
 */
@Component
public class HostServiceManager {

    @Autowired
    private HostRepository hostRepository;

    /**
     * Throws NotFoundException with the entity name and id instead of returning null, so callers
     * never get a null host.
     */
    public HostEntity nullSafeGet(Long hostId) {
        return hostRepository.findById(hostId).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                HostEntity.class.getSimpleName(), hostId));
    }

    /**
     * The read-only transaction keeps the session open while the host's services are walked, so
     * the collection can be read even if it loads lazily.
     */
    @Transactional(readOnly = true)
    public List<HostServiceType> listServiceType(Long hostId) {
        // distinct drops repeats, so two services of the same type give one entry, kept in
        // first-seen order.
        return nullSafeGet(hostId).getServices().stream()
                .map(HostServiceEntity::getType)
                .distinct()
                .collect(Collectors.toList());
    }
}
