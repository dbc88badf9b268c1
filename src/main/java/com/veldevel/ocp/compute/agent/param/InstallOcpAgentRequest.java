/*
 * Request carrying the root and admin passwords for installing the agent.
 */
package com.veldevel.ocp.compute.agent.param;

import lombok.Data;

@Data
public class InstallOcpAgentRequest {
    private String rootPassword;
    private String adminPassword;
}
