/*
 * Looks up optional classes and calls them by reflection. getClassByName finds a class by name.
 * getInstance builds an object through the no-argument constructor, even a private one. invoke
 * picks a static method by name, checking each candidate's parameters against the runtime types of
 * the arguments through accepts and wrap.
 */
package com.zalnelia.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection helpers for classes that may be absent from a build.
 */
public class ClassUtils {

    /**
     * Returns null when no class of that name is in the build.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClassByName(String className) {
        try {
            // The cast is unchecked: T is never verified, so a wrong type fails later, where the
            // result is used.
            return (Class<T>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static String getClassTag(Class<?> clazz) {
        return Log.getTag(clazz);
    }

    public static <T> T getInstance(Class<T> clazz) throws ReflectiveOperationException {
        Constructor<T> constructor = clazz.getDeclaredConstructor();
        // setAccessible lets a private constructor be used; getDeclaredConstructor looks only at
        // this class and throws NoSuchMethodException when there is no no-argument constructor.
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Calls the static method of that name whose parameters accept the given arguments.
     */
    public static Object invoke(Class<?> clazz, String methodName, Object... args) throws ReflectiveOperationException {
        // Only methods declared on clazz itself are searched, not inherited ones, and the first
        // match in getDeclaredMethods order wins.
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                    && accepts(method.getParameterTypes(), args)) {
                method.setAccessible(true);
                // The receiver is null because the method is static; exceptions thrown inside the
                // method arrive wrapped in InvocationTargetException.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }

    public static boolean isInstanceOf(Object obj, Class<?> clazz) {
        // Also false for a null object, since isInstance(null) is false.
        return clazz != null && clazz.isInstance(obj);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        // Arity must match exactly, so a varargs method needs its array passed as one argument.
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            // A null argument is accepted for any parameter type.
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) return false;
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        // Arguments arrive boxed, so primitive parameters are compared through their box types: an
        // int parameter accepts an Integer but not a Long. void falls through unchanged.
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == char.class) return Character.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        return type;
    }
}
