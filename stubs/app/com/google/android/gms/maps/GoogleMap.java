// Stand-in for the Google Maps SDK (play-services-maps), which no registry here serves: just what MapsActivity calls.
// It keeps what it is given so that a run can read the markers and camera and fire the listeners.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraUpdate mCamera;
    private OnMapLongClickListener mLongClickListener;
    private OnMarkerDragListener mDragListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public void animateCamera(CameraUpdate update) {
        mCamera = update;
    }

    public CameraUpdate getCamera() {
        return mCamera;
    }

    // Zoom limits and the location layer change nothing a run can read.
    public void setMaxZoomPreference(float maxZoom) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mLongClickListener = listener;
    }

    public OnMapLongClickListener getOnMapLongClickListener() {
        return mLongClickListener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mDragListener = listener;
    }

    public OnMarkerDragListener getOnMarkerDragListener() {
        return mDragListener;
    }
}
