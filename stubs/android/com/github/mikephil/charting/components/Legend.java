// Stand-in for MPAndroidChart's Legend, for running the app under Robolectric: only whether it is shown and its text colour.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    /** Legends come only from a chart (through a subclass there). */
    protected Legend() {
    }
}
