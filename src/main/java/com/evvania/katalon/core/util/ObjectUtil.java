package com.evvania.katalon.core.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads members of objects whose classes do not expose them.
 */
public class ObjectUtil {

    /**
     * Calls the object's no-argument method of that name (declared on its class or a superclass, any
     * visibility); the default value when there is no such method or the call fails.
     */
    public static Object invokeGet(Object object, String methodName, Object defaultValue) {
        if (object == null) {
            return defaultValue;
        }
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method.invoke(object);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException | RuntimeException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * The value of the object's field of that name (declared on its class or a superclass, any
     * visibility); null when there is no such field.
     */
    public static Object getField(Object object, String fieldName) {
        if (object == null) {
            return null;
        }
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }
}
