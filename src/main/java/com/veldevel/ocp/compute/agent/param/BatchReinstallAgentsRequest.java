/*
 * Request body listing the hosts whose agents to reinstall, with a file name.
 */
package com.veldevel.ocp.compute.agent.param;

import java.util.List;

import lombok.Data;

@Data
public class BatchReinstallAgentsRequest {
    private List<Long> hostIds;
    private String fileName;
}
