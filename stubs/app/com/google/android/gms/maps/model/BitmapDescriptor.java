// Stand-in for the Google Maps SDK (play-services-maps), which no registry here serves: just what MapsActivity calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
