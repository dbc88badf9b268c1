package com.veldevel.ocp.core.constant.ob.cluster;

public enum ClusterMode {
    NORMAL, SHARED_STORAGE;

    /**
     * True for a cluster in shared-storage mode.
     */
    public static boolean ssMode(ClusterMode mode) {
        // A null mode yields false, so it is treated like NORMAL.
        return SHARED_STORAGE == mode;
    }
}
