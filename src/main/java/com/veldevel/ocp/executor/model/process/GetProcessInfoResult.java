/*
 * The processes the agent reports for a lookup by name, as a list.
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
public class GetProcessInfoResult {
    private List<ProcessInfo> processInfoList;
}
