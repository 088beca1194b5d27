// Stand-in for MPAndroidChart's IndexAxisValueFormatter, for running the app under Robolectric: labels axis position i with the i-th string it was given.
package com.github.mikephil.charting.formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IndexAxisValueFormatter extends ValueFormatter {

    private final List<String> values;

    public IndexAxisValueFormatter(Collection<String> values) {
        this.values = values == null ? new ArrayList<String>() : new ArrayList<String>(values);
    }

    /** The label at the value rounded to an index, or "" where there is none. */
    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        if (index < 0 || index >= values.size()) {
            return "";
        }
        String label = values.get(index);
        return label == null ? "" : label;
    }
}
