/*
 * Invokes ReflectedMethod entries by reflection, either on an instance or statically on a class.
 * The argument count must match the entry's parameter types before any lookup. A count mismatch, a
 * missing method or an invocation error is logged or printed and becomes a null result, so a null
 * return cannot be told apart from a method that returned null or void.
 */
package brabenia.wherami.lbs.utils;

import java.lang.reflect.Method;

public class Tool {
	public static Object reflectObjectMethod(Object exeObj, ReflectedMethod method) {
		// Passes a null varargs array, which the overload treats as zero arguments.
		return reflectObjectMethod(exeObj, method, null);
	}

	public static Object reflectObjectMethod(Object exeObj, ReflectedMethod method, Object... methodArgs) {

		Class<?> iClass = exeObj.getClass();
		Class<?>[] methodArgClasses = method.getMethodArgClasses();
		// A null or empty parameter list both count as zero. For example, SET_FREQUENCY_BAND lists
		// 2 types, so exactly 2 arguments must be passed.
		int paramCount = methodArgClasses == null ? 0 : methodArgClasses.length;
		int argCount = methodArgs != null ? methodArgs.length : 0;
		if (paramCount != argCount) {
			android.util.Log.e("reflectObjectMethod", "Wrong parameter");
			return null; // 回傳null
		}
		Object res = null;
		try {
			Method iMethod = null;
			if (argCount > 0) {
				// getDeclaredMethod finds only methods declared on the runtime class itself, not
				// inherited ones.
				iMethod = iClass.getDeclaredMethod(method.getMethodName(), methodArgClasses);
				res = iMethod.invoke(exeObj, methodArgs); // 呼叫函式
			} else {
				iMethod = iClass.getDeclaredMethod(method.getMethodName());
				res = iMethod.invoke(exeObj); // 呼叫函式
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = null; // 回傳null
		}
		return res;
	}

	public static Object reflectClassMethod(Class<?> iClass, ReflectedMethod method) {
		return reflectClassMethod(iClass, method, null);
	}

	public static Object reflectClassMethod(Class<?> iClass, ReflectedMethod method, Object... methodArgs) {
		Class<?>[] methodArgClasses = method.getMethodArgClasses();
		int paramCount = methodArgClasses == null ? 0 : methodArgClasses.length;
		int argCount = methodArgs != null ? methodArgs.length : 0;
		if (paramCount != argCount) {
			android.util.Log.e("reflectObjectMethod", "Wrong parameter");
			return null; // 回傳null
		}
		Object res = null;
		try {
			Method iMethod = null;
			if (argCount > 0) {
				// Checks each reference-typed parameter against its argument. Primitive parameters
				// are skipped here, so a wrong boxed type is left to invoke, which throws, and the
				// catch returns null.
				for (int i = 0; i < methodArgs.length; i++) {
					if (!methodArgClasses[i].isPrimitive() && !methodArgClasses[i].isInstance(methodArgs[i])) {
						android.util.Log.e("reflectObjectMethod", "Wrong type of " + i + " parameter," + methodArgClasses[i] + ","
								+ (methodArgs[i] == null ? null : methodArgs[i].getClass()));
						return null;
					}
				}
				iMethod = iClass.getDeclaredMethod(method.getMethodName(), methodArgClasses);
				// A null receiver works only for static methods. For an instance method, invoke
				// throws and the result is null.
				res = iMethod.invoke(null, methodArgs); // 呼叫函式
			} else {
				iMethod = iClass.getDeclaredMethod(method.getMethodName());
				res = iMethod.invoke(null); // 呼叫函式
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = null; // 回傳null
		}
		return res;
	}
}
