// Stand-in for MPAndroidChart's LineData, for running the app under Robolectric: holds the one data set of a line chart.
package com.github.mikephil.charting.data;

public class LineData {

    private final LineDataSet dataSet;

    public LineData(LineDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public LineDataSet getDataSet() {
        return dataSet;
    }

    @Override
    public String toString() {
        return "LineData{" + dataSet + "}";
    }
}
