/*
 * A cluster's view model. It holds ids, name, OB version, status, mode and sync status, with the
 * install, log disk and data disk paths grouped in Attributes.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterSyncStatus;

import lombok.Data;

@Data
public class Cluster {
    private Long id;
    private String name;
    private Long obClusterId;
    private String obVersion;
    private ObClusterStatus status;
    private ClusterMode clusterMode;
    private ObClusterSyncStatus syncStatus;
    private Attributes attributes;

    /**
     * Filled by ClusterModelMapper, which always sets it.
     */
    @Data
    public static class Attributes {
        private String installPath;
        private String logDiskPath;
        private String dataDiskPath;
    }
}
