/*
 * Checks SynchronizedCounter's shared list of panorama ids. addItemAndGet(area, point) returns the
 * count so far, valueID lists the ids collected in order, and clearList starts a new route.
 */
package brabenia.wherami.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

public class SynchronizedCounterTest {

    @Before
    public void setUp() {
        // The list is static and outlives a test, so it is emptied before each one.
        SynchronizedCounter.clearList();
    }

    /**
     * As the map samples a short route: per segment its ends and centre, then its ends and
     * quarters; the second segment starts where the first ends.
     */
    @Test
    public void eachNearestPanoramaPointIsCountedOnceInRouteOrder() {
        // The 16 samples repeat points: a twice, b four times and c twice, plus shared midpoints.
        // Only four ids result, so a repeat of an already counted nearest panorama adds nothing.
        float[] a = {3655, 2977}, b = {3656, 3120}, c = {3656, 3158};
        float[][] samples = {a, {3655.5f, 3048.5f}, b, a, {3655.25f, 3012.75f}, {3655.5f, 3048.5f}, {3655.75f, 3084.25f}, b,
                b, {3656, 3139}, c, b, {3656, 3129.5f}, {3656, 3139}, {3656, 3148.5f}, c};
        int count = 0;
        for (float[] xy : samples) {
            count = SynchronizedCounter.addItemAndGet(9003, xy);
        }
        assertEquals(Arrays.asList(3097L, 3098L, 3099L, 3100L), SynchronizedCounter.valueID());
        assertEquals(4, count);
    }

    @Test
    public void aNewRouteStartsFromNothingAndFloorsWithoutPanoramasCountNothing() {
        SynchronizedCounter.addItemAndGet(9003, new float[]{3655, 2977});
        SynchronizedCounter.clearList();

        // Area 1 counts 0, and after clearList the 9004 sample counts 1, so the 9003 sample from
        // before the clear is gone.
        assertEquals(0, SynchronizedCounter.addItemAndGet(1, new float[]{3655, 2977}));
        assertEquals(1, SynchronizedCounter.addItemAndGet(9004, new float[]{3160, 680}));
        assertEquals(Arrays.asList(4200L), SynchronizedCounter.valueID());
    }
}
