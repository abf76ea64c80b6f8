// Stand-in for the vendor's proximity SDK part ReflectionUtil.
package com.ralrelix.callback;

public final class ReflectionUtil {
    private ReflectionUtil() {
    }

    /** Loads the class and runs its static initializers. */
    public static <T> void initialize(Class<T> clazz) {
        try {
            Class.forName(clazz.getName(), true, clazz.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
