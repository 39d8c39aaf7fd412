/*
 * Shows locks on a Google map, using parallel description, latitude and longitude arrays passed in
 * the starting intent. When isLock is true, every lock gets a marker and the camera fits them all.
 * Otherwise only index 0 is used, and the user positions that one lock by long-pressing or
 * dragging a marker. Each new position is sent back to the caller through the supplied Messenger
 * as a Message with arg1 = 1 and a LatLng in obj. A static field exposes the live instance while
 * it exists.
 */
package com.jallebex.bluetoothcontroller;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Parallel arrays: entry i of each describes the same lock. The loop in onMapReady assumes all
     * three are at least as long as Lock_Desc.
     */
    private String Lock_Desc[];
    private double Lock_Lon[];
    private double Lock_Lat[];
    /**
     * Chooses the mode: true shows every lock; false edits the position of the lock at index 0.
     */
    private boolean isLock;
    /**
     * Supplied by the starting component and used to send each chosen position back to it.
     */
    private Messenger mMessenger;

    /**
     * Set in onCreate and cleared in onDestroy, so it points at this activity only while the
     * activity is alive.
     */
    public static MapsActivity maps_activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        maps_activity = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        Bundle extras = getIntent().getExtras();

        // Without extras the arrays and messenger stay null, and onMapReady would then read them.
        if(extras !=null)
        {
            Lock_Desc = extras.getStringArray("Lock_Desc");
            Lock_Lon = extras.getDoubleArray("Lock_Lon");
            Lock_Lat = extras.getDoubleArray("Lock_Lat");
            isLock = extras.getBoolean("isLock");
            mMessenger = extras.getParcelable("messenger");
        }

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Markers are added only in onMapReady, after the map has loaded asynchronously.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        // The reference is cleared only if it still points to this instance, so a newer
        // MapsActivity created in the meantime keeps its reference.
        if(maps_activity == this) {
            maps_activity = null;
        }
        super.onDestroy();
    }

    // flag to keep track of whether the marker has been placed on the map
    boolean markerPlaced = false;

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Shows all locks, or a single draggable marker for positioning one lock.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // The bounds builder gathers every marker position, so a single camera update can show all
        // locks together.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if(isLock) {
            for(int i = 0; i < Lock_Desc.length; i++)
            {
                LatLng lockLocation = new LatLng(Lock_Lat[i], Lock_Lon[i]);

                MarkerOptions marker = new MarkerOptions().position(lockLocation).title(Lock_Desc[i])
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.lock_map));

                googleMap.addMarker(marker);
                builder.include(marker.getPosition());
            }

            // The bounds are fitted to a 1080 × 1920 px area with 0 padding.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 1080, 1920, 0);

            // Caps the zoom, so a single lock or locks at the same point, which give zero-size
            // bounds, stop at zoom level 20.
            googleMap.setMaxZoomPreference(20.0f);

            googleMap.animateCamera(cu);
        } else {
            double lat = Lock_Lat[0];
            double lon = Lock_Lon[0];

            // A position of exactly (0.0, 0.0) is treated as not set yet. Any other pair is shown
            // as an existing draggable marker.
            if(lat == 0.0 && lon == 0.0) {
                // Seeing that there is no current location of the Lock yet, we will
                // show a default location and the user
                // can long press to determine the desired location of the lock
                LatLng defaultLocation = new LatLng(-26.2127778, 28.0497707);
                googleMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(defaultLocation, 10));
                googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng latLng) {
                        // markerPlaced permits only one long-press marker; after that the position
                        // can change only by dragging.
                        if(!markerPlaced)
                        {
                            Marker longPress = googleMap.addMarker(new MarkerOptions()
                                    .position(latLng));
                            longPress.setDraggable(true);
                            markerPlaced = true;
                            // The first position is sent as soon as the marker is placed, so the
                            // caller gets a value even if the marker is never dragged.
                            Message msg = Message.obtain();
                            msg.arg1 = 1;
                            msg.obj = latLng;

                            try {
                                mMessenger.send(msg);
                            } catch (RemoteException e) {
                                Log.e("MapsActivity", "Messenger Exception", e);
                            }
                        }
                    }
                });
                Toast.makeText(getApplicationContext(), "Add marker with long press on location",
                        Toast.LENGTH_LONG).show();
            } else {
                LatLng lockLocation = new LatLng(lat, lon);

                MarkerOptions marker = new MarkerOptions().position(lockLocation).title(Lock_Desc[0])
                        .draggable(true);

                googleMap.addMarker(marker);
                builder.include(marker.getPosition());

                // Zoom 20 matches the maximum used in the all-locks view.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lockLocation, 20.0f));
            }

            // The listener applies to every draggable marker, both the long-press marker and the
            // existing lock marker. Only the drag end is reported, with the same arg1 = 1 message
            // used for placement.
            googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    Message msg = Message.obtain();
                    msg.arg1 = 1;
                    msg.obj = marker.getPosition();
                    try {
                        mMessenger.send(msg);
                    } catch (RemoteException e) {
                        Log.e("MapsActivity", "Messenger Exception", e);
                    }
                }
            });
            Toast.makeText(getApplicationContext(), "Marker can be dragged to certain location",
                    Toast.LENGTH_LONG).show();
        }
        // This adds the device's location layer. The lint annotation on the method suppresses the
        // missing-permission warning for this call.
        googleMap.setMyLocationEnabled(true);
    }
}
