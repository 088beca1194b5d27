// Stand-in for MPAndroidChart's PieEntry, for running the app under Robolectric: the value of one pie slice.
package com.github.mikephil.charting.data;

public class PieEntry {

    private final float value;

    public PieEntry(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "PieEntry{value=" + value + "}";
    }
}
