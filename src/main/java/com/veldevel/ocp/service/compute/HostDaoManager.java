/*
 * Looks up host rows in the metadb through the host repository: a single host by id, or every host
 * whose status is AVAILABLE, as a list that is empty when none match.
 */
package com.veldevel.ocp.service.compute;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HostDaoManager {

    @Autowired
    private HostRepository hostRepository;

    /**
     * A missing id is never returned as null; it throws NotFoundException carrying the entity name
     * and the requested id.
     */
    public HostEntity findHostEntity(Long hostId) {
        return hostRepository.findById(hostId).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                HostEntity.class.getSimpleName(), hostId));
    }

    public List<HostEntity> findAvailableHosts() {
        return hostRepository.findByStatus(HostStatus.AVAILABLE);
    }
}
