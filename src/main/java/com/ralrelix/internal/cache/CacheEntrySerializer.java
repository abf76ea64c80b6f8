/*
 * Converts CacheEntry objects to and from JSON strings with a JsonMapper, logging and returning
 * null when either direction fails.
 */
package com.ralrelix.internal.cache;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.json.JsonMapper;
import com.ralrelix.internal.json.MappedTypeResolver;
import com.ralrelix.logging.InternalLogger;

public class CacheEntrySerializer<T> {

    private static final InternalLogger log = LoggerFactory.getInternalLogger(CacheEntrySerializer.class.getName());

    private JsonMapper mapper;

    /**
     * The resolver maps the entry's "value" property to clazz and is registered for CacheEntry on
     * both the serializer and the deserializer, so the generic value reads back as the same type
     * it was written as.
     */
    public CacheEntrySerializer(Class<T> clazz) {
        mapper = new JsonMapper();
        MappedTypeResolver resolver = new MappedTypeResolver();
        resolver.typeMap.put("value", clazz);
        Class[] entryTypes = {CacheEntry.class};
        mapper.deserializer.registerResolver(resolver, entryTypes);
        mapper.serializer.registerResolver(resolver, entryTypes);
    }

    /**
     * Any exception, including one from malformed data, is logged and turned into null, so callers
     * must handle a null entry.
     */
    public final CacheEntry<T> deserialize(String data) {
        CacheEntry<T> entry;
        try {
            entry = this.mapper.deserialize(CacheEntry.class, data);
        } catch (Exception e) {
            log.e("Problem deserializing cache entry", e);
            entry = null;
        }
        return entry;
    }

    public final String serialize(CacheEntry<T> data) {
        String ret;
        try {
            ret = this.mapper.serialize(data);
        } catch (Exception e) {
            log.e("Problem serializing cache entry", e);
            ret = null;
        }
        return ret;
    }
}
