// Stand-in for MPAndroidChart's ValueFormatter, for running the app under Robolectric: turns a chart value into label text.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    /** The plain decimal form of the value; subclasses format differently. */
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
