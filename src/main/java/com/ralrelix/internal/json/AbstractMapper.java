package com.ralrelix.internal.json;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for Serializer, and Deserializer.
 */
public abstract class AbstractMapper
{

	boolean strict;

	protected AbstractMapper(boolean strict) {
		super();
		this.strict = strict;
	}

	/**
	 * Type resolvers registered per type.
	 */
	protected final Map<Class<?>, TypeResolver> resolvers = new HashMap<Class<?>, TypeResolver>();


	/**
	 * Adapters registered per type; Void.class holds the default adapter.
	 */
	protected final Map<Class<?>, TypeAdapter> adapters = new HashMap<Class<?>, TypeAdapter>();


	/**
	 * Returns the result of a public name() method returning a String if
	 * the object has one, otherwise its toString().
	 */
	protected static String nameOf(final Object o) throws InvocationTargetException
	{
		if (o == null) {
			return null;
		} else {
			try {
				// getMethod sees only public methods, e.g. an enum's name(). An exception thrown
				// by name() itself propagates.
				Method m = o.getClass().getMethod("name");
				if ((m != null) && (m.getReturnType() == String.class)) {
					return (String) m.invoke(o);
				}
			} catch (NoSuchMethodException ignore ) {
			} catch (IllegalAccessException ignore) {
			}
			
			return o.toString();
		}
	}


	protected static List<Method> collectMethods(Class<?> sourceClass) {
		List<Method> methods;
		// Primitive types are not assignable to Object, so they get an empty list.
		if (Object.class.isAssignableFrom(sourceClass)) {
			methods = new ArrayList<Method>();
			Class<?> clazz = sourceClass;
			while (clazz != Object.class) {
				for (Method m : clazz.getDeclaredMethods()) {
					methods.add(m);
				}
				clazz = clazz.getSuperclass();
			}
		} else {
			methods = new ArrayList<Method>();
		}
		return methods;
	}


	/**
	 * Register an instance of TypeResolver. Every given type
	 * is registered.
	 * <p/>
	 * arguments:
	 * @resolver Implementation of TypeResolver.
	 * @types Types that should have this given resolver registered for.
	 */

	public final void registerResolver(TypeResolver resolver, final Class<?>... types) {
		int index = 0;
		// An empty types array registers nothing.
		for (index = 0; index < types.length; ++index) {
			Class<?> type = types[index];
			resolvers.put(type, resolver);
		}
	}


	// Register an instance serialization adapter with this factory.
	public final void registerAdapter(final TypeAdapter adapter, final Class<?>... types) {
		if (types.length == 0) {
			adapters.put(Void.class, adapter);
		} else {
			for (Class<?> t : types) {
				// A later registration for the same type replaces the earlier adapter.
				adapters.put(t, adapter);
			}
		}
	}


	// Reports whether a resolver is registered for the type.
	protected final boolean hasResolver(final Class<?> type) {
		if (resolvers.get(type) != null) {
			return true;
		}
		return false;
	}
}
