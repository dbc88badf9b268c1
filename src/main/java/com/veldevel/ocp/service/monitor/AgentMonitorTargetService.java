/*
 * Builds the config items that point a host's monitoring agent at one named service on that host.
 * The host is loaded through HostServiceManager, the service is found by exact name among the
 * host's services, and three keys are derived from the service type.
 */
package com.veldevel.ocp.service.monitor;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.executor.model.agent.ConfigItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Config items that point the agent's monitor at a load-balancer or DNS service on its host.
 */
@Service
public class AgentMonitorTargetService {

    @Autowired
    private HostServiceManager hostServiceManager;

    public List<ConfigItem> getRefreshAgentConfig(Long hostId, String serviceName) {
        HostEntity host = hostServiceManager.nullSafeGet(hostId);
        // Objects.equals lets a null name match only a null serviceName; when nothing matches,
        // NotFoundException names the requested service.
        HostServiceEntity service = host.getServices().stream()
                .filter(s -> Objects.equals(s.getName(), serviceName))
                .findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                        HostServiceEntity.class.getSimpleName(), serviceName));
        // The type's enum name is lowercased, so type OB_PROXY gives the prefix monagent.ob_proxy
        // and the key monagent.ob_proxy.service.name.
        String prefix = "monagent." + service.getType().name().toLowerCase();
        List<ConfigItem> ret = new ArrayList<>();
        ret.add(new ConfigItem(prefix + ".service.name", service.getName()));
        ret.add(new ConfigItem("monagent.host.ip", host.getInnerIpAddress()));
        // Uses the same lowercased type name, so OB_PROXY yields monagent.pipeline.ob_proxy.status
        // set to active.
        ret.add(new ConfigItem("monagent.pipeline." + service.getType().name().toLowerCase() + ".status", "active"));
        return ret;
    }
}
