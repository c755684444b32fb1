// Stand-in for Google Maps' Polygon: a polygon on a map with its points and tag.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<LatLng> points;
    private Object tag;

    public Polygon(PolygonOptions options) {
        points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
