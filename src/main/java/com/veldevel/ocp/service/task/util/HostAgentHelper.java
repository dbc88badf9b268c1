/*
 * Static helpers around a host's agent: one decides from the recorded agent version whether the
 * agent reinstalls itself, and the others fetch the agent's manager or monitor port as a string
 * through Beans.
 */
package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.common.version.OcpVersion;
import com.veldevel.ocp.compute.agent.model.HostAgent;

import java.util.Optional;

public final class HostAgentHelper {

    /**
     * Parsed once when the class loads and shared by every call.
     */
    private static final OcpVersion SELF_REINSTALL_MIN_VERSION = OcpVersion.parse("3.2.0");

    private HostAgentHelper() {
    }

    /**
     * An agent at 3.2.0 or later reinstalls itself; a host without one is installed over SSH.
     */
    public static boolean useAgentSelfReinstall(Optional<HostAgent> hostAgent) {
        // An empty Optional short-circuits before any parsing; a present agent at exactly 3.2.0
        // compares as 0 and qualifies.
        return hostAgent.isPresent()
                && OcpVersion.parse(hostAgent.get().getVersion()).compareTo(SELF_REINSTALL_MIN_VERSION) >= 0;
    }

    /**
     * The port number is turned into its decimal string, so a manager port of 62888 becomes
     * "62888".
     */
    public static String getMgrAgentRuntimePort(Long hostId) {
        return String.valueOf(Beans.hostAgentService().getHostAgentByHostId(hostId).getManagerPort());
    }

    public static String getMonAgentRuntimePort(Long hostId) {
        return String.valueOf(Beans.hostAgentService().getHostAgentByHostId(hostId).getMonitorPort());
    }
}
