/*
 * One alarm from the monitor module: its type and a map of label names to values.
 */
package com.veldevel.ocp.executor.model.alarm;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Alarm {
    private String alarmType;
    private Map<String, String> labels;
}
