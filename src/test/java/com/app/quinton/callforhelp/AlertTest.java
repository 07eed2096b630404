/*
 * Drives the map screen's emergency alert through its UI: a confirmation dialog, then a question
 * about texting the emergency contact, then checks on the SMS sent and on the notification
 * requests BackendStandIn records. Each test starts from openMap, which gives a registered user
 * with location granted, and pushes a GPS fix before alerting. Two tests end by calling serverDown
 * and waiting for the failure toast. The first test uses fab3 directly, while the others choose a
 * level from the fab menu.
 */
package com.app.quinton.callforhelp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendStandIn;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlertTest extends AppTestBase {

    /**
     * press asserts the dialog message before clicking, so these strings must match the app's
     * wording exactly.
     */
    private static final String CONFIRM = "Confirm that you intend to notify all nearby users of your location?";
    private static final String SMS = "Would you also like to notify your Emergency Contact via SMS?";

    /**
     * Null when nothing was sent, because the base class clears the shadow's record before each
     * test; the assertNull checks rely on this.
     */
    private static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void alertNotifiesNearbyUsersAndTextsTheContact() {
        // Granted before the alert, so the text is expected as soon as the SMS question is
        // answered yes.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        MapsActivity activity = openMap().get();
        fix(-33.9, 18.4, 50);
        activity.findViewById(R.id.fab3).performClick();
        press(CONFIRM, BUTTON_POSITIVE);
        press(SMS, BUTTON_POSITIVE);

        assertEquals("0821234567", lastSms().getDestinationAddress());
        // With fab3 the text starts with "Call for Help: ", unlike the Need Assistance text in the
        // third test, which has no prefix.
        assertEquals("Call for Help: Please send help to my location: https://maps.google.com/?q=-33.9,18.4", lastSms().getText());
        // The notification goes out in the background, so the list is polled; its fields are
        // joined so that one assertion compares them all.
        waitFor(() -> BackendStandIn.notifications.size() == 1);
        Map<String, String> sent = BackendStandIn.notifications.get(0);
        assertEquals("send_notification.php Call for Help -33.9 18.4 Ann Lee",
                sent.get("path") + " " + sent.get("level") + " " + sent.get("Lat") + " " + sent.get("Long") + " " + sent.get("user"));

        // With nothing answering, declining the SMS still sends the notification request, and its
        // failure must show as a toast.
        serverDown();
        activity.findViewById(R.id.fab3).performClick();
        press(CONFIRM, BUTTON_POSITIVE);
        press(SMS, BUTTON_NEGATIVE);
        waitForToast("Notification sending failed, poor network conditions.");
    }

    @Test
    public void aSubscribedUsersAlertGoesToSecurityFirst() {
        MapsActivity activity = openMap().get();
        // regToken marks the user as subscribed, the flag SettingsActivity sets when a token is
        // saved; with it, two requests are expected.
        app.getSharedPreferences("prefs", 0).edit().putBoolean("regToken", true).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("security_token", "guard-7").commit();
        fix(-33.9, 18.4, 50);
        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(R.id.btnLifeThreatening).performClick();
        press(CONFIRM, BUTTON_POSITIVE);
        press(SMS, BUTTON_NEGATIVE);

        // The order is asserted, so the security request must be recorded before the general one,
        // with the token and the chosen level.
        waitFor(() -> BackendStandIn.notifications.size() == 2);
        assertEquals("send_notification_to_security.php", BackendStandIn.notifications.get(0).get("path"));
        assertEquals("guard-7", BackendStandIn.notifications.get(0).get("security_token"));
        assertEquals("Life-threatening", BackendStandIn.notifications.get(0).get("level"));
        assertEquals("send_notification.php", BackendStandIn.notifications.get(1).get("path"));
        // The SMS question was declined, so no text may have been sent.
        assertNull(lastSms());

        serverDown();
        activity.findViewById(R.id.fab3).performClick();
        press(CONFIRM, BUTTON_POSITIVE);
        press(SMS, BUTTON_NEGATIVE);
        waitForToast("Notification sending failed, poor network conditions.");
    }

    @Test
    public void noAlertBeforeTheFirstFixAndTheTextWaitsForTheSmsPermission() {
        MapsActivity activity = openMap().get();
        // With no fix yet, fab3 must open no alert dialog; checking the type avoids matching an
        // earlier dialog of another kind.
        activity.findViewById(R.id.fab3).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        fix(-33.9, 18.4, 50);
        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(R.id.btnNeedAssistance).performClick();
        press(CONFIRM, BUTTON_POSITIVE);
        press(SMS, BUTTON_POSITIVE);
        // The permission is not granted yet, so no text is sent. The test then grants it and
        // delivers the result under request code 2, and the text must follow.
        assertNull(lastSms());
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Please send help to my location: https://maps.google.com/?q=-33.9,18.4", lastSms().getText());
        waitFor(() -> BackendStandIn.notifications.size() == 1);
        assertEquals("Need Assistance", BackendStandIn.notifications.get(0).get("level"));
    }

    @Test
    public void withoutAnEmergencyNumberNoTextIsSent() {
        MapsActivity activity = openMap().get();
        // Overwrites the number that registered() stored with a blank one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("emergencyNr", "").commit();
        fix(-33.9, 18.4, 50);
        activity.findViewById(R.id.fab3).performClick();
        press(CONFIRM, BUTTON_POSITIVE);
        press(SMS, BUTTON_POSITIVE);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the permission arrives and there is no number, a toast is expected instead of a
        // text.
        assertTrue(ShadowToast.showedToast("No emergency contact number, add one in Settings"));

        // On a second alert the permission is already held, and still no text goes out, so the
        // blank number blocks both the delayed path and the direct one.
        activity.findViewById(R.id.fab3).performClick();
        press(CONFIRM, BUTTON_POSITIVE);
        press(SMS, BUTTON_POSITIVE);
        assertNull(lastSms());
    }
}
