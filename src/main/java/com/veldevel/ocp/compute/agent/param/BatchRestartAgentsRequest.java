/*
 * Request body listing the ids of the hosts whose agents to restart.
 */
package com.veldevel.ocp.compute.agent.param;

import java.util.List;

import lombok.Data;

@Data
public class BatchRestartAgentsRequest {
    private List<Long> hostIds;
}
