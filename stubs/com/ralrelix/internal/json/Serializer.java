// Stand-in for the vendor's proximity SDK part Serializer: writes an object's fields as JSON, through Gson. Static,
// transient and final fields are left out.
package com.ralrelix.internal.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Modifier;

public final class Serializer extends AbstractMapper {
    private final Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.FINAL).create();

    public Serializer(boolean strict) {
        super(strict);
    }

    /** A JSONObject, a JSONArray, or for a plain value its JSON text. */
    public Object serialize(Object object) throws SerializationException {
        try {
            JsonElement tree = gson.toJsonTree(object);
            if (tree.isJsonObject()) {
                return new JSONObject(tree.toString());
            }
            if (tree.isJsonArray()) {
                return new JSONArray(tree.toString());
            }
            return tree.toString();
        } catch (JSONException e) {
            throw new SerializationException(e);
        } catch (RuntimeException e) {
            throw new SerializationException(e);
        }
    }
}
