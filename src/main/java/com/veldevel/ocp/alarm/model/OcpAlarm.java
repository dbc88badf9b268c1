/*
 * JPA entity for one alarm: a type, a level, an ACTIVE or INACTIVE status and a map of labels kept
 * as key and value rows in a side table joined on the alarm id. Two chained setters return the
 * alarm itself so calls can be strung together.
 */
package com.veldevel.ocp.alarm.model;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "ocp_alarm")
public class OcpAlarm {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long alarmId;
    private String alarmType;
    /**
     * Fetched eagerly, so labels are loaded with the alarm and can be read after the persistence
     * session ends.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "ocp_alarm_label", joinColumns = @JoinColumn(name = "alarm_id"))
    @MapKeyColumn(name = "label_key")
    @Column(name = "label_value")
    private Map<String, String> labels = new HashMap<>();
    private Integer level;
    /**
     * Stored as the constant's name rather than its ordinal.
     */
    @Enumerated(EnumType.STRING)
    private OcpAlarmStatus status;

    public OcpAlarm alarmType(String alarmType) {
        this.alarmType = alarmType;
        return this;
    }

    /**
     * Takes an OcpLabels, which is a string HashMap, and keeps that map itself as the labels.
     */
    public OcpAlarm labels(OcpLabels labels) {
        this.labels = labels;
        return this;
    }
}
