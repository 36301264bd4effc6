/*
 * Stand-in for the advanced widget framework's Proxy (com.sonyericsson.advancedwidget.framework),
 * outside code that no registry serves. Written from its callers: it forwards named calls to the
 * widget object it wraps.
 */
package com.sonyericsson.advancedwidget.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Calls the public methods of a widget object by name. The widget is loaded from another
 * package's class loader, so the host knows none of its types and reaches it only through this
 * class.
 */
public class Proxy {

    private final Object mTarget;

    /**
     * @param target The widget object.
     */
    protected Proxy(Map<String, Object> target) {
        mTarget = target;
    }

    /**
     * Calls the widget's method of the given name. With a null argument a method without
     * parameters is preferred; otherwise a method with one parameter that takes the argument is
     * called.
     *
     * @param name The method name.
     * @param arg The argument, or null.
     * @return What the method returned, or null if it returns nothing or the widget has no such
     *         method.
     * @throws RuntimeException What the method threw, wrapped if it is no RuntimeException.
     */
    protected final Object call(String name, Object arg) {
        Method method = findMethod(name, arg);
        if (method == null) {
            return null;
        }
        try {
            if (method.getParameterTypes().length == 0) {
                return method.invoke(mTarget);
            }
            return method.invoke(mTarget, arg);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException("Advanced widget call " + name + " failed", cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Advanced widget call " + name + " not allowed", e);
        }
    }

    private Method findMethod(String name, Object arg) {
        Method found = null;
        for (Method method : mTarget.getClass().getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 0 && arg == null) {
                found = method;
                break;
            }
            if (types.length == 1 && accepts(types[0], arg)) {
                found = method;
            }
        }
        if (found != null) {
            // The widget's class need not be public.
            found.setAccessible(true);
        }
        return found;
    }

    private static boolean accepts(Class<?> type, Object arg) {
        if (arg == null) {
            return !type.isPrimitive();
        }
        if (type.isPrimitive()) {
            return (type == int.class && arg instanceof Integer)
                    || (type == long.class && arg instanceof Long)
                    || (type == boolean.class && arg instanceof Boolean)
                    || (type == float.class && arg instanceof Float)
                    || (type == double.class && arg instanceof Double);
        }
        return type.isInstance(arg);
    }
}
