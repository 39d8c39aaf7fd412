// Stand-in for the Google Maps SDK (play-services-maps), which no registry here serves: just what MapsActivity calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, null, zoom);
    }

    // Width, height and padding only size the view; the stand-in draws nothing.
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds.getCenter(), bounds, Float.NaN);
    }
}
