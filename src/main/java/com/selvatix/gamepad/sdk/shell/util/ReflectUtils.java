/*
 * Reflection helpers that reach non-public members. invokeMethod looks only at methods declared on
 * the given class and turns any failure into a null result. getField and findMethod start at the
 * object's runtime class and climb the superclass chain, making the first match accessible.
 */
package com.selvatix.gamepad.sdk.shell.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public class ReflectUtils {
	public static Object invokeMethod(Class<?> class_, Object instance,
			String methodName, Object[] params, Class<?>... argClass) {
		Object result = null;
		try {
			// getDeclaredMethod ignores inherited methods, so class_ must be the class that
			// declares the method.
			Method method = class_.getDeclaredMethod(methodName, argClass);
			method.setAccessible(true);
			result = method.invoke(instance, params);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null here means either that the call failed or that the method returned null or was
		// void.
		return result;
	}
	
	public static Field getField(Object obj, String name) throws NoSuchFieldException {
        Class<?> klass = obj.getClass();
        // Searching from the runtime class upward means a subclass's member shadows a superclass
        // member of the same name; the loop ends after Object, when getSuperclass returns null.
        while (klass != null) {
            try {
                Field field = klass.getDeclaredField(name);

                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }

                return field;
            } catch (NoSuchFieldException ignore) {
                klass = klass.getSuperclass();
            }
        }

        throw new NoSuchFieldException("Field " + name + " not found in " + obj.getClass());
    }
	
	public static Method findMethod(Object obj, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> klass = obj.getClass();
        while (klass != null) {
            try {
                Method method = klass.getDeclaredMethod(name, parameterTypes);

                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }

                return method;
            } catch (NoSuchMethodException ignore) {
                klass = klass.getSuperclass();
            }
        }

        throw new NoSuchMethodException("Method " + name
                + " with parameters "
                + Arrays.asList(parameterTypes)
                + " not found in " + obj.getClass());
    }
}
