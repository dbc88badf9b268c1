/*
 * Serves a host's log alarm filters by reading them from the filter repository by host IP.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.LogAlarmFilter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OcpAlarmRuleServiceImpl implements IOcpAlarmRuleService {

    @Autowired
    private LogAlarmFilterRepository logAlarmFilterRepository;

    @Override
    public List<LogAlarmFilter> getLogFiltersByIP(String ip) {
        // Copies the result into a new ArrayList so the caller can sort or change it without
        // touching the list the repository returned.
        return new ArrayList<>(logAlarmFilterRepository.findByHostIp(ip));
    }
}
