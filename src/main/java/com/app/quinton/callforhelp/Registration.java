/*
 * Collects the user's name, surname and an emergency contact, validates them, and registers them
 * with a remote server by POSTing them with a stored messaging token. On start it checks
 * connectivity: with a connection it asks for SMS and location permission where needed, and
 * without one it shows a blocking dialog that closes the screen. The button handler stages the
 * four values in the default preferences editor, marks any invalid fields, and sends the request
 * only when every check passes. A successful response texts the emergency contact if SMS is
 * permitted, saves the staged details, marks registration complete in a separate "prefs" file and
 * moves on to the splash screen.
 */
package com.app.quinton.callforhelp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class Registration extends AppCompatActivity {

    /**
     * Endpoint that receives the form fields built in getParams as POST parameters.
     */
    String app_server_url = "https://app-server.example/callforhelp/App/fcm_insert.php";

    private TextInputLayout NameInput, SurnameInput, EmergencyNameInput, EmergencyNrInput;
    private TextView textView1, textView2;
    private CheckBox checkBox;

    FloatingActionButton fab;

    /**
     * Both are set only in the success callback, right before the SMS is sent.
     */
    private String message, number;
    /**
     * Request code passed along with the SMS and location permission request.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        //Setup inputs
        NameInput = findViewById(R.id.NameText);
        SurnameInput = findViewById(R.id.SurnameText);
        EmergencyNameInput = findViewById(R.id.EmergencyNameText);
        EmergencyNrInput = findViewById(R.id.EmergencyNrText);
        checkBox = findViewById(R.id.checkBox);

        fab = findViewById(R.id.fab);

        textView1 = findViewById(R.id.TextView1);
        textView2 = findViewById(R.id.TextView2);
        textView2.setClickable(true);
        // The movement method makes the anchor tappable so it opens the terms page; setting the
        // text alone would show the link styling without any tap handling.
        textView2.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<a href='https://app-server.example/callforhelp/terms.html'> Terms and Conditions.</a>";
        // Html.fromHtml turns the anchor tag into a link span that the movement method can act on.
        textView2.setText(Html.fromHtml(text));

        // Permissions are requested only when online; offline, the dialog below ends the activity
        // instead.
        if (CheckNetwork.isInternetAvailable(Registration.this)) //returns true if internet available
        {
            //Request permissions
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) !=
                    PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Runs only on API 23 and up when SEND_SMS is not yet granted, and asks for
                // location in the same prompt. A refusal does not block registration, because the
                // SMS step checks the grant again before sending.
                requestPermissions(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Not cancelable, so back cannot dismiss it; Close is the only way out, and it
            // finishes the activity.
            builder.setMessage("No internet connection")
                    .setCancelable(false)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            finish();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }

        //Create shared preferences editor
        final SharedPreferences.Editor PrefManagerEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();


        // One editor is created per screen and shared by every tap; its puts stay pending until
        // commit in the success callback, so a blocked or failed attempt leaves stored values
        // unchanged, and the next tap overwrites the staged ones.
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                SharedPreferences prefs_fcm = getApplicationContext().getSharedPreferences("com.app.quinton.callforhelp.fcm_pref", MODE_PRIVATE);
                // The token comes from its own preferences file; an empty string is used when
                // nothing is stored.
                final String token = prefs_fcm.getString("com.app.quinton.callforhelp.fcm_token", "");

                final String name = NameInput.getEditText().getText().toString();
                // Values are staged before validation, so invalid input also sits in the editor,
                // but only the commit after a successful response writes it.
                PrefManagerEditor.putString("name", name);
                final String surname = SurnameInput.getEditText().getText().toString();
                PrefManagerEditor.putString("surname", surname);
                final String emergencyName = EmergencyNameInput.getEditText().getText().toString();
                PrefManagerEditor.putString("emergencyName", emergencyName);
                final String emergencyNr = EmergencyNrInput.getEditText().getText().toString();
                PrefManagerEditor.putString("emergencyNr", emergencyNr);

                //Error handling
                NameInput.setErrorEnabled(false);
                // All four errors are cleared first so fields corrected since the last tap lose
                // their old messages.
                SurnameInput.setErrorEnabled(false);
                EmergencyNameInput.setErrorEnabled(false);
                EmergencyNrInput.setErrorEnabled(false);

                if (name.isEmpty()) {
                    NameInput.setErrorEnabled(true);
                    NameInput.setError("*First name cannot be empty");
                }
                if (surname.isEmpty()) {
                    SurnameInput.setErrorEnabled(true);
                    SurnameInput.setError("*Last name cannot be empty");
                }
                if (emergencyName.isEmpty()) {
                    EmergencyNameInput.setErrorEnabled(true);
                    EmergencyNameInput.setError("*Emergency contact cannot be empty");
                }
                if (emergencyNr.isEmpty()) {
                    EmergencyNrInput.setErrorEnabled(true);
                    EmergencyNrInput.setError("*Emergency cellphone number cannot be empty");
                }
                // Applies only to a non-empty field, so an empty number keeps the "cannot be
                // empty" message; for example, a 6-character entry shows "Not a valid phone
                // number". Only the length is checked, not the characters.
                if (emergencyNr.length() < 10 && emergencyNr.length() > 0) {
                    EmergencyNrInput.setErrorEnabled(true);
                    EmergencyNrInput.setError("*Not a valid phone number");
                }
                if (!checkBox.isChecked()) {
                    Toast.makeText(getApplicationContext(), "Agree to the Terms and Conditions before you can proceed", Toast.LENGTH_LONG).show();
                }
                // Restates the checks above as one gate: all three names non-empty, the number at
                // least 10 characters (length > 9) and the box ticked. Failing any of them leaves
                // only the messages shown above.
                if (name.length() > 0 && surname.length() > 0 && emergencyName.length() > 0 && emergencyNr.length() > 9 && checkBox.isChecked()) {

                    StringRequest stringRequest = new StringRequest(Request.Method.POST, app_server_url,
                            new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {

                                    try {

                                        // Name and surname joined by one space, staged with the
                                        // other values and written by the commit below.
                                        PrefManagerEditor.putString("creator", name + " " + surname);

                                        //Send SMS if permission is granted, else continue
                                        if (ActivityCompat.checkSelfPermission(Registration.this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                                            // The permission is checked again because the user may
                                            // have refused the earlier prompt; without it the SMS
                                            // is skipped and registration still succeeds.
                                            message = "You are listed as " + name + " " + surname + "'s emergency contact on Call for Help";
                                            number = emergencyNr;

                                            //Send SMS to emergency number
                                            SmsManager smsManager = SmsManager.getDefault();
                                            // Null sent and delivery intents mean no delivery
                                            // feedback; anything thrown here is swallowed by the
                                            // catch, so the success path below still runs.
                                            smsManager.sendTextMessage(number, null, message, null, null);
                                        }
                                    } catch (Exception ignore){}

                                    Toast.makeText(getApplicationContext(), "Registration Successful!", Toast.LENGTH_SHORT).show();

                                    // Synchronously writes the name, surname, emergency fields and
                                    // creator to the default preferences; this is the only place
                                    // they are saved.
                                    PrefManagerEditor.commit();
                                    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // The completion flag and emergency number go to the "prefs"
                                    // file, which is separate from the default preferences
                                    // committed above.
                                    editor.putBoolean("regComplete", true);
                                    editor.putString("number", emergencyNr);
                                    editor.commit();

                                    // finish removes this screen from the back stack, so back from
                                    // the splash screen does not return to the form.
                                    startActivity(new Intent(Registration.this, SplashScreen.class));
                                    finish();
                                }
                            },
                            new Response.ErrorListener(){

                                @Override
                                public void onErrorResponse(VolleyError error){

                                    // On a network or server error the user is told and still
                                    // leaves, but regComplete is not set and the staged details
                                    // are not committed.
                                    Toast.makeText(getApplicationContext(), "Registration failed, please try again", Toast.LENGTH_LONG).show();
                                    startActivity(new Intent(Registration.this, SplashScreen.class));
                                    finish();
                                }
                            })
                    {

                        //Send parameters to php file
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {

                            // Keys must match what the server script reads; the values were
                            // captured at tap time and are not reread from the fields.
                            Map<String, String> params = new HashMap<>();
                            params.put("Name", name);
                            params.put("Surname", surname);
                            params.put("fcm_token", token);
                            params.put("EmergencyName", emergencyName);
                            params.put("EmergencyNr", emergencyNr);
                            return params;
                        }
                    };

                    if (token != null){
                        // Volley delivers the callbacks later on the main thread, so this handler
                        // returns before registration finishes.
                        MySingleton.getInstance(Registration.this).addToRequestQueue(stringRequest);
                    }
                    else{
                        // Without a token, the screen is left with nothing sent or saved.
                        startActivity(new Intent(Registration.this, SplashScreen.class));
                        finish();
                    }
                }
            }
        });
    }
}
