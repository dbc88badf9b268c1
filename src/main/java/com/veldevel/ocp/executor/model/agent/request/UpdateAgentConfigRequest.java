package com.veldevel.ocp.executor.model.agent.request;

import java.util.ArrayList;
import java.util.List;

import com.veldevel.ocp.executor.model.agent.ConfigItem;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateAgentConfigRequest {
    /**
     * Builder.Default keeps the list non-null when built without configs. setConfigs(null) can
     * still clear it, which is why addConfig checks for null.
     */
    @Builder.Default
    private List<ConfigItem> configs = new ArrayList<>();

    /**
     * Appends the item; a key added twice is sent twice, in the order added.
     */
    public void addConfig(String key, String value) {
        if (configs == null) {
            configs = new ArrayList<>();
        }
        configs.add(new ConfigItem(key, value));
    }
}
