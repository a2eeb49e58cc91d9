package garnenia;

/**
 * to mark no special content only for one activity or fragment
 * suppose util will be used in project level
 */
public class CommonConstant {
    private CommonConstant() {
    }

    /**
     * KB is 1024 and MB is 1048576.
     */
    public static final int KB = 1<<10, MB = 1<<20;
    /**
     * Lets log2(n) be computed as Math.log(n) / LN_TWO.
     */
    public static final double LN_TWO = Math.log(2);
}
