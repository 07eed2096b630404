/*
 * Drives the registration form that the launcher opens when no finished registration is stored: a
 * valid submission, field validation, the offline dialog and a server error. Each fill call types
 * into the four TextInputLayouts, sets the terms box and presses submit, so every call is one
 * submission. Results are checked in BackendStandIn's users, the SMS shadow, toasts and both
 * preference files. Tests follow the started intents back through SplashScreen to see which screen
 * comes next.
 */
package com.app.quinton.callforhelp;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.telephony.SmsManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationTest extends AppTestBase {

    private void fill(Registration form, String name, String surname, String emergencyName, String emergencyNr, boolean terms) {
        ((TextInputLayout) form.findViewById(R.id.NameText)).getEditText().setText(name);
        ((TextInputLayout) form.findViewById(R.id.SurnameText)).getEditText().setText(surname);
        ((TextInputLayout) form.findViewById(R.id.EmergencyNameText)).getEditText().setText(emergencyName);
        ((TextInputLayout) form.findViewById(R.id.EmergencyNrText)).getEditText().setText(emergencyNr);
        ((CheckBox) form.findViewById(R.id.checkBox)).setChecked(terms);
        form.findViewById(R.id.fab).performClick();
    }

    /**
     * Null when the layout shows no error, so fields that pass can be checked with assertNull.
     */
    private static String error(Registration form, int id) {
        CharSequence error = ((TextInputLayout) form.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void registersTextsTheContactAndOpensTheMap() {
        // Granted up front, so the contact's text is expected during registration.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        Registration form = launch(Registration.class).get();
        fill(form, "Ann", "Lee", "Bob", "0821234567", true);
        // The form finishes only after the server replies, so this polls.
        waitFor(form::isFinishing);

        Map<String, String> user = BackendStandIn.users.get(0);
        assertEquals("Ann Lee Bob 0821234567", user.get("Name") + " " + user.get("Surname") + " " + user.get("EmergencyName") + " " + user.get("EmergencyNr"));
        assertEquals("0821234567", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("You are listed as Ann Lee's emergency contact on Call for Help",
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("Registration Successful!", ShadowToast.getTextOfLatestToast());
        SharedPreferences details = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("Ann Lee", details.getString("creator", null));
        assertEquals("Bob", details.getString("emergencyName", null));
        // regComplete makes SplashScreen open the map next, which is checked through both intents.
        assertTrue(app.getSharedPreferences("prefs", 0).getBoolean("regComplete", false));
        MapsActivity map = follow(follow(form, SplashScreen.class).get(), MapsActivity.class).get();
        // Waits for the authentication dialog to close; the map must then stay open, because the
        // user now exists on the server.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(map.isFinishing());
    }

    @Test
    public void rejectsAnIncompleteFormAndSendsNothing() {
        Registration form = launch(Registration.class).get();
        // An empty, unchecked form shows every field error and the terms toast in one submission.
        fill(form, "", "", "", "", false);
        assertEquals("*First name cannot be empty", error(form, R.id.NameText));
        assertEquals("*Last name cannot be empty", error(form, R.id.SurnameText));
        assertEquals("*Emergency contact cannot be empty", error(form, R.id.EmergencyNameText));
        assertEquals("*Emergency cellphone number cannot be empty", error(form, R.id.EmergencyNrText));
        assertEquals("Agree to the Terms and Conditions before you can proceed", ShadowToast.getTextOfLatestToast());

        // A nine-digit number is rejected while a ten-digit one passes; the cleared name error
        // shows that errors are reset on each submission.
        fill(form, "Ann", "Lee", "Bob", "082123456", true);
        assertNull(error(form, R.id.NameText));
        assertEquals("*Not a valid phone number", error(form, R.id.EmergencyNrText));

        // Reset so that the toast checked next comes only from this submission.
        ShadowToast.reset();
        fill(form, "Ann", "Lee", "Bob", "0821234567", false);
        assertEquals("Agree to the Terms and Conditions before you can proceed", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertTrue(BackendStandIn.users.isEmpty());
    }

    @Test
    public void offlineBlocksWithADialogWhoseCloseFinishes() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, CheckNetwork reports offline, so the form shows a blocking
        // dialog, and closing it must finish the form.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Registration form = launch(Registration.class).get();
        press("No internet connection", DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
    }

    @Test
    public void aServerErrorReturnsToTheStartUnregistered() {
        Registration form = launch(Registration.class).get();
        // Set after launch, so only the registration request fails.
        serverDown();
        fill(form, "Ann", "Lee", "Bob", "0821234567", true);
        waitFor(form::isFinishing);
        assertEquals("Registration failed, please try again", ShadowToast.getTextOfLatestToast());
        // A failed registration stores neither regComplete nor the name, so the launcher opens the
        // form again.
        assertFalse(app.getSharedPreferences("prefs", 0).getBoolean("regComplete", false));
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("name", null));
        follow(follow(form, SplashScreen.class).get(), Registration.class);
    }
}
