/*
 * A batch of module config files to change on the agent, each with an operation, a file name and
 * content.
 */
package com.veldevel.ocp.executor.model.agent.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChangeModuleConfigRequest {
    private List<ModuleConfig> moduleConfigs;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ModuleConfig {
        /**
         * Kept as a plain string, so nothing here limits which operations are sent.
         */
        private String operation;
        private String fileName;
        private String content;
    }
}
