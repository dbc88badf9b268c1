/*
 * Contract for changing a host agent's configuration: refreshing it, starting and stopping its
 * monitors, log cleaner and log tailer, toggling modules and applying config items. Extra config
 * can be added by registering providers that each supply items per host.
 */
package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.agent.ConfigItem;

import java.util.List;

public interface HostAgentConfigManager {

    /**
     * Supplies config items for a host; every provider's items go into the agent config request.
     */
    @FunctionalInterface
    interface HostPropertiesProvider {
        /**
         * Called with the host entity and returns the config items to add for that host.
         */
        List<ConfigItem> propertiesByHost(HostEntity host);
    }

    /**
     * Registers one more provider whose items are added to each host's agent config.
     */
    void addHostPropertiesProvider(HostPropertiesProvider hostPropertiesProvider);

    void refreshAgentConfig(Long hostId);

    /**
     * Overload that also takes config items given by the caller.
     */
    void refreshAgentConfig(Long hostId, List<ConfigItem> configItems);

    void refreshAgentObLogAlarmFilterConfig(Long hostId);

    void startHostMonitor(Long hostId);

    void stopHostMonitor(Long hostId);

    void activeObModule(Long hostId);

    void inactiveObModule(Long hostId);

    void startObProxyMonitor(Long hostId);

    void stopObProxyMonitor(Long hostId);

    void startLogProxyMonitor(Long hostId);

    void stopLogProxyMonitor(Long hostId);

    void startLogServiceMonitor(Long hostId);

    void stopLogServiceMonitor(Long hostId);

    void startObLogCleaner(Long hostId);

    void stopObLogCleaner(Long hostId);

    void startObLogTailer(Long hostId);

    void stopObLogTailer(Long hostId);

    /**
     * Applies the items through an executor the caller already holds; the overload below takes a
     * host id instead.
     */
    void configAgent(AgentExecutor agentExecutor, List<ConfigItem> configItems);

    void configAgent(Long hostId, List<ConfigItem> configItems);

    /**
     * Activates or inactivates the collect module with the given configs.
     */
    void activeCollectModule(Long hostId, List<String> configs);

    void inactiveCollectModule(Long hostId, List<String> configs);
}
