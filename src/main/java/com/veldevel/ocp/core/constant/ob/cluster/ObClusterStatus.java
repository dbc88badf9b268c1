/*
 * Cluster lifecycle states, persisted by constant name in the ob_cluster status column.
 */
package com.veldevel.ocp.core.constant.ob.cluster;

public enum ObClusterStatus {
    CREATING, RUNNING, STOPPED;
}
