package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;

import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class HostCheckManager {

    @Autowired
    private HostAgentRepository hostAgentRepository;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * Probes the host's agent. An agent that is AVAILABLE or OFFLINE is recorded as AVAILABLE when
     * it answers and OFFLINE when it does not; an agent in any other status is left as it is.
     */
    public void checkHostAgentStatus(Long hostId) {
        // Only an installed agent is probed; a host without one fails with NotFoundException.
        HostAgentEntity agent = hostAgentRepository.findInstalledAgentByHostId(hostId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                        HostAgentEntity.class.getSimpleName(), hostId));
        // Any other status is kept as it is, so a probe never overwrites, for example, INSTALLING
        // or STOPPING.
        if (HostAgentStatus.AVAILABLE != agent.getStatus() && HostAgentStatus.OFFLINE != agent.getStatus()) {
            return;
        }
        try {
            // Any answer to getHostTime counts as alive; the returned time itself is not used.
            remoteExecutorFactory.createAgentExecutor(hostId).getHostTime();
            agent.setStatus(HostAgentStatus.AVAILABLE);
            agent.setLastAvailableTime(OffsetDateTime.now());
        } catch (Exception e) {
            log.warn("OCP agent on host {} does not answer: {}", hostId, e.getMessage());
            agent.setStatus(HostAgentStatus.OFFLINE);
        }
        hostAgentRepository.save(agent);
    }
}
