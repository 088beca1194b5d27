// Stand-in for MPAndroidChart's YAxis, for running the app under Robolectric: only whether it is shown and its text colour.
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {

    /** Axes come only from a chart (through a subclass there). */
    protected YAxis() {
    }
}
