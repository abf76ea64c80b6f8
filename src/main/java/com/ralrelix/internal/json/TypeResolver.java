package com.ralrelix.internal.json;

public class TypeResolver
{

    /** List of valid types for this resolver. */
    private final Class<?>[] types;


    /**
     * Create a new type resolver.
     *
     * @param types The valid types that should be resolved for this adapter.
     */
    public TypeResolver(final Class<?>... types) {
        this.types = types;
    }


    /**
     * Useful if your implementing subclass can discover the correct type
     * to use at run time based on JSON content. By default the given type
     * is returned.
     */
    Class<?> resolveType(final Class<?> type, final String json) {
        // Package-private, so only subclasses in this package can override it; the default ignores
        // the content.
        return type;
    }
}
