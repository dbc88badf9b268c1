/*
 * Fixed keys for Context entries. Each constant carries the snake_case string that Context stores
 * it under, so a ContextKey and its string address the same entry.
 */
package com.veldevel.ocp.core.task.common;

import lombok.Getter;

@Getter
public enum ContextKey {
    HOST_ID("host_id"),
    HOST_IDS("host_ids"),
    HOST_IP("host_ip"),
    IS_REINSTALL_HOST_AGENT("is_reinstall_host_agent"),
    IS_UPGRADE_HOST_AGENT("is_upgrade_host_agent"),
    OCP_AGENT_INSTALL_VERSION("ocp_agent_install_version"),
    OCP_AGENT_ORIGIN_VERSION("ocp_agent_origin_version"),
    PASSWORD("password"),
    RPM_NAME("rpm_name"),
    SOFTWARE_PACKAGE_ID("software_package_id"),
    SSH_PORT("ssh_port"),
    USE_HOST_KEY("use_host_key");

    private final String value;

    ContextKey(String value) {
        this.value = value;
    }
}
