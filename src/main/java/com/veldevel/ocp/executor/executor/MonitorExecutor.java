package com.veldevel.ocp.executor.executor;

import com.veldevel.ocp.executor.model.alarm.Alarms;

/**
 * Calls to the monitor module of the agent on one managed host.
 */
public interface MonitorExecutor {

    /**
     * Alarms as reported by that host's monitor module.
     */
    Alarms getAlarms();
}
