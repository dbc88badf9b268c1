/*
 * Contract for reading a host's agent alarms and downloading an alarm snapshot file.
 */
package com.veldevel.ocp.compute.agent;

import javax.ws.rs.core.Response;

public interface HostAgentAlarmManager {

    void getHostAgentAlarms(Long hostId);

    Response downloadAlarmSnapshot(String hostIp, String snapshotPath, Long hostId);
}
