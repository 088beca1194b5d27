// Stand-in for MPAndroidChart's PercentFormatter, for running the app under Robolectric: formats a value as a percentage with one decimal, e.g. "12.3 %".
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.charts.PieChart;

import java.text.DecimalFormat;

public class PercentFormatter extends ValueFormatter {

    private final DecimalFormat format = new DecimalFormat("###,###,##0.0");
    private final PieChart chart;

    /** The value is shown as it is, followed by " %" (the chart is kept, not read). */
    public PercentFormatter(PieChart chart) {
        this.chart = chart;
    }

    @Override
    public String getFormattedValue(float value) {
        return format.format(value) + " %";
    }
}
