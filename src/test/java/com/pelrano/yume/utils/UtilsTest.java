/*
 * Checks that Utils.roundToNext01 leaves an exact hundredth such as 0.07 unchanged and raises
 * 0.071 to 0.08.
 */
package com.pelrano.yume.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void roundsUpToTheNextHundredthOnlyWhatLiesAboveOne() {
        assertEquals(0.07f, Utils.roundToNext01(0.07f), 0f);
        assertEquals(0.08f, Utils.roundToNext01(0.071f), 0f);
    }
}
