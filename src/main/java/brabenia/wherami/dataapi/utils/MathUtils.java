/*
 * Float geometry helpers for point distance and axis-aligned rectangle overlap, plus rounding an
 * int up to a power of two.
 */
package brabenia.wherami.dataapi.utils;

public class MathUtils {

    public static float dis(float x1, float y1, float x2, float y2) {
        float disx = x1 - x2;
        float disy = y1 - y2;
        return (float) Math.sqrt(disx * disx + disy * disy);
    }

    public static boolean intersect(float[] rect1, float[] rect2) {
        if (rect1.length != 4) throw new IllegalArgumentException();
        if (rect2.length != 4) throw new IllegalArgumentException();

        return intersect(rect1[0], rect1[1], rect1[2], rect1[3], rect2[0], rect2[1], rect2[2], rect2[3]);

    }

    /**
     * Decrements, spreads the top set bit into all lower bits, then adds one. 5 becomes 4, then 7,
     * then 8, while 8 stays 8. 0 gives 0, and inputs above 2^30 overflow to a negative value.
     */
    public static int getNextNearestPowerTwo(int i) {
    	--i;
        i |= i >> 1;
        i |= i >> 2;
        i |= i >> 4;
        i |= i >> 8;
        i |= i >> 16;
        return i+1;	
    }
    
    public static boolean intersect(float left1, float top1, float right1, float bottom1,
                                    float left2, float top2, float right2, float bottom2) {
        // Rectangles that only touch, such as right1 equal to left2, count as intersecting.
        return !(right1 < left2 || bottom1 < top2 || left1 > right2 || top1 > bottom2);
    }
}
