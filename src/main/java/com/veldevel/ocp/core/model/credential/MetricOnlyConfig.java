/*
 * A username and password pair for a metric-only credential, with getters, setters and both
 * constructors.
 */
package com.veldevel.ocp.core.model.credential;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetricOnlyConfig {
    private String username;
    private String password;
}
