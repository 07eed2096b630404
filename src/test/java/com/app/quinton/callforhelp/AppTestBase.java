package com.app.quinton.callforhelp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app from its launcher with the backend stand-in; helpers that act as the user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    Application app;
    LocationManager locationManager;
    private String port;

    @Before
    public void startBackend() throws IOException {
        BackendStandIn.start();
        BackendStandIn.users.clear();
        BackendStandIn.locations.clear();
        BackendStandIn.markers.clear();
        BackendStandIn.alerts.clear();
        BackendStandIn.notifications.clear();
        port = System.getProperty(BackendStandIn.PORT);
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @After
    public void restorePort() {
        System.setProperty(BackendStandIn.PORT, port);
    }

    /** Lets the requests and tasks a test left running end here, so that none reaches the next test. */
    @After
    public void finishBackgroundWork() {
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long[] quietSince = {System.currentTimeMillis()};
        waitFor(() -> {
            if (!main.isIdle() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] >= 300;
        });
    }

    /** Points the app's hosts at a port where nothing answers. */
    void serverDown() {
        System.setProperty(BackendStandIn.PORT, "1");
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    static void waitFor(BooleanSupplier condition) {
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            main.poll(50);
            main.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** What a finished registration leaves: the details in the preferences and the user on the server. */
    void registered() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("name", "Ann").putString("surname", "Lee")
                .putString("creator", "Ann Lee").putString("emergencyNr", "0821234567").commit();
        app.getSharedPreferences("prefs", 0).edit().putBoolean("regComplete", true).commit();
        Map<String, String> user = new HashMap<>();
        user.put("Name", "Ann");
        user.put("Surname", "Lee");
        user.put("fcm_token", "");
        BackendStandIn.users.add(user);
    }

    /** Launches SplashScreen and returns the screen it opened, set up and shown. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> launch(Class<T> expected) {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(splash.isFinishing());
        return follow(splash, expected);
    }

    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** The map screen of a registered user who grants location, authenticated, with GPS on. */
    ActivityController<MapsActivity> openMap() {
        registered();
        ActivityController<MapsActivity> controller = launch(MapsActivity.class);
        // The user answers the location request once "Authenticating..." is gone.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // The system's permission dialog pauses the screen while the user answers.
        controller.pause();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        return controller;
    }

    /** Pushes a fix to the GPS provider, then lets 5 s, the request's interval, pass. */
    void fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    static GoogleMap map(MapsActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** Taps the map view at the given point, as a finger would. */
    static void tapMap(MapsActivity activity, float x, float y) {
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertTrue(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString().equals(message));
        return (AlertDialog) dialog;
    }

    static void press(String message, int button) {
        dialog(message).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
