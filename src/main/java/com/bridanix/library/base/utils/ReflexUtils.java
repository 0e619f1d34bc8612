package com.bridanix.library.base.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflexUtils {

    /**
     * null where the class or the field is absent.
     */
    public static Object getStaticFieldValue(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * null where the class or the method is absent.
     */
    public static Object callStaticMethod(String className, String methodName) {
        try {
            Method method = Class.forName(className).getDeclaredMethod(methodName);
            method.setAccessible(true);
            return method.invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }
}
