/*
 * Service kinds a host carries, stored by name in host service rows.
 */
package com.veldevel.ocp.core.constant.compute;

public enum HostServiceType {
    OB_CLUSTER, OB_PROXY, BINLOG_SERVICE, OBLB, OBDNS, ARBITRATION, LOG_SERVICE;
}
