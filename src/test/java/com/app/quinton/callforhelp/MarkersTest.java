/*
 * Checks the incident markers on the map: loading stored markers and live alerts from
 * BackendStandIn, placing a reported incident by tapping the map and saving it, sending a live
 * incident with a typed description, and what a tapped marker shows. Rows go into the backend
 * lists through store, taps go through the map view's touch handling, and dialogs are found by
 * their message. Taps at the view's centre land on the camera target, which lets the tests predict
 * the saved coordinates.
 */
package com.app.quinton.callforhelp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendStandIn;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class MarkersTest extends AppTestBase {

    private static final String SAVE = "Save the current marker?";
    private static final String DESCRIBE = "Enter a description for the Live Incident";

    /**
     * Every row shares the same point, creator and date; key and value supply the one field that
     * differs, type for markers or description for alerts.
     */
    private static void store(List<Map<String, String>> into, String key, String value) {
        Map<String, String> row = new HashMap<>();
        row.put("lat", "-33.9");
        row.put("lng", "18.4");
        row.put(key, value);
        row.put("creator", "Bob");
        row.put("date", "2026-12-17 10:00:00");
        into.add(row);
    }

    /** Taps the middle of the map, where the camera points. */
    private static void tapMiddle(MapsActivity activity) {
        // Halved as floats, so an odd size keeps its half pixel.
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        tapMap(activity, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** The views of a type under a view, in drawing order. */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> into) {
        // Adds the parent before its children, depth first, so index 0 is the first match; into is
        // passed down so every level fills one list.
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), type, into);
        }
        return into;
    }

    /**
     * Relies on the map keeping markers in the order they were added.
     */
    private static Marker last(GoogleMap map) {
        return map.markers.get(map.markers.size() - 1);
    }

    @Test
    public void showLoadsStoredMarkersAndHideLeavesLiveAlerts() {
        store(BackendStandIn.markers, "type", "Assault");
        store(BackendStandIn.markers, "type", "Car Theft");
        MapsActivity activity = openMap().get();
        GoogleMap map = map(activity);
        // Read before the press, so that the zoom-out by 2 can be checked.
        float zoom = map.zoom;
        activity.findViewById(R.id.fabLoadMarkers).performClick();
        waitFor(() -> map.markers.size() == 2);
        assertEquals("Car Theft", map.markers.get(1).getTitle());
        // Each stored type is expected to get an icon.
        assertNotNull(map.markers.get(1).getIcon());
        assertEquals(zoom - 2, map.zoom, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabReport).getVisibility());

        store(BackendStandIn.alerts, "description", "Fire");
        // The second press hides the stored markers and the report button, leaving only the live
        // alert stored since.
        activity.findViewById(R.id.fabLoadMarkers).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fabReport).getVisibility());
        waitFor(() -> map.markers.size() == 1 && map.markers.get(0).getTitle().equals("Fire"));

        BackendStandIn.alerts.clear();
        serverDown();
        // The third press tries to load again and fails; the fourth toggles back and must report 0
        // live alerts, because the list was emptied.
        activity.findViewById(R.id.fabLoadMarkers).performClick();
        waitForToast("Loading markers failed");
        activity.findViewById(R.id.fabLoadMarkers).performClick();
        waitForToast("0 Incident Alerts");
    }

    @Test
    public void aReportedIncidentIsPlacedByATapAndSaved() {
        MapsActivity activity = openMap().get();
        GoogleMap map = map(activity);
        activity.findViewById(R.id.fabLoadMarkers).performClick();
        // Report shows the incident-type buttons with their labels; choosing a type hides them and
        // waits for a tap on the map.
        activity.findViewById(R.id.fabReport).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewAssualt).getVisibility());
        activity.findViewById(R.id.fabAssault).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fabAssault).getVisibility());
        tapMiddle(activity);
        press(SAVE, BUTTON_POSITIVE);
        assertEquals("Assault", last(map).getTitle());
        waitForToast("Marker saved");
        Map<String, String> saved = BackendStandIn.markers.get(0);
        // A centre tap that is confirmed saves the marker at the camera target, so the row is
        // compared with the target's coordinates as text.
        assertEquals("Assault Ann Lee " + map.target.latitude + " " + map.target.longitude,
                saved.get("type") + " " + saved.get("creator") + " " + saved.get("lat") + " " + saved.get("lng"));

        activity.findViewById(R.id.fabReport).performClick();
        activity.findViewById(R.id.fabMugging).performClick();
        tapMap(activity, 40, 40);
        // Declining saves nothing and only shows a toast.
        press(SAVE, BUTTON_NEGATIVE);
        waitForToast("Marker cancelled");
        activity.findViewById(R.id.fabReport).performClick();
        activity.findViewById(R.id.fabProtesters).performClick();
        // Opening the fab menu after picking a type must cancel placement: the tap shows no save
        // dialog, and the backend still holds one marker.
        activity.findViewById(R.id.fab).performClick();
        tapMap(activity, 40, 40);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, BackendStandIn.markers.size());
    }

    @Test
    public void aLiveIncidentIsSentSavedAndShown() {
        MapsActivity activity = openMap().get();
        GoogleMap map = map(activity);
        activity.findViewById(R.id.liveAlert).performClick();
        tapMiddle(activity);
        // The description dialog's EditText is found by walking its decor view.
        EditText input = find(dialog(DESCRIBE).getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
        input.setText("Shots fired near the station");
        press(DESCRIBE, BUTTON_POSITIVE);
        waitForToast("Live Incident Report Sent!");
        // The title keeps only the first 20 characters: "Shots fired near the station" (28) is cut
        // to "Shots fired near the", and the notification carries the same cut text.
        assertEquals("Shots fired near the", last(map).getTitle());
        assertEquals("send_alert.php Shots fired near the", BackendStandIn.notifications.get(0).get("path") + " "
                + BackendStandIn.notifications.get(0).get("description"));
        // The alert row is written apart from the notification, so it is polled.
        waitFor(() -> BackendStandIn.alerts.size() == 1);
        assertEquals("Ann Lee", BackendStandIn.alerts.get(0).get("creator"));

        activity.findViewById(R.id.liveAlert).performClick();
        tapMap(activity, 40, 40);
        press(DESCRIBE, BUTTON_NEGATIVE);
        waitForToast("Live Incident Report Cancelled");
        // Cancelling sends nothing, so there is still one notification.
        assertEquals(1, BackendStandIn.notifications.size());

        serverDown();
        activity.findViewById(R.id.liveAlert).performClick();
        tapMap(activity, 40, 40);
        press(DESCRIBE, BUTTON_POSITIVE);
        waitForToast("Live Incident Report failed, poor network conditions.");
    }

    @Test
    public void tappingAMarkerShowsWhoCreatedItAndWhen() {
        MapsActivity activity = openMap().get();
        activity.findViewById(R.id.fabLoadMarkers).performClick();
        activity.findViewById(R.id.fabReport).performClick();
        // The car-robbery button yields a marker titled "Car Theft"; it is placed at the centre,
        // then tapped, and the info window's text views are read in order.
        activity.findViewById(R.id.fabCarRobbery).performClick();
        tapMiddle(activity);
        press(SAVE, BUTTON_POSITIVE);
        tapMiddle(activity);
        List<String> shown = new ArrayList<>();
        for (TextView text : find(activity.getSupportFragmentManager().findFragmentById(R.id.map).getView(), TextView.class, new ArrayList<>())) {
            shown.add(text.getText().toString());
        }
        // Expects the title, the creator line and the activity's currentDateTimeString.
        assertEquals("[Car Theft, Created by: Ann Lee, " + activity.currentDateTimeString + "]", shown.toString());
    }
}
