/*
 * The list of alarms the monitor executor returns.
 */
package com.veldevel.ocp.executor.model.alarm;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Alarms {
    private List<Alarm> contents;
}
