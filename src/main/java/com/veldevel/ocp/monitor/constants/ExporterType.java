/*
 * Kinds of exporter, stored by constant name, so stored rows keep the old name if a constant is
 * renamed.
 */
package com.veldevel.ocp.monitor.constants;

public enum ExporterType {
    HOST_MONITOR, AGENT_MONITOR, OB_CLUSTER, OB_PROXY, LOG_PROXY, OB_LB, OB_DNS, LOG_SERVICE;
}
