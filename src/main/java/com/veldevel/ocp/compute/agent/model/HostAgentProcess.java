/*
 * Model of one process the agent runs on a host, with its pid, user, start command, ports, timing,
 * status and resource specs.
 */
package com.veldevel.ocp.compute.agent.model;

import com.veldevel.ocp.core.constant.compute.HostAgentProcessStatus;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class HostAgentProcess {
    private Long id;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
    private Long hostId;
    private String alias;
    private Integer pid;
    private String user;
    private String startCommand;
    private String ports;
    private Long elapsedTime;
    private OffsetDateTime lastActiveTime;
    /**
     * STARTED or STOPPED, the two values of HostAgentProcessStatus.
     */
    private HostAgentProcessStatus status;
    private Boolean operable;
    private String logFilePattern;
    private String cpuSpec;
    private String memSpec;
}
