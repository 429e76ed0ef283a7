package com.evvania.katalon.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.evvania.katalon.core.util.internal.JsonUtil;

/**
 * Builds a JSON value step by step, e.g. {@code JsonBuilder.object().property("type", "FREE").toJson()}.
 */
public class JsonBuilder<T> {

    private final T value;

    private JsonBuilder(T value) {
        this.value = value;
    }

    public static JsonBuilder<Map<String, Object>> object() {
        return new JsonBuilder<>(new LinkedHashMap<>());
    }

    /**
     * Sets a property of the object being built; a later call with the same name replaces the value.
     */
    @SuppressWarnings("unchecked")
    public JsonBuilder<T> property(String name, Object propertyValue) {
        ((Map<String, Object>) value).put(name, propertyValue);
        return this;
    }

    public String toJson() {
        return JsonUtil.toJson(value);
    }
}
