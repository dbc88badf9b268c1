/*
 * Spring Data JPA repository for log alarm filter rows; the finder's query comes from its method
 * name, matching the hostIp field.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.LogAlarmFilter;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LogAlarmFilterRepository extends JpaRepository<LogAlarmFilter, Long> {

    List<LogAlarmFilter> findByHostIp(String hostIp);
}
