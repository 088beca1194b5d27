// Stand-in for MPAndroidChart's PieData, for running the app under Robolectric: one data set plus how its values are labelled.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class PieData {

    private final PieDataSet dataSet;
    private ValueFormatter valueFormatter;
    private float valueTextSize = 13f;
    private List<Integer> valueTextColors;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    /** One colour per slice label, in slice order. */
    public void setValueTextColors(List<Integer> colors) {
        this.valueTextColors = colors;
    }

    @Override
    public String toString() {
        return "PieData{" + dataSet + ", valueFormatter=" + valueFormatter + ", valueTextSize=" + valueTextSize
                + ", valueTextColors=" + valueTextColors + "}";
    }
}
