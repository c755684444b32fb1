// Stand-in for Google Maps' BitmapDescriptor: a marker image, kept as the resource id or bitmap it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{" + source + "}";
    }
}
