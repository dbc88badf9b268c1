/*
 * Converts objects to and from JSON through one shared Jackson mapper. A write failure becomes an
 * UnexpectedException, while a failed read is logged and returns null.
 */
package com.veldevel.ocp.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class JsonUtils {

    /**
     * Registers the Jackson modules found on the classpath and ignores JSON fields the target type
     * lacks, so extra properties do not fail a read.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
        .findAndRegisterModules()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    public static String toJsonString(Object obj) {
        try {
            return OBJECT_MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, "write json", e.getMessage());
        }
    }

    public static String toJson(Object obj) {
        return toJsonString(obj);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        // Null, empty or whitespace-only input returns null without calling Jackson.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            // Malformed or mismatched JSON is logged at warn level and reads as null, so callers
            // must handle null both for blank and for bad input.
            log.warn("Failed to read json as {}: {}", type.getSimpleName(), e.getMessage());
            return null;
        }
    }
}
