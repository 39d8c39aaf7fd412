/*
 * Keeps events in a local file and uploads events to the server. Stored events are written with
 * Event.getLockJsonString as one JSON array and passed to FileStorage together with a byte form of
 * the current user id. A token must therefore be set in SoG_Rest before storing or reading.
 * AppendEvents reads the stored list, adds new events after it and rewrites the whole file, while
 * uploadEventsToServer works only on the list it is given.
 */
package com.jallebex.bluetoothcontroller.SoG;

import android.content.Context;
import android.util.Log;

import com.jallebex.bluetoothcontroller.HTTPInterface;
import com.jallebex.bluetoothcontroller.Network.SoG_Rest;
import com.jallebex.bluetoothcontroller.Storage.FileStorage;
import com.jallebex.bluetoothcontroller.Utils.NetworkMonitor;
import com.jallebex.bluetoothcontroller.Utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventCache {
    private final static EventCache __instance = new EventCache();

    public static EventCache getInstance() {
        return __instance;
    }

    public void storeEvents(final Context context, final ArrayList<Event> events) {
        JSONArray eventsArray = new JSONArray();
        byte uuid[] = null;

        // A null or empty list deletes the file instead of writing an empty array.
        if (null == events || events.size() == 0) {
            FileStorage.deleteEventsFile(context);
            return;
        }

        for (Event event : events) {
            try {
                // An event whose JSON cannot be parsed is logged and skipped, so the remaining
                // events are still written.
                eventsArray.put(new JSONObject(event.getLockJsonString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // getSoGToken() is dereferenced without a check, so a token must already be held.
        uuid = Utils.UUIDtoByteArray(SoG_Rest.getInstance().getSoGToken().getUserId());
        FileStorage.writeEventsFile(context, eventsArray.toString(), uuid);
    }

    public ArrayList<Event> getStoredEvents(final Context context) {
        String eventString = null;
        byte uuid[] = Utils.UUIDtoByteArray(SoG_Rest.getInstance().getSoGToken().getUserId());

        eventString = FileStorage.readEventsFile(context, uuid);
        // A null read returns null, which AppendEvents treats as an empty list.
        if (eventString == null)
            return null;

        ArrayList<Event> storedEvents = new ArrayList<>();
        try {
            JSONArray eventArray = new JSONArray(eventString);
            for (int i = 0; i < eventArray.length(); i++) {
                JSONObject jsonEventObject = eventArray.getJSONObject(i);
                JSONObject eventData = jsonEventObject.getJSONObject("event");
                Event event = new Event(eventData);
                storedEvents.add(event);
            }
        } catch (JSONException e) {
            // On a parse error the file is deleted, but events parsed before the error are still
            // returned.
            Log.w("eventCache", "read error");
            FileStorage.deleteEventsFile(context);
        }
        return storedEvents;
    }

    public void AppendEvents(final Context context, final ArrayList<Event> newEvents) {
        // stored events
        ArrayList<Event> events = getStoredEvents(context);
        if (null == events)
            events = new ArrayList<>();

        // newEvents must be non-null; it is added after the stored events, keeping their order.
        events.addAll(newEvents);
        storeEvents(context, events);
    }

    // Returns null if posting failed. Otherwise returns the events whose ids the server
    // did not return (all of them when no network is available).
    public static ArrayList<Event> uploadEventsToServer(Context context, ArrayList<Event> events) {
        // Without network the list is returned unchanged and nothing is posted.
        if (!NetworkMonitor.networkAvailable(context))
            return events;

        long remainingEvents[] = HTTPInterface.postEvents(events);
        if (null == remainingEvents)
            return null;

        for (long remainingEventId : remainingEvents) {
            // Zero entries in the returned array are skipped.
            if (0 == remainingEventId)
                continue;

            Event event;
            // Walks backwards so that removals do not shift indices still to be visited; every
            // event whose time equals the id is removed, including duplicates. For example, ids
            // {0, 42} remove all events with time 42 and nothing else.
            for (int i = events.size() - 1; i >= 0; --i) {
                event = events.get(i);
                if (remainingEventId == event.getTime()) {
                    events.remove(event);
                }
            }
        }
        // The same list that was passed in is returned after being changed in place.
        return events;
    }
}
