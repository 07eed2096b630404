/*
 * Checks the map screen's start-up and location handling against BackendStandIn: authentication
 * outcomes, the location permission and GPS checks, where the camera opens, saving the user's
 * location, the my-location marker, tracking, and the back key. Tests read the GoogleMap that
 * map() returns through its target, zoom and markers fields, and read MapsActivity fields such as
 * hashMapMarker and myLatitude. Location comes from the shadow LocationManager, either as a preset
 * last-known fix or through fix(), which also lets 5 s pass.
 */
package com.app.quinton.callforhelp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapsActivityTest extends AppTestBase {

    @Test
    public void opensAtTheLastFixSavesItAndShowsLiveAlerts() {
        // The alert is stored before the screen opens, so it is expected to appear with no button
        // press.
        Map<String, String> alert = new HashMap<>();
        alert.put("lat", "-33.9");
        alert.put("lng", "18.4");
        alert.put("description", "Fire");
        alert.put("creator", "Bob");
        alert.put("date", "2026-12-17 10:00:00");
        BackendStandIn.alerts.add(alert);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(-33.92);
        last.setLongitude(18.42);
        // The same fix is set for every provider, so the screen finds it whichever provider it
        // asks.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setLastKnownLocation(provider, last);
        }
        GoogleMap map = map(openMap().get());
        // The camera must open at the last fix with zoom 15 before any new fix arrives.
        assertEquals(-33.92, map.target.latitude, 1e-9);
        assertEquals(15, map.zoom, 0);
        waitFor(() -> map.markers.size() == 1);
        assertEquals("Fire", map.markers.get(0).getTitle());
        // The saved location is expected as "lat,lng" text taken from the last fix.
        assertEquals("-33.92,18.42", BackendStandIn.locations.get(""));
    }

    @Test
    public void closesWhenAuthenticationIsDeniedOrFails() throws IOException {
        registered();
        // registered() puts the user on the server; removing it afterwards makes authentication
        // come back denied.
        BackendStandIn.users.clear();
        MapsActivity denied = launch(MapsActivity.class).get();
        waitFor(denied::isFinishing);
        assertEquals("Authentication denied, contact Call for Help", ShadowToast.getTextOfLatestToast());

        // With nothing answering, the request errors and a different message is expected.
        serverDown();
        MapsActivity failed = launch(MapsActivity.class).get();
        waitFor(failed::isFinishing);
        assertEquals("Authentication failed, please try again", ShadowToast.getTextOfLatestToast());

        // A local server answers every path with an empty userInfo list, so the reply is well
        // formed but holds no user, and this must count as a failure, not a denial.
        HttpServer noPermission = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noPermission.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"userInfo\":[]}".getBytes());
            exchange.close();
        });
        noPermission.start();
        System.setProperty(BackendStandIn.PORT, String.valueOf(noPermission.getAddress().getPort()));
        // Reset so that the assertion reads this launch's toast and not the earlier one with the
        // same text.
        ShadowToast.reset();
        MapsActivity empty = launch(MapsActivity.class).get();
        waitFor(empty::isFinishing);
        assertEquals("Authentication failed, please try again", ShadowToast.getTextOfLatestToast());
        noPermission.stop(0);
    }

    @Test
    public void closesWithoutLocationPermissionOrGps() {
        registered();
        MapsActivity refused = launch(MapsActivity.class).get();
        // A denied location result under request code 1 must finish the screen at once, with no
        // polling.
        refused.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        // With the GPS provider off, the screen asks to enable GPS after the permission is
        // granted, and declining must finish it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MapsActivity noGps = openMap().get();
        press("Your GPS seems to be disabled, do you want to enable it?", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(noGps.isFinishing());
    }

    @Test
    public void withoutALastFixTheFusedFixIsUsedFiveSecondsLater() {
        // No last-known location is set here, so the camera must follow the first pushed fix.
        MapsActivity activity = openMap().get();
        fix(-33.95, 18.45, 50);
        assertEquals(-33.95, map(activity).target.latitude, 1e-9);
        // The save happens in the background, so it is polled.
        waitFor(() -> "-33.95,18.45".equals(BackendStandIn.locations.get("")));
    }

    @Test
    public void trackingRedrawsMyLocationUntilAccurateAndStopsWhenPausedOrStopped() {
        ActivityController<MapsActivity> controller = openMap();
        MapsActivity activity = controller.get();
        GoogleMap map = map(activity);
        fix(-33.9, 18.4, 50);
        // With a fix, fab4 shows the current-location marker, whose snippet carries the accuracy
        // in metres.
        activity.findViewById(R.id.fab4).performClick();
        assertEquals("Accuracy_50m", activity.hashMapMarker.get("currentLocationMarker").getSnippet());
        fix(-33.91, 18.41, 30);
        assertEquals("Accuracy_30m", activity.hashMapMarker.get("currentLocationMarker").getSnippet());
        fix(-33.92, 18.42, 10);
        assertEquals("Accuracy_10m", activity.hashMapMarker.get("currentLocationMarker").getSnippet());
        // The 5 m fix is not applied and myLatitude stays at the 10 m fix, so tracking is expected
        // to stop once a fix is accurate enough; one marker remains.
        fix(-34.0, 18.5, 5);
        assertEquals(-33.92, activity.myLatitude, 1e-9);
        assertEquals(1, map.markers.size());

        // Pausing clears the markers; after resuming, a 40 m fix is taken again.
        controller.pause();
        assertTrue(map.markers.isEmpty());
        controller.resume();
        fix(-34.0, 18.5, 40);
        assertEquals(-34.0, activity.myLatitude, 1e-9);
        // The read defaults to true, so isBtConnected must be stored as false on stop; updates
        // also stop, and the later fix leaves myLatitude at -34.0.
        controller.pause().stop();
        assertFalse(app.getSharedPreferences("prefs", 0).getBoolean("isBtConnected", true));
        fix(-35.0, 18.5, 40);
        assertEquals(-34.0, activity.myLatitude, 1e-9);
    }

    @Test
    public void myLocationShowsTheMarkerSavesTheLocationAndHides() {
        MapsActivity activity = openMap().get();
        // Before any fix, the button only shows a toast.
        activity.findViewById(R.id.fab4).performClick();
        assertEquals("Searching for GPS", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.fab4).performClick();

        fix(-33.9, 18.4, 50);
        // After a fix, the press adds "My Location" as the newest marker and centres the camera at
        // zoom 15; the next press removes that same marker.
        activity.findViewById(R.id.fab4).performClick();
        GoogleMap map = map(activity);
        Marker marker = map.markers.get(map.markers.size() - 1);
        assertEquals("My Location", marker.getTitle());
        assertEquals(-33.9, map.target.latitude, 1e-9);
        assertEquals(15, map.zoom, 0);
        waitFor(() -> "-33.9,18.4".equals(BackendStandIn.locations.get("")));
        activity.findViewById(R.id.fab4).performClick();
        assertFalse(map.markers.contains(marker));

        // With GPS off, the press must show the enable-GPS dialog instead.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity.findViewById(R.id.fab4).performClick();
        dialog("Your GPS seems to be disabled, do you want to enable it?");
    }

    @Test
    public void backClosesAnOpenMenuFirst() {
        MapsActivity activity = openMap().get();
        activity.findViewById(R.id.fab).performClick();
        // fab opens the level menu. The first back press closes the menu and keeps the screen; the
        // second finishes it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLifeThreatening).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.btnLifeThreatening).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
