package com.ralrelix.internal.util;

import com.ralrelix.logging.Logger;
import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.callback.ReflectionUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PropertySetter<T> {

    private static Logger logger = LoggerFactory.getLogger(PropertySetter.class.getName());

    /** The target class that is being manipulated.*/
    private final Class<T> targetClass;

    private List<Method> setterMethods;


    public PropertySetter(final Class<T> targetClass)
    {
        this.targetClass = targetClass;
        ReflectionUtil.initialize(this.targetClass);
    }


    /**
     * Get a setter method for a property.
     * @param property target property.
     * @param valueClass setter must accept a parameter of this class.
     * @return method or null if no setter found.
     */
    private Method findSetter(final String property, final Class<?> valueClass) {
        String capitalized = property;
        if (property != null && property.length() != 0) {
            capitalized = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        }
        final String setterName = "set" + capitalized;

        for (Method m : getSetterMethods(targetClass)) {
            final String name = m.getName();
            final Class<?>[] params = m.getParameterTypes();

            if (params.length == 1
                    && setterName.equals(name)
                    && params[0].isAssignableFrom(valueClass)) {

                // Lets private and protected setters be invoked.
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    /**
     * Get all setters on the target class. The list is built once and cached.
     * @param targetClass target class.
     * @return list of setter methods for the target class.
     */
    private synchronized List<Method> getSetterMethods(final Class<?> targetClass) {
        // Built once per instance and reused on every later call; synchronized so concurrent first
        // calls do not both fill the list.
        if (setterMethods == null) {
            setterMethods = new ArrayList<Method>();
            Class<?> clazz = targetClass;

            while (clazz != Object.class) {
                for (Method m : clazz.getDeclaredMethods()) {
                    String name = m.getName();
                    // Any method starting with "set" is kept; arity and exact name are checked in
                    // findSetter.
                    if (name.startsWith("set")) {
                        setterMethods.add(m);
                    }
                }
                clazz = clazz.getSuperclass();
            }

        }
        return setterMethods;
    }

    /**
     * Set a property on an object to a given value using its setter.
     * Falls back to the primitive or wrapper type of the value if no setter matches.
     * @param o target object.
     * @param prop name of property.
     * @param value new property value.
     */
    public final void setProperty(T o, final String prop, final Object value) {
        // A null value sets nothing, since no class is available to match a setter.
        if (value != null) {
            Method method = findSetter(prop, value.getClass());
            // value.getClass() is always a wrapper type, and int.class does not accept
            // Integer.class, so setX(int) is found only by retrying with the primitive type.
            if (method == null) {
                final Class<?> clazz = value.getClass();
                Class<?> primitiveClazz = null;

                if (clazz == Integer.class) 			  primitiveClazz = Integer.TYPE;
                else if (clazz == Integer.TYPE) 		  primitiveClazz = Integer.class;
                else if (clazz == Long.class) 			  primitiveClazz = Long.TYPE;
                else if (clazz == Long.TYPE) 	  		  primitiveClazz = Long.class;
                else if (clazz == Boolean.class) 	 	  primitiveClazz = Boolean.TYPE;
                else if (clazz == Boolean.TYPE) 		  primitiveClazz = Boolean.class;
                else if (clazz == Double.class)		 	  primitiveClazz = Double.TYPE;
                else if (clazz == Double.TYPE) 			  primitiveClazz = Double.class;
                else if (clazz == Float.class) 			  primitiveClazz = Float.TYPE;
                else if (clazz == Float.TYPE)       	  primitiveClazz = Float.class;

                if (primitiveClazz != null) {
                    method = findSetter(prop, primitiveClazz);
                }
            }

            if (method != null) {
                try {
                    // invoke unboxes the wrapper for primitive parameters; any failure leaves the
                    // property unchanged.
                    method.invoke(o, value);
                } catch (Exception e) {
                    // failure to set the property is ignored
                }
            } else {
                // no matching setter; the value is ignored
            }
        }
    }
}
