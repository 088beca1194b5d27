// Stand-in for MPAndroidChart's LineChart, for running the app under Robolectric: a plain View that keeps the data, axes and settings it is given; draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

public class LineChart extends View {

    private final XAxis xAxis = new XAxis() {
    };
    private final YAxis axisLeft = new YAxis() {
    };
    private final YAxis axisRight = new YAxis() {
    };
    private final Legend legend = new Legend() {
    };
    private LineData data;
    private float extraBottomOffset;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    /** In dp. */
    public void setExtraBottomOffset(float offset) {
        // Kept as given and never read back; the library converts this dp value to pixels when it
        // stores it.
        this.extraBottomOffset = offset;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }
}
