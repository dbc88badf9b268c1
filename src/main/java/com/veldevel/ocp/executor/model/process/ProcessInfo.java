/*
 * One process reported by the agent: its pid, owner, start command, elapsed time in milliseconds,
 * ports and name.
 */
package com.veldevel.ocp.executor.model.process;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessInfo {
    private Integer pid;
    private String username;
    private String startCommand;
    private Long elapsedTimeMillis;
    private List<Integer> ports;
    private String name;
}
