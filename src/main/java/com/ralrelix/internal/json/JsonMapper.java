package com.ralrelix.internal.json;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JsonMapper serializes Java objects to JSON and deserializes JSON
 * into Java objects.
 */
public final class JsonMapper {
    /**
     * Deserializes JSON back into a java object.
     */
    public final Deserializer deserializer;

    /**
     * Serializes a java object to JSON.
     */
    public final Serializer serializer;

    /**
     * Creates a strict mapper.
     */
    public JsonMapper() {
        // Strict mode is the default; only toPrettyJson builds a non-strict mapper.
        this(true);
    }

    private JsonMapper(final boolean strict) {
        this.deserializer = new Deserializer(strict);
        this.serializer = new Serializer(strict);
    }

    /**
     * Converts an object to a JSON string that is suitable to print to something a user can read.
     *
     * @param object Object to convert to JSON.
     * @param indentFactor Number of spaces to add to each level of indentation of values in the JSON.
     * @return the JSON string representation of the object, or something in case of error.
     */
    public static String toPrettyJson(final Object object, int indentFactor) {
        String jsonString = null;
        if (object == null) {
            jsonString = "null";
        } else {
            try {
                JsonMapper mapper = new JsonMapper(false);
                // Arrays, Sets and Lists are expected to serialize to JSONArray and all else to
                // JSONObject; a mismatched cast is caught below.
                if (object.getClass().isArray() || object instanceof Set || object instanceof List) {
                    JSONArray array = (JSONArray) mapper.serializer.serialize(object);
                    // An indentFactor of zero or less gives compact single-line output.
                    jsonString = (indentFactor > 0) ? array.toString(indentFactor) : array.toString();
                } else {
                    JSONObject o = (JSONObject) mapper.serializer.serialize(object);
                    jsonString = (indentFactor > 0) ? o.toString(indentFactor) : o.toString();
                }
            } catch (Exception e) {
                // Errors never reach the caller; a placeholder naming the class is returned
                // instead.
                e.printStackTrace();
                jsonString = "-- toString() Failed --  " + object.getClass().getName();
            }
        }
        return jsonString;
    }

    /**
     * Deserializes a string into a Java object.
     *
     * @param type Type to realize the serialized value from
     * @param json Serialized value
     * @param <X>  Type to deserialize
     * @return Deserialized java object
     * @throws MappingException
     */
    public final <X> X deserialize(Class<X> type, String json) throws MappingException {
        return deserializer.deserialize(type, json);
    }

    /**
     * Serializes an object into a JSON string.
     *
     * @param o The object to serialize.
     * @return Serialized string, or null if the object is null.
     * @throws SerializationException if there was an error serializing.
     */
    public final String serialize(Object o) throws SerializationException {
        Serializer serializer = this.serializer;
        // A null object gives null here, unlike toPrettyJson, which returns the text "null".
        return o == null ? null : serializer.serialize(o).toString();
    }

    /**
     * Register a serialization adapter.
     *
     * @param adapter Adapter to register.
     * @param types   Types to register this adapter with. If none are given the adapter is registered
     *                as the default adapter.
     */
    public final void registerAdapter(final TypeAdapter adapter, final Class<?>... types) {
        // Both directions share the adapter, so a serialized value reads back through the same
        // mapping.
        deserializer.registerAdapter(adapter, types);
        serializer.registerAdapter(adapter, types);
    }
}
