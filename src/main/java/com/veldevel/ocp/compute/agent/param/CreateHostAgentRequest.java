/*
 * Request to create a host agent record from a software package: version, install and log paths,
 * starting status and the two agent ports.
 */
package com.veldevel.ocp.compute.agent.param;

import com.veldevel.ocp.core.constant.compute.HostAgentStatus;

import lombok.Data;

@Data
public class CreateHostAgentRequest {
    private Long softwarePackageId;
    private String version;
    private String installHome;
    private String logHome;
    private HostAgentStatus initialStatus;
    private Integer mgragentPort;
    private Integer monagentPort;
}
