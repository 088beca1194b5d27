// Stand-in for MPAndroidChart's Description, for running the app under Robolectric: the chart's caption text.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    private String text = "Description Label";

    /** Descriptions come only from a chart (through a subclass there). */
    protected Description() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
