// Stand-in for Google Maps' PatternItem (play-services-maps), for running the app under Robolectric: one element (gap or dash, with its length) of a line pattern.
package com.google.android.gms.maps.model;

public class PatternItem {

    private final String kind;
    private final float length;

    PatternItem(String kind, float length) {
        this.kind = kind;
        this.length = length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        PatternItem other = (PatternItem) o;
        return kind.equals(other.kind) && Float.floatToIntBits(length) == Float.floatToIntBits(other.length);
    }

    @Override
    public int hashCode() {
        return kind.hashCode() * 31 + Float.floatToIntBits(length);
    }

    @Override
    public String toString() {
        return "[" + kind + ": length=" + length + "]";
    }
}
