/*
 * Conditions under which an agent process is started: always, or once a given service is deployed.
 */
package com.veldevel.ocp.core.constant.compute;

public enum HostAgentProcessStartMode {
    ALWAYS, OB_DEPLOYED, OB_PROXY_DEPLOYED, BINLOG_SERVICE_DEPLOYED, LOG_SERVICE_DEPLOYED;
}
