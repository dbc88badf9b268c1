/*
 * Agent home directory and service name for starting an agent service over SSH.
 */
package com.veldevel.ocp.executor.model.agent.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StartAgentServiceRequest {
    private String agentHome;
    private String serviceName;
}
