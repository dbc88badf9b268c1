/*
 * Model of the agent installed on one host: its version, install and log paths, status, manager
 * and monitor ports, key times, software package and the processes it runs.
 */
package com.veldevel.ocp.compute.agent.model;

import com.veldevel.ocp.core.constant.compute.HostAgentStatus;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class HostAgent {
    private Long id;
    private Long hostId;
    private String hostInnerIpAddress;
    private String version;
    private String installHome;
    private String logHome;
    private OffsetDateTime lastAvailableTime;
    private OffsetDateTime lastInstallTime;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
    private HostAgentStatus status;
    private Integer managerPort;
    private Integer monitorPort;
    private Long softwarePackageId;
    private List<HostAgentProcess> processes;
}
