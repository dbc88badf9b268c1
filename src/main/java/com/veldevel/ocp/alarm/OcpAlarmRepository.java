/*
 * Spring Data JPA repository for stored alarms, keyed by their generated id.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarm;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OcpAlarmRepository extends JpaRepository<OcpAlarm, Long> {
}
