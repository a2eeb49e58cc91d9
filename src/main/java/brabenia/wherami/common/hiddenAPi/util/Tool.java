/*
 * Invokes a ReflectedMethod on an instance or on a class and returns its result or null; null
 * means the arguments did not fit, lookup or invocation threw, or the method itself returned null.
 */
package brabenia.wherami.common.hiddenAPi.util;

import java.lang.reflect.Method;

public class Tool {

    public static Object reflectObjectMethod(Object obj, ReflectedMethod method) {
        // Passing null as the varargs array yields zero arguments, which only matches methods
        // without parameter types.
        return reflectObjectMethod(obj, method, null);
    }

    public static Object reflectObjectMethod(Object obj, ReflectedMethod method, Object... methodArgs) {
        // Runs outside the try, so a null obj throws instead of returning null.
        final Class<?> objClass = obj.getClass();
        final Class<?>[] methodArgClasses = method.getMethodArgClasses();

        try {
            if (method.hasSufficientArgs(methodArgs)) {
                if (method.noArgs()) {
                    // getDeclaredMethod finds only methods declared on obj's runtime class itself,
                    // not inherited ones.
                    final Method m = objClass.getDeclaredMethod(method.getMethodName());
                    return m.invoke(obj);
                } else {
                    final Method m = objClass.getDeclaredMethod(method.getMethodName(), methodArgClasses);
                    return m.invoke(obj, methodArgs);
                }
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, so callers see only the null result.
            e.printStackTrace();
        }
        return null;
    }

    public static Object reflectClassMethod(final Class<?> objClass, ReflectedMethod method) {
        return reflectClassMethod(objClass, method, null);
    }

    public static Object reflectClassMethod(final Class<?> objClass, ReflectedMethod method, Object... methodArgs) {
        final Class<?>[] methodArgClasses = method.getMethodArgClasses();

        try {
            if (method.hasSufficientArgs(methodArgs)) {
                if (method.noArgs()) {
                    final Method m = objClass.getDeclaredMethod(method.getMethodName());
                    // The null receiver means only static methods can be invoked this way.
                    return m.invoke(null);
                } else {
                    final Method m = objClass.getDeclaredMethod(method.getMethodName(), methodArgClasses);
                    return m.invoke(null, methodArgs);
                }
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }
}
