/*
 * Owner kind of an agent config property change, stored beside its service id.
 */
package com.veldevel.ocp.core.constant.parameter;

public enum ServiceType {
    HOST, OBCLUSTER;
}
