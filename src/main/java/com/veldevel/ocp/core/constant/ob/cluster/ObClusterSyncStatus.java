/*
 * Cluster sync states, each with a lowercase text value, though cluster rows persist the constant
 * name instead.
 */
package com.veldevel.ocp.core.constant.ob.cluster;

public enum ObClusterSyncStatus {
    NORMAL("normal"), SYNCING("syncing");

    private final String value;

    ObClusterSyncStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
