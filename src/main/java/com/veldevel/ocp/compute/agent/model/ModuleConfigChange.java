/*
 * Value for one change to an agent module config file, built from its stored entity. fromEntity
 * copies the fields and maps the entity's lowercase scope type and operation text to the enums;
 * text that matches no constant gives null.
 */
package com.veldevel.ocp.compute.agent.model;

import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentModuleConfigChangeEntity;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A change to one module config file of the agent, for every host or for one host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModuleConfigChange {
    private Long id;
    private ScopeType scopeType;
    /**
     * The host's inner IP for a HOST change; unused for a GLOBAL one.
     */
    private String scope;
    private Operation operation;
    private String fileName;
    private String content;

    public static ModuleConfigChange fromEntity(HostAgentModuleConfigChangeEntity entity) {
        return ModuleConfigChange.builder()
                .id(entity.getId())
                .scopeType(ScopeType.fromName(entity.getScopeType()))
                .scope(entity.getScope())
                .operation(Operation.fromName(entity.getOperation()))
                .fileName(entity.getFileName())
                .content(entity.getContent())
                .build();
    }

    @Getter
    @AllArgsConstructor
    public enum ScopeType {
        GLOBAL("global"),
        HOST("host");

        /**
         * Lowercase text form as stored in the entity.
         */
        private final String name;

        static ScopeType fromName(String name) {
            // Matches on the lowercase name field, not the constant name, so "global" gives GLOBAL
            // while "GLOBAL" or null gives null.
            return Arrays.stream(values()).filter(v -> v.name.equals(name)).findFirst().orElse(null);
        }
    }

    @Getter
    @AllArgsConstructor
    public enum Operation {
        UPSERT("upsert"),
        DELETE("delete");

        private final String name;

        static Operation fromName(String name) {
            // Same lookup for operations: "upsert" gives UPSERT and "delete" gives DELETE; null or
            // any other text gives null.
            return Arrays.stream(values()).filter(v -> v.name.equals(name)).findFirst().orElse(null);
        }
    }
}
