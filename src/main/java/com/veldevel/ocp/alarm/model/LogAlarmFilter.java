package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * A log alarm rule for the agent's log tailer on one host: log lines with the keywords raise
 * the alarm type.
 */
@Data
@Entity
@Table(name = "log_alarm_filter")
public class LogAlarmFilter {
    /**
     * id and hostIp stay out of JSON, so a serialized filter carries only alarmType and keywords.
     */
    @JsonIgnore
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @JsonIgnore
    private String hostIp;
    private String alarmType;
    private String keywords;
}
