/*
 * Maps an ObClusterEntity to the Cluster view model field by field.
 */
package com.veldevel.ocp.obops.cluster.util;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.model.Cluster;

public final class ClusterModelMapper {

    private ClusterModelMapper() {
    }

    /**
     * Attributes is always created, even when all three paths are null, so callers can read it
     * without a null check. A null entity throws NullPointerException.
     */
    public static Cluster toDto(ObClusterEntity entity) {
        Cluster cluster = new Cluster();
        cluster.setId(entity.getId());
        cluster.setName(entity.getName());
        cluster.setObClusterId(entity.getObClusterId());
        cluster.setObVersion(entity.getObVersion());
        // Status, mode and sync status are passed on as the same enum values, with no conversion.
        cluster.setStatus(entity.getStatus());
        cluster.setClusterMode(entity.getClusterMode());
        cluster.setSyncStatus(entity.getSyncStatus());
        Cluster.Attributes attributes = new Cluster.Attributes();
        attributes.setInstallPath(entity.getInstallPath());
        attributes.setLogDiskPath(entity.getLogDiskPath());
        attributes.setDataDiskPath(entity.getDataDiskPath());
        cluster.setAttributes(attributes);
        return cluster;
    }
}
