/*
 * Whether an alarm is active; stored by name on the alarm entity.
 */
package com.veldevel.ocp.alarm.model;

public enum OcpAlarmStatus {
    ACTIVE, INACTIVE;
}
