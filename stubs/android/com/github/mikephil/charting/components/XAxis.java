// Stand-in for MPAndroidChart's XAxis, for running the app under Robolectric: keeps the label settings it is given.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class XAxis extends ComponentBase {

    private ValueFormatter valueFormatter = new ValueFormatter() {
    };
    private boolean drawGridLines = true;
    private int labelCount = 6;
    private XAxisPosition position = XAxisPosition.TOP;
    private float granularity = 1f;
    private float labelRotationAngle = 0f;

    /** Axes come only from a chart (through a subclass there). */
    protected XAxis() {
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public int getLabelCount() {
        return labelCount;
    }

    /**
     * Stored as given; the library clamps the count to between 2 and 25.
     */
    public void setLabelCount(int count) {
        this.labelCount = count;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }

    public void setLabelRotationAngle(float angle) {
        this.labelRotationAngle = angle;
    }

    @Override
    public String toString() {
        return "XAxis{labelCount=" + labelCount + ", position=" + position + ", granularity=" + granularity
                + ", labelRotationAngle=" + labelRotationAngle + ", drawGridLines=" + drawGridLines + "}";
    }

    /**
     * Only two positions here; the library's enum also has BOTH_SIDED, TOP_INSIDE and
     * BOTTOM_INSIDE.
     */
    public enum XAxisPosition {
        TOP, BOTTOM
    }
}
