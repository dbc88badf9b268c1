package com.veldevel.ocp.core.task.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.ToString;

/**
 * String values and string lists passed to the steps of a flow. A ContextKey is stored under its
 * getValue(), so put(ContextKey.HOST_ID, v) and get("host_id") refer to the same entry.
 */
@ToString
public class Context {
    /**
     * Insertion-ordered, so toString shows entries in first-put order. Values and lists are
     * separate, so one key can hold both.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, List<String>> lists = new LinkedHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(ContextKey key, String value) {
        put(key.getValue(), value);
    }

    // The list is copied, so later changes to the caller's list do not reach the context.
    public void putList(String key, List<String> value) {
        // A null list is stored as null, so getList returns null for it, the same as for a key
        // never put.
        lists.put(key, value == null ? null : new ArrayList<>(value));
    }

    public void putList(ContextKey key, List<String> value) {
        putList(key.getValue(), value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public String get(ContextKey key) {
        return get(key.getValue());
    }

    public List<String> getList(String key) {
        return lists.get(key);
    }

    public List<String> getList(ContextKey key) {
        return getList(key.getValue());
    }
}
