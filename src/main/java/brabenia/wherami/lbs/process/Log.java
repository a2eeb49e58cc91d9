/*
 * Holds a single code, set from the clock when the class loads.
 */
package brabenia.wherami.lbs.process;

public class Log {
    public static long code = System.currentTimeMillis();
}
