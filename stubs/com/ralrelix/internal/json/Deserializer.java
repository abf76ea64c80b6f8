// Stand-in for the vendor's proximity SDK part Deserializer: reads JSON into an object of a type, through Gson.
// A field whose type a registered TypeResolver replaces is read as that type.
package com.ralrelix.internal.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class Deserializer extends AbstractMapper {
    private final Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.FINAL).create();

    public Deserializer(boolean strict) {
        super(strict);
    }

    public <X> X deserialize(Class<X> type, String json) throws MappingException {
        try {
            JsonElement tree = new JsonParser().parse(json);
            X object = gson.fromJson(tree, type);
            TypeResolver resolver = resolvers.get(type);
            if (resolver != null && object != null && tree.isJsonObject()) {
                resolveFields(object, tree.getAsJsonObject(), resolver);
            }
            return object;
        } catch (RuntimeException e) {
            throw new MappingException(e);
        } catch (IllegalAccessException e) {
            throw new MappingException(e);
        }
    }

    private void resolveFields(Object object, JsonObject tree, TypeResolver resolver) throws IllegalAccessException {
        for (Class<?> clazz = object.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT | Modifier.FINAL)) != 0 || !tree.has(field.getName())) {
                    continue;
                }
                Class<?> resolved = resolver.resolveType(field.getType(), field.getName());
                if (resolved != field.getType()) {
                    field.setAccessible(true);
                    field.set(object, gson.fromJson(tree.get(field.getName()), resolved));
                }
            }
        }
    }
}
