/*
 * Starts MapsActivity with parallel description, latitude and longitude arrays plus an isLock
 * flag, then takes its GoogleMap to check behaviour. With isLock true the map shows one marker per
 * lock. With isLock false a long click places a single marker, and that position and later drag
 * ends are sent to the Messenger passed in the intent.
 */
package com.jallebex.bluetoothcontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    /**
     * The map callback runs only when the main looper idles; without the idle the returned map
     * would be null.
     */
    private GoogleMap start(Intent intent) {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /**
     * The three arrays are matched by index: entry i of each describes the same lock.
     */
    private Intent intent(boolean isLock, String[] desc, double[] lat, double[] lon) {
        return new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)
                .putExtra("Lock_Desc", desc).putExtra("Lock_Lat", lat).putExtra("Lock_Lon", lon)
                .putExtra("isLock", isLock);
    }

    @Test
    public void showsAMarkerOnEachLock() {
        GoogleMap map = start(intent(true, new String[]{"Gate A", "Depot"},
                new double[]{-26.2041, 51.5007}, new double[]{28.0473, -0.1246}));

        List<Marker> markers = map.getMarkers();
        // Markers come in array order, so index 0 is the first lock.
        assertEquals(2, markers.size());
        assertEquals("Gate A", markers.get(0).getTitle());
        assertEquals(-26.2041, markers.get(0).getPosition().latitude, 0);
        assertEquals(-0.1246, markers.get(1).getPosition().longitude, 0);
    }

    @Test
    public void placingALockSendsItsPositionToTheMessenger() {
        final List<Object> sent = new ArrayList<>();
        // The handler runs on the main looper, so messages arrive only after it idles.
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> sent.add(msg.obj)));
        GoogleMap map = start(intent(false, new String[]{"Shed"}, new double[]{0}, new double[]{0})
                .putExtra("messenger", messenger));

        map.getOnMapLongClickListener().onMapLongClick(new LatLng(-26.1, 28.1));
        // The second long click adds no marker and sends nothing: the first position is the only
        // one.
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(-26.5, 28.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, map.getMarkers().size());
        assertEquals(1, sent.size());
        assertEquals(-26.1, ((LatLng) sent.get(0)).latitude, 0);

        Marker marker = map.getMarkers().get(0);
        marker.setPosition(new LatLng(-26.3, 28.3));
        // Ending a drag sends the marker's new position as the next message.
        map.getOnMarkerDragListener().onMarkerDragEnd(marker);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(28.3, ((LatLng) sent.get(1)).longitude, 0);
    }
}
