/*
 * Finds the log service server on a host, and nullSafeGetServerByHostId either unwraps the result
 * or throws NotFoundException. For host 7, the message reads "Resource not found:
 * LogServiceServerEntity, hostId=7".
 */
package com.veldevel.ocp.core.metadb.repo.logservice.repository;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LogServiceServerRepository extends JpaRepository<LogServiceServerEntity, Long> {

    Optional<LogServiceServerEntity> findByHostId(Long hostId);

    default LogServiceServerEntity nullSafeGetServerByHostId(Long hostId) {
        return findByHostId(hostId).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                LogServiceServerEntity.class.getSimpleName(), "hostId=" + hostId));
    }
}
