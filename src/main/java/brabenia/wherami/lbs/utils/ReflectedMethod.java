/*
 * Names methods to look up by reflection, each paired with its parameter types so that Tool can
 * match the declared signature. An entry given no types gets an empty array from the varargs.
 */
package brabenia.wherami.lbs.utils;

public enum ReflectedMethod {

  IS_DUAL_BAND_SUPPORTED("isDualBandSupported"),

  SET_FREQUENCY_BAND("setFrequencyBand", Integer.TYPE, Boolean.TYPE),

  GET_FREQUENCY_BAND("getFrequencyBand");

  private final String name;
  private final Class<?>[] argClasses;

  private ReflectedMethod(String name, Class<?>... argClasses) {
    this.name = name;
    this.argClasses = argClasses;
  }

  public String getMethodName() {
    return name;
  }

  public Class<?>[] getMethodArgClasses() {
    return argClasses;
  }

}
