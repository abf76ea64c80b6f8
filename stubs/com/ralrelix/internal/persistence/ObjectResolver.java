// Stand-in for the vendor's proximity SDK part ObjectResolver: reads a JSON response body into an object.
package com.ralrelix.internal.persistence;

import com.ralrelix.internal.json.JsonMapper;

import java.io.UnsupportedEncodingException;

public class ObjectResolver {
    private final JsonMapper mapper;

    public ObjectResolver(JsonMapper mapper) {
        this.mapper = mapper;
    }

    /** The body as a type, or null when it is empty or does not parse as one. */
    public <T> T resolve(byte[] body, Class<T> type) {
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            return mapper.deserialize(type, new String(body, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
