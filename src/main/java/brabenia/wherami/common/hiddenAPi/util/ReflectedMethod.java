/*
 * Describes the hidden methods to call by name and parameter types, and checks that a given
 * argument list fits those types before Tool invokes them reflectively.
 */
package brabenia.wherami.common.hiddenAPi.util;

import java.util.HashMap;
import java.util.Map;

public enum ReflectedMethod {
    IS_DUAL_BAND_SUPPORTED("isDualBandSupported"),
    SET_FREQUENCY_BAND("setFrequencyBand", int.class, boolean.class),
    GET_FREQUENCY_BAND("getFrequencyBand");

    private final String name;
    private final Class<?>[] argClasses;

    /**
     * Maps primitive types to their wrapper classes.
     */
    private static final Map<Class<?>, Class<?>> primitiveClassRef
            = new HashMap<Class<?>, Class<?>>();

    static {
        //Filling the map containing the data
        primitiveClassRef.put(Byte.TYPE, Byte.class);
        // Needed because reflective arguments arrive boxed: an int argument of 2 arrives as an
        // Integer, which int.class.isInstance rejects but Integer.class accepts.
        primitiveClassRef.put(Short.TYPE, Short.class);
        primitiveClassRef.put(Integer.TYPE, Integer.class);
        primitiveClassRef.put(Long.TYPE, Long.class);
        primitiveClassRef.put(Float.TYPE, Float.class);
        primitiveClassRef.put(Double.TYPE, Double.class);
        primitiveClassRef.put(Boolean.TYPE, Boolean.class);
        primitiveClassRef.put(Character.TYPE, Character.class);
    }

    private ReflectedMethod(final String name, final Class<?>... argClasses) {
        this.name = name;
        this.argClasses = argClasses;
    }

    public String getMethodName() {
        return name;
    }

    public Class<?>[] getMethodArgClasses() {
        return argClasses;
    }

    public boolean hasSufficientArgs(Object... args) {
        // Null arrays count as zero, so a call with no arguments matches a method with no
        // parameter types.
        final int expectedArgCount = (argClasses == null ? 0 : argClasses.length);
        final int actualArgCount = (args == null ? 0 : args.length);
        boolean isMatch = false;

        if (expectedArgCount == actualArgCount) {
            isMatch = true;
            for (int i = 0; i < actualArgCount; i++) {
                // Example: SET_FREQUENCY_BAND with (2, true) maps int and boolean to Integer and
                // Boolean, both isInstance checks pass and the result is true; a null argument
                // always fails isInstance.
                final Class<?> expectedArgClass = (primitiveClassRef.containsKey(argClasses[i])
                        ? primitiveClassRef.get(argClasses[i]) : argClasses[i]);
                if (!expectedArgClass.isInstance(args[i])) {
                    isMatch = false;
                    break;
                }
            }
        }
        return isMatch;
    }

    public boolean noArgs() {
        // True for the empty array left when the constructor gets no parameter classes.
        return (argClasses == null || (argClasses != null && argClasses.length == 0));
    }
}
