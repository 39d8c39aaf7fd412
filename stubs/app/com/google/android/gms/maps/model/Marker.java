// Stand-in for the Google Maps SDK (play-services-maps), which no registry here serves: just what MapsActivity calls.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng mPosition;
    private final String mTitle;
    private boolean mDraggable;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mDraggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    // A drag moves the marker; the map then calls onMarkerDragEnd.
    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public boolean isDraggable() {
        return mDraggable;
    }
}
