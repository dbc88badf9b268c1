/*
 * Contract for starting automatic agent reinstall tasks on a host, each returning the created task
 * instance.
 */
package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;

public interface HostAgentOperationService {

    TaskInstance autoReinstallHostAgentByHostId(long hostId, boolean isLatestVersion);

    TaskInstance autoReinstallHostAgentWithSystem(long hostId);
}
