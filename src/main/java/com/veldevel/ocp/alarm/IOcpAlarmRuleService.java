package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.LogAlarmFilter;

import java.util.List;

/**
 * Filters are looked up by host IP, not by host id.
 */
public interface IOcpAlarmRuleService {

    /**
     * The log alarm filters for the host with that IP, as a list the caller may sort.
     */
    List<LogAlarmFilter> getLogFiltersByIP(String ip);
}
