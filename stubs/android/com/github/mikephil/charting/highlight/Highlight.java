// Stand-in for MPAndroidChart's Highlight, for running the app under Robolectric: the type of a highlighted value; the app only ever passes null, so none are made.
package com.github.mikephil.charting.highlight;

public final class Highlight {

    private Highlight() {
    }
}
