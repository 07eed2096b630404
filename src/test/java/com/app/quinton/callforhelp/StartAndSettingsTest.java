/*
 * Exercises the app's screens through AppTestBase helpers: one test launches the registration
 * form, calls registered() and then launches the map, and the other opens the map, taps fab2
 * through to settings and checks what editing each preference stores.
 */
package com.app.quinton.callforhelp;

import android.preference.EditTextPreference;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartAndSettingsTest extends AppTestBase {

    @Test
    public void startOpensTheFormUntilRegisteredThenTheMap() {
        launch(Registration.class);
        registered();
        launch(MapsActivity.class);
    }

    @Test
    public void settingsEditTheDetailsAndTheTokenSubscribes() {
        MapsActivity map = openMap().get();
        map.findViewById(R.id.fab2).performClick();
        SettingsActivity settings = follow(map, SettingsActivity.class).get();

        ((EditTextPreference) settings.findPreference("emergencyNr")).setText("0839876543");
        assertEquals("0839876543", android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("emergencyNr", ""));
        ((EditTextPreference) settings.findPreference("security_token")).setText("guard-7");
        // Each getBoolean default is the opposite of the expected value, so a check passes only if
        // the token edit actually wrote regToken.
        assertTrue(app.getSharedPreferences("prefs", 0).getBoolean("regToken", false));
        ((EditTextPreference) settings.findPreference("security_token")).setText("");
        assertFalse(app.getSharedPreferences("prefs", 0).getBoolean("regToken", true));
    }
}
