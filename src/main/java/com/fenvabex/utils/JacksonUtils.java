/*
 * Turns JSON text into typed objects through one shared ObjectMapper, which several threads can
 * use once it is configured.
 */
package com.fenvabex.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON binding over one shared Jackson ObjectMapper.
 */
public final class JacksonUtils {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JacksonUtils() {
    }

    /**
     * Reads the JSON document as an object of the class; a malformed document throws.
     */
    public static <T> T stringAsBean(String json, Class<T> beanClass) throws JsonProcessingException {
        // JsonProcessingException is an IOException. A JSON object read into ChannelsFeature
        // becomes its map entries.
        return OBJECT_MAPPER.readValue(json, beanClass);
    }
}
