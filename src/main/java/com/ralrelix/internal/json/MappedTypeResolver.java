package com.ralrelix.internal.json;

import java.util.HashMap;
import java.util.Map;

/**
 * A TypeResolver that looks the type up in a map keyed by the given
 * string, falling back to the requested type if no mapping exists.
 */
public final class MappedTypeResolver extends TypeResolver
{

    public MappedTypeResolver() {
    	super();
    }

    public Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();


    @Override
    final Class<?> resolveType(final Class<?> objectType, final String objectContent) {
        // Lookup is by exact string; a null content looks up the null key, which HashMap permits.
        Class<?> customClass = typeMap.get(objectContent);
        return (customClass == null) ? objectType : customClass;
    } 
}
