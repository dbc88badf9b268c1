package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OcpAlarmService {

    @Autowired
    private OcpAlarmRepository ocpAlarmRepository;

    /**
     * Stores the alarm and returns it with its id.
     */
    public OcpAlarm create(OcpAlarm alarm) {
        // The identity column assigns alarmId on insert, so use the returned instance to read it.
        return ocpAlarmRepository.save(alarm);
    }
}
