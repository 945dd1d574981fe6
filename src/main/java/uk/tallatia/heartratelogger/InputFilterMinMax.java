package uk.tallatia.heartratelogger;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects any edit that would leave the field holding a number outside min..max, taking the bounds
 * in either order.
 */
public class InputFilterMinMax implements InputFilter {

    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // attempt to parse the new string, and return null if we are in range
            String newValue = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            // The candidate text is the current text with the edit applied. An empty or
            // non-numeric result fails to parse and is rejected.
            int input = Integer.parseInt(newValue);
            // Returning null keeps the edit as typed; returning "" drops it.
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }

        // the new string is not the full number or we are out of range
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        // Inclusive range check that works whichever bound is larger, for example (60,1,5) is
        // true.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

}
