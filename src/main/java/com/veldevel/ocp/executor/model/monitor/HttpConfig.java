/*
 * Per-call HTTP settings for agent requests, holding only a read timeout.
 */
package com.veldevel.ocp.executor.model.monitor;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HttpConfig {
    /** Read timeout in seconds. */
    private Integer readTimeout;
}
