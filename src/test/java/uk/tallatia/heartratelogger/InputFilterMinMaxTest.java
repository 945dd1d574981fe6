/*
 * Checks InputFilterMinMax by feeding it one typed chunk added after the text a field already
 * holds. A null result keeps the edit and an empty string drops it. Bounds may come as strings or
 * ints, and in either order.
 */
package uk.tallatia.heartratelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputFilterMinMaxTest {

    // What the filter makes of typing the text after what the field already holds.
    private static CharSequence type(InputFilterMinMax filter, String held, String typed) {
        // The held text is the destination, replaced at its end, so the filter judges held +
        // typed; for example "6" + "1" is 61, which is over 60.
        return filter.filter(typed, 0, typed.length(), new SpannableStringBuilder(held), held.length(), held.length());
    }

    @Test
    public void keepsEditsThatLeaveANumberInRange() {
        InputFilterMinMax filter = new InputFilterMinMax("1", "60");
        assertNull(type(filter, "", "1"));
        assertNull(type(filter, "6", "0"));
        assertNull(type(filter, "2", "5"));
    }

    @Test
    public void dropsEditsOutOfRangeOrNotANumber() {
        InputFilterMinMax filter = new InputFilterMinMax("1", "60");
        assertEquals("", type(filter, "", "0"));
        assertEquals("", type(filter, "6", "1"));
        assertEquals("", type(filter, "", "-"));
        assertEquals("", type(filter, "1", "a"));
    }

    @Test
    public void takesBoundsInEitherOrder() {
        // Even with reversed bounds 60, 1, the filter accepts 1 and 60 and rejects 61 and 0.
        InputFilterMinMax filter = new InputFilterMinMax(60, 1);
        assertNull(type(filter, "", "1"));
        assertNull(type(filter, "6", "0"));
        assertEquals("", type(filter, "6", "1"));
        assertEquals("", type(filter, "", "0"));
    }
}
