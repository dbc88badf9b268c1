/*
 * Host details reported by the agent; here this is only the OS platform family.
 */
package com.veldevel.ocp.executor.model.compute;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HostInfoResult {
    private String osPlatformFamily;
}
