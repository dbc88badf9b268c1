/*
 * Builds the operator that starts, stops and probes the given host process.
 */
package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessEntity;

public interface ProcessOperatorFactory {

    ProcessOperator create(HostProcessEntity processEntity);
}
