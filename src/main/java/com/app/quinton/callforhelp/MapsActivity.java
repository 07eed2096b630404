/*
 * Runs the main map screen. At start it checks connectivity and asks a server whether this user
 * may go on, then obtains location permission and GPS and follows the device with fused location
 * updates. Help buttons post an alert through Volley to a security endpoint and/or a community
 * endpoint, then offer an SMS to a stored emergency contact. Report buttons arm a one-shot map tap
 * that places a typed marker and saves it in an AsyncTask, while live incidents are posted with a
 * short description. Shared state lives in fields: the last fix, the single current-location
 * marker, the menu flags and one ProgressDialog used by the loading tasks. Each fetch task hands
 * its raw response text to a parser task, whose onPostExecute draws markers or decides whether
 * startup continues.
 */
package com.app.quinton.callforhelp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own map-ready callback, Google API client listener, fused location listener
 * and info-window adapter. All of those callbacks therefore run on this one instance and read and
 * write the same fields.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.InfoWindowAdapter {

    /**
     * Null until onMapReady runs. Every handler that adds markers, arms a map tap or moves the
     * camera dereferences it, so those paths assume the map has already loaded.
     */
    private GoogleMap mMap;
    /**
     * Connected in onStart (and in onResume when not yet connected) and disconnected in onStop.
     * Fused location requests and removals go through it and need it connected.
     */
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Assigned only in statusCheck. The fab4 handler reads it to test whether the GPS provider is
     * enabled.
     */
    private LocationManager locationManager;
    private LocationListener listener;


    Button btnLifeThreat, btnAssistance;
    FloatingActionButton fab, fab1, fabReport, fab2, fab3, fab4;
    FloatingActionButton fabLoadMarkers, fabBT;
    FloatingActionButton fabCarRobbery, fabMugging, fabHouseBreakIn, fabProtesters, fabAssault, fabliveAlert;
    TextView textView1, textView2, textView3;
    TextView textViewCarRobbery, textViewMugging, textViewHouseBreakIn, textViewProtesters, textViewAssualt;
    /**
     * Backdrop shown while either menu is open. Both close methods and RemoveMapMarkers hide it.
     */
    View fabBGLayout;
    /**
     * Shared by RetrievePermissions and RetrieveTask. Each one's onPreExecute replaces it, and the
     * matching parser task dismisses it on success and on failure.
     */
    private ProgressDialog progress;

    /**
     * Request codes let onRequestPermissionsResult tell the location grant, which continues with
     * statusCheck, from the SMS grant, which sends the text.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int PERMISSION_REQUEST_CODE_SMS = 2;

    /**
     * Targets for the Volley posts and the authentication task. The marker and live-alert
     * AsyncTasks build their own URLs inside doInBackground.
     */
    String url_send_notification = "https://backend.example/callforhelp/App/send_notification.php";
    String url_send_notification_to_security = "https://backend.example/callforhelp/App/send_notification_to_security.php";
    String url_update_location = "https://backend.example/callforhelp/App/updateLocation.php";
    String url_permissionscheck =  "https://backend.example/callforhelp/App/permissionscheck.php";
    String url_send_alert =  "https://backend.example/callforhelp/App/send_alert.php";

    /**
     * Whole metres from the last fix, truncated from the float accuracy. It is posted with alerts,
     * shown in the location marker's snippet and compared against 20 in onLocationChanged.
     */
    int myLocationAccuracy;
    /**
     * Stay null until the first onLocationChanged. The help buttons and showCurrentLocation treat
     * a null latitude as having no fix yet: they do nothing, or show a searching toast.
     */
    Double myLatitude = null;
    Double myLongitude = null;
    String address = null;
    private boolean isBtConnected = false;
    /**
     * Counts community-notification failures so that sendNotifications retries once. Every call
     * shares this one field, and it is reset to 0 after a success or after the final failure.
     */
    private int mRetry = 0;
    /**
     * Counts security-notification failures for the retry check in sendSecurityAlert.
     */
    private int mSecurityRetry = 0;

    /**
     * At most one of the two menu flags is true, because each show method closes the other menu
     * first.
     */
    boolean isFABOpen = false;
    boolean isFABReportOpen = false;
    /**
     * isMarkersVisible decides whether fabLoadMarkers loads or clears report markers.
     * isLocationVisible tracks the fab4 toggle and is reset wherever the location marker is
     * removed outside that handler.
     */
    boolean isMarkersVisible = false;
    boolean isLocationVisible = false;
    /**
     * Only ever keyed by "currentLocationMarker", so it is either empty or holds exactly that
     * marker. That is why callers check isEmpty() and then call get(...).remove() on that key
     * without a null test.
     */
    HashMap<String, Marker> hashMapMarker = new HashMap<>();
    /**
     * Formatted once, when the activity object is built. Every marker added locally and every live
     * alert posted by this activity reuse this same text as their date.
     */
    String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives asynchronously in onMapReady, and mMap stays null until then.
        mapFragment.getMapAsync(this);

        // Create an instance of GoogleAPIClient.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Asks for a high-accuracy fix every 5000 ms and accepts updates as often as every 3000
        // ms. The request only takes effect when requestLocationUpdates hands it to the fused API.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(3000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // FloatingActionButton
        fab = findViewById(R.id.fab);
        fabReport = findViewById(R.id.fabReport);
        fab2 = findViewById(R.id.fab2);
        fab3 = findViewById(R.id.fab3);
        fab4 = findViewById(R.id.fab4);
        fabCarRobbery = findViewById(R.id.fabCarRobbery);
        fabMugging = findViewById(R.id.fabMugging);
        fabHouseBreakIn = findViewById(R.id.fabHouseBreakIn);
        fabProtesters = findViewById(R.id.fabProtesters);
        fabAssault = findViewById(R.id.fabAssault);
        fabLoadMarkers = findViewById(R.id.fabLoadMarkers);
        fabliveAlert = findViewById(R.id.liveAlert);

        textView3 = findViewById(R.id.textView3);
        textViewCarRobbery = findViewById(R.id.textViewCarRobbery);
        textViewMugging = findViewById(R.id.textViewMugging);
        textViewHouseBreakIn = findViewById(R.id.textViewHouseBreakIn);
        textViewProtesters = findViewById(R.id.textViewProtesters);
        textViewAssualt = findViewById(R.id.textViewAssualt);
        fabBGLayout = findViewById(R.id.fabBGLayout);

        btnLifeThreat = findViewById(R.id.btnLifeThreatening);
        btnAssistance = findViewById(R.id.btnNeedAssistance);

        // The main FAB toggles the help menu. Opening it also closes the report menu and disarms
        // any pending map tap, because showFABMenu clears the map click listener.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFABOpen) {
                    showFABMenu();
                } else {
                    closeFABMenu();
                }
            }
        });

        // Toggles the report menu. showFABReportMenu closes the help menu first, so the two menus
        // are never open together.
        fabReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFABReportOpen) {
                    showFABReportMenu();
                } else {
                    closeFABReportMenu();
                }
            }
        });

        // Closes the help menu before starting settings, so the backdrop and help buttons stay
        // hidden when this same activity resumes.
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABMenu();
                Intent i = new Intent(MapsActivity.this, SettingsActivity.class);
                startActivity(i);
            }
        });

        fab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABMenu();
                // Nothing happens without a fix. Location updates are stopped before the dialog,
                // so myLatitude and myLongitude stay at the reported position while the alert
                // posts and the SMS text are built.
                if (myLatitude != null) {
                    if (ActivityCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, MapsActivity.this);
                    }

                   AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                    builder.setMessage("Confirm that you intend to notify all nearby users of your location?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // A true "regToken" flag in the private "prefs" file routes
                                    // the alert through sendSecurityAlert, whose handlers then
                                    // send the community notification. Otherwise only the
                                    // community notification goes out. The SMS offer appears
                                    // straight away in both branches, without waiting for any
                                    // network reply.
                                    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                                    boolean isSubscribed = prefs.getBoolean("regToken", false);
                                    if(isSubscribed){
                                        sendSecurityAlert("Call for Help");
                                        buildAlertMessageSendSMS("Call for Help");
                                    }
                                    else
                                    {
                                        sendNotifications("Call for Help");
                                        buildAlertMessageSendSMS("Call for Help");
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        fab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the locationManager that statusCheck assigns, so this handler depends on
                // statusCheck having run. With GPS off it only shows the enable-GPS dialog and
                // leaves the toggle unchanged.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
                    buildAlertMessageNoGps();
                }else {

                    if(isLocationVisible == false) {
                        fab4.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#3f51b5")));
                        isLocationVisible = true;

                        // Drops any stale marker first, so showCurrentLocation never leaves two
                        // location markers. The single-key invariant makes get() non-null whenever
                        // the map isn't empty.
                        if(!hashMapMarker.isEmpty()) {
                            hashMapMarker.get("currentLocationMarker").remove();
                            hashMapMarker.remove("currentLocationMarker");
                        }
                        // Updates are restarted here because the help buttons, onPause and a fix
                        // under 20 m all stop them. showCurrentLocation draws the last stored fix
                        // at once, and later fixes move that marker in onLocationChanged.
                        requestLocationUpdates();
                        showCurrentLocation();

                        // The server copy of the position is refreshed only when a fix exists. The
                        // response handler of that post reloads the live alerts whether the post
                        // succeeds or fails.
                        if (myLatitude != null) {
                            saveLocationToDB(myLatitude, myLongitude);
                        }
                    } else {
                        // Hiding removes only the location marker. Updates keep running if they
                        // were still active, but onLocationChanged just stores the position while
                        // no marker is registered.
                        fab4.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#aaaaaa")));
                        isLocationVisible = false;
                        if(!hashMapMarker.isEmpty()) {
                            hashMapMarker.get("currentLocationMarker").remove();
                            hashMapMarker.remove("currentLocationMarker");
                        }
                    }
                }

            }
        });

        // Each report FAB arms a one-shot map tap, and the listener clears itself after the first
        // tap. Opening either menu also clears it, which cancels a placement the user hasn't made
        // yet.
        fabAssault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABReportMenu();
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // The type string chosen here must match a name tested in addMarkers, or
                        // the marker falls back to the live-incident icon.
                        buildAlertMessageSaveMarker(latLng, "Assault");
                        mMap.setOnMapClickListener(null);
                    }
                });
                Toast.makeText(MapsActivity.this, "Click on the location where the marker should be placed", Toast.LENGTH_LONG).show();
            }
        });

        // Same one-shot placement as the assault button, with the type "Protesters".
        fabProtesters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABReportMenu();
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        buildAlertMessageSaveMarker(latLng, "Protesters");
                        mMap.setOnMapClickListener(null);
                    }
                });
                Toast.makeText(MapsActivity.this, "Click on the location where the marker should be placed", Toast.LENGTH_LONG).show();

            }
        });

        // Same one-shot placement, stored as "Burglary", the name addMarkers maps to the burglary
        // icon.
        fabHouseBreakIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABReportMenu();
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        buildAlertMessageSaveMarker(latLng, "Burglary");
                        mMap.setOnMapClickListener(null);
                    }
                });
                Toast.makeText(MapsActivity.this, "Click on the location where the marker should be placed", Toast.LENGTH_LONG).show();
            }
        });

        // Same one-shot placement, with the type "Mugging".
        fabMugging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABReportMenu();
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        buildAlertMessageSaveMarker(latLng, "Mugging");
                        mMap.setOnMapClickListener(null);
                    }
                });
                Toast.makeText(MapsActivity.this, "Click on the location where the marker should be placed", Toast.LENGTH_LONG).show();

            }
        });

        // Same one-shot placement. "Car Theft" must keep its space to match the check in
        // addMarkers.
        fabCarRobbery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABReportMenu();
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        buildAlertMessageSaveMarker(latLng, "Car Theft");
                        mMap.setOnMapClickListener(null);
                    }
                });
                Toast.makeText(MapsActivity.this, "Click on the location where the marker should be placed", Toast.LENGTH_LONG).show();
            }
        });

        // Toggles between loading saved report markers and clearing the map. showMapMarkers sets
        // the flag and RemoveMapMarkers clears it.
        fabLoadMarkers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isMarkersVisible == false) {
                    showMapMarkers();
                }
                else
                {
                    RemoveMapMarkers();
                }
            }
        });

        // Closes both menus first, then arms a one-shot map tap that opens the description dialog
        // for a live incident at the tapped point.
        fabliveAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABReportMenu();
                closeFABMenu();
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        DescriptionDialog(latLng);
                        mMap.setOnMapClickListener(null);
                    }
                });
                Toast.makeText(MapsActivity.this, "Click on the location of the Live Incident", Toast.LENGTH_LONG).show();

            }
        });

        // Same confirm-and-send flow as fab3, with the level "Life-threatening". The level becomes
        // the notification title, the "level" parameter and the SMS prefix.
        btnLifeThreat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABMenu();

                if (myLatitude != null) {
                    if (ActivityCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, MapsActivity.this);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                    builder.setMessage("Confirm that you intend to notify all nearby users of your location?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                                    boolean isSubscribed = prefs.getBoolean("regToken", false);
                                    if(isSubscribed){
                                        sendSecurityAlert("Life-threatening");
                                        buildAlertMessageSendSMS("Life-threatening");
                                    }
                                    else
                                    {
                                    sendNotifications("Life-threatening");
                                    buildAlertMessageSendSMS("Life-threatening");
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // Same confirm-and-send flow again, with the level "Need Assistance".
        btnAssistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABMenu();
                if (myLatitude != null) {
                    if (ActivityCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, MapsActivity.this);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                    builder.setMessage("Confirm that you intend to notify all nearby users of your location?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                                    boolean isSubscribed = prefs.getBoolean("regToken", false);
                                    if(isSubscribed){
                                        sendSecurityAlert("Need Assistance");
                                        buildAlertMessageSendSMS("Need Assistance");
                                    }
                                    else
                                    {
                                    sendNotifications("Need Assistance");
                                    buildAlertMessageSendSMS("Need Assistance");
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // Authentication through permissionscheck runs only when CheckNetwork reports a
        // connection. Otherwise the dialog's only button closes the activity.
        if (CheckNetwork.isInternetAvailable(this)) {
            permissionscheck();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
            builder.setMessage("No internet connection")
                    .setCancelable(false)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    /**
     * Posts the alert to the security endpoint through the MySingleton request queue. A fresh
     * request is built for each retry, and getParams reads the current fields when Volley builds
     * the body.
     */
    private void sendSecurityAlert(final String level) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url_send_notification_to_security,
                new Response.Listener<String>() {
                    // The community notification is sent once the security request succeeds or its
                    // one retry fails. The chain always runs security first, then community.
                    @Override
                    public void onResponse(String response) {
                        // Reset on success, so the next alert starts with its own retry.
                        mSecurityRetry = 0;
                        msg("Security Notification Sent!");
                        sendNotifications(level);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Trace: the first error finds mSecurityRetry at 0, raises it to 1 and queues an
                // identical request. The second error finds 1, resets it to 0 and moves on to the
                // community notification.
                if (mSecurityRetry < 1) {
                    mSecurityRetry++;
                    sendSecurityAlert(level);
                    msg("Security Notification sending...");
                } else {
                    mSecurityRetry = 0;
                    msg("Security Notification failed, poor network conditions.");
                    sendNotifications(level);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters to post url
                Map<String, String> params = new HashMap<String, String>();
                // Besides the sender's FCM token, this post adds the stored security_token and the
                // user's display name, which sendNotifications leaves out.
                params.put("title", level);
                params.put("message", "Please send help to my location");

                // The FCM token lives in its own preferences file, while creator, name and
                // security_token come from the default preferences. Missing values are sent as
                // empty strings.
                SharedPreferences pref = getApplicationContext().getSharedPreferences("com.app.quinton.callforhelp.fcm_pref", MODE_PRIVATE);
                String token = pref.getString("com.app.quinton.callforhelp.fcm_token", "");
                params.put("token", token);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapsActivity.this);
                String security = prefs.getString("security_token", "");
                params.put("security_token", security);
                // String.valueOf turns the boxed coordinates into text. Every caller reaches this
                // only after checking that myLatitude is non-null.
                params.put("Lat", String.valueOf(myLatitude));
                params.put("Long", String.valueOf(myLongitude));
                String username = prefs.getString("creator", "");
                String myName = prefs.getString("name", "");
                params.put("user", username);
                params.put("name", myName);
                params.put("accuracy", String.valueOf(myLocationAccuracy));
                params.put("level", level);
                return params;
            }
        };

        // Adding request to request queue
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);


    }


    /**
     * Posts the community notification. Error handling is one retry counted in the shared mRetry
     * field, with a toast for each outcome.
     */
    private void sendNotifications(final String level) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url_send_notification,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mRetry = 0;
                        msg("Community Notification Sent!");
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Trace: the first error sees mRetry at 0, raises it to 1 and queues a fresh
                // request. The second error sees 1, shows the failure toast and resets it to 0.
                if (mRetry<1) {
                    mRetry++;
                    sendNotifications(level);
                    msg("Community Notification retrying...");
                } else {
                    msg("Notification sending failed, poor network conditions.");
                    mRetry = 0;
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters to post url
                Map<String, String> params = new HashMap<String, String>();
                // Carries the same title, message, token, position, user, accuracy and level as
                // the security post, without security_token or name.
                params.put("title", level);
                params.put("message", "Please send help to my location");

                SharedPreferences pref = getApplicationContext().getSharedPreferences("com.app.quinton.callforhelp.fcm_pref", MODE_PRIVATE);
                String token = pref.getString("com.app.quinton.callforhelp.fcm_token", "");
                params.put("token", token);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapsActivity.this);
                params.put("Lat", String.valueOf(myLatitude));
                params.put("Long", String.valueOf(myLongitude));
                String username = prefs.getString("creator", "");
                params.put("user", username);
                params.put("accuracy", String.valueOf(myLocationAccuracy));
                params.put("level", level);
                return params;
            }
        };

        // Adding request to request queue
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);


    }


    /**
     * Asks for a short description of a live incident at the tapped point, and on Send posts it
     * through Volley. Only a successful post draws the marker locally and stores the alert a
     * second time through SaveAlertTask.
     */
    private void DescriptionDialog(final LatLng latlng) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final TextInputEditText input = new TextInputEditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setGravity(Gravity.CENTER_HORIZONTAL);

        // Caps the description at 20 characters. The filter truncates longer typing or pasted
        // text.
        InputFilter.LengthFilter filter = new InputFilter.LengthFilter(20);

        input.setFilters(new InputFilter[]{filter});

        builder.setView(input);
        builder.setMessage("Enter a description for the Live Incident")
                .setCancelable(false)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    // Lives in this anonymous listener, so each dialog gets its own retry budget,
                    // separate from mRetry and mSecurityRetry.
                    private int retries = 0;

                    public void onClick(DialogInterface dialog, int id) {
                        sendLiveIncidentReport();
                    }

                    private void sendLiveIncidentReport() {
                        // The text is read when Send is pressed. A retry reads it again from the
                        // same input view, which still holds what the user typed.
                        final String description = input.getText().toString();
                        final String creator = PreferenceManager
                                .getDefaultSharedPreferences(MapsActivity.this)
                                .getString("creator", "");

                        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                                url_send_alert,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // The marker is drawn only after the server accepts the
                                        // alert. The description becomes its title, so addMarkers
                                        // gives it the live-incident icon unless the text equals
                                        // one of the five report type names.
                                        addMarkers(latlng, description, creator, currentDateTimeString);
                                        msg("Live Incident Report Sent!");
                                        // A separate background save of the same position and
                                        // description. Its success or failure is never reported to
                                        // the user.
                                        sendAlertToServer(latlng, description);
                                    }
                                }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Post-increment: the first error compares 0 < 1 and leaves
                                // retries at 1, and the second compares 1 < 1 and gives up.
                                if (retries++ < 1) {
                                    msg("Live Incident Report failed, busy retrying...");
                                    // On a first error the whole report is rebuilt and queued
                                    // once more, with the same description and position.
                                    sendLiveIncidentReport();
                                } else {
                                    msg("Live Incident Report failed, poor network conditions.");
                                }
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                // Posting parameters to post url
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("title", "Call for Help");
                                params.put("message", "Live Incident Report");

                                SharedPreferences pref = getApplicationContext().getSharedPreferences("com.app.quinton.callforhelp.fcm_pref", MODE_PRIVATE);
                                String token = pref.getString("com.app.quinton.callforhelp.fcm_token", "");
                                params.put("token", token);
                                // Both the sender position keys and the alert position keys carry
                                // the tapped point, not the device fix.
                                params.put("Lat", String.valueOf(latlng.latitude));
                                params.put("Long", String.valueOf(latlng.longitude));
                                params.put("alertLat", String.valueOf(latlng.latitude));
                                params.put("alertLong", String.valueOf(latlng.longitude));
                                String username = PreferenceManager
                                        .getDefaultSharedPreferences(MapsActivity.this)
                                        .getString("creator", "");
                                params.put("user", username);
                                params.put("description", description);
                                // The date is the activity-wide timestamp, not the moment of
                                // sending.
                                params.put("datetime", currentDateTimeString);

                                return params;
                            }
                        };

                        // Adding request to request queue
                        MySingleton.getInstance(MapsActivity.this).addToRequestQueue(stringRequest);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling discards the typed text. No marker is added and nothing is
                        // sent.
                        Toast.makeText(MapsActivity.this, "Live Incident Report Cancelled", Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Starts startup authentication. RetrievePermissions posts the user's name and token, and
     * ParsePermissions decides whether the app continues or closes.
     */
    private void permissionscheck() {
        new RetrievePermissions().execute();
    }

    /**
     * The Maps API calls this because getInfoWindow returns null, so the default window frame
     * wraps this custom content.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return prepareInfoView(marker);
    }

    /**
     * Builds a fresh view each time a window opens: a vertical stack of title, creator and date
     * inside a horizontal wrapper.
     */
    private View prepareInfoView(Marker marker){
        //prepare InfoView programmatically
        LinearLayout infoView = new LinearLayout(MapsActivity.this);
        LinearLayout.LayoutParams infoViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoView.setOrientation(LinearLayout.HORIZONTAL);
        infoView.setLayoutParams(infoViewParams);

        LinearLayout subInfoView = new LinearLayout(MapsActivity.this);
        LinearLayout.LayoutParams subInfoViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subInfoView.setOrientation(LinearLayout.VERTICAL);
        subInfoView.setLayoutParams(subInfoViewParams);

        TextView titleText = new TextView(MapsActivity.this);
        titleText.setText(marker.getTitle());
        titleText.setGravity(Gravity.CENTER);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setTextSize(16);

        // Snippet holds "creator_date"
        String snippet = marker.getSnippet();
        // Every marker this class adds has a snippet with an underscore, so parts[1] exists. For
        // example, "Created by: user1_T" gives "Created by: user1" and "T", and "Accuracy_12m"
        // gives "Accuracy" and "12m". Any text after a second underscore is not shown.
        String[] parts = snippet.split("_");

        TextView infoCreatedBy = new TextView(MapsActivity.this);
        infoCreatedBy.setText(parts[0]);
        infoCreatedBy.setGravity(Gravity.CENTER);

        TextView infoDate = new TextView(MapsActivity.this);
        infoDate.setText(parts[1]);
        infoDate.setGravity(Gravity.CENTER);

        subInfoView.addView(titleText);
        subInfoView.addView(infoCreatedBy);
        subInfoView.addView(infoDate);
        infoView.addView(subInfoView);

        return infoView;
    }

    /**
     * mMap.clear() removes every marker, the location marker included, so the marker map and the
     * fab4 toggle are reset with it. Live alerts are then fetched again, so only the report
     * markers stay hidden.
     */
    private void RemoveMapMarkers() {
        closeFABReportMenu();
        closeFABMenu();
        fabCarRobbery.setVisibility(View.GONE);
        fabHouseBreakIn.setVisibility(View.GONE);
        fabProtesters.setVisibility(View.GONE);
        fabAssault.setVisibility(View.GONE);
        fabMugging.setVisibility(View.GONE);
        // fabReport is shown again only by showMapMarkers, so reports can be placed only while
        // report markers are loaded.
        fabReport.setVisibility(View.GONE);
        isMarkersVisible = false;
        mMap.clear();
        hashMapMarker.clear();
        fabBGLayout.setVisibility(View.GONE);
        fabLoadMarkers.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#aaaaaa")));
        fab4.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#aaaaaa")));
        isLocationVisible = false;
        new RetrieveAlerts().execute();
    }

    private void showMapMarkers() {

        // The flag and tint change at once, before the fetch finishes. RetrieveTask shows a
        // progress dialog that ParserTask dismisses when drawing ends or fails.
        new RetrieveTask().execute();
        fabReport.setVisibility(View.VISIBLE);
        isMarkersVisible = true;
        fabLoadMarkers.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#3f51b5")));
    }

    /**
     * Posts the given position with this device's FCM token. It then reloads live alerts whether
     * the post succeeded or failed, so every caller also gets a refreshed alert layer.
     */
    private void saveLocationToDB(final double lastLat, final double lastLong) {

        SharedPreferences pref = getApplicationContext().getSharedPreferences("com.app.quinton.callforhelp.fcm_pref", MODE_PRIVATE);
        final String token = pref.getString("com.app.quinton.callforhelp.fcm_token", "");
        StringRequest strReq = new StringRequest(Request.Method.POST, url_update_location, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                new RetrieveAlerts().execute();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new RetrieveAlerts().execute();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters to post url
                Map<String, String> params = new HashMap<String, String>();
                params.put("Lat", String.valueOf(lastLat));
                params.put("Lng", String.valueOf(lastLong));
                params.put("fcm_token", token);

                return params;
            }
        };

        // Adding request to request queue
        if (token != null) {
            MySingleton.getInstance(this).addToRequestQueue(strReq);
        }
    }


    /**
     * Shows a long toast on the application context. Every status message in this class goes
     * through it.
     */
    private void msg(String s) {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
    }

    /**
     * Confirms a placed report. Yes draws the marker right away and saves it in the background, so
     * the marker stays on the map even if SaveTask later reports failure.
     */
    private void buildAlertMessageSaveMarker(final LatLng latlng, final String type){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Save the current marker?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String creator = PreferenceManager
                                .getDefaultSharedPreferences(MapsActivity.this)
                                .getString("creator", "");
                        addMarkers(latlng, type, creator, currentDateTimeString);
                        sendToServer(latlng, type);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(MapsActivity.this, "Marker cancelled", Toast.LENGTH_SHORT ).show();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }




    private void sendToServer(LatLng latlng, String type) {
        // One SaveTask per marker. The type string is sent exactly as given, and it becomes the
        // icon key when markers are reloaded.
        new SaveTask(type).execute(latlng);

    }

    private void sendAlertToServer(LatLng latlng, String description) {
        new SaveAlertTask(description).execute(latlng);
    }

    /**
     * Builds one marker whose title is the type or description and whose snippet is "Created by: "
     * plus the creator, an underscore and the date. That is the format prepareInfoView splits.
     * Icon sizes are the pixel dimensions of the scaled bitmap, for example 110 by 110 for
     * Assault.
     */
    private void addMarkers(final LatLng latlng, final String type, String creator, String date) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latlng);
        markerOptions.title(type);
        markerOptions.snippet("Created by: " + creator + "_" + date);
        if (type.equals("Assault")) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("assault_black", 110, 110)));
        }
        if (type.equals("Protesters")) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("protesters_black", 90, 90)));
        }
        if (type.equals("Burglary")) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("burglary_black", 100, 100)));
        }
        if (type.equals("Mugging")) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("mugging_black2", 100, 100)));
        }
        if (type.equals("Car Theft")) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("car_theft_black", 100, 100)));
        }

        // Any other title is a live incident description
        if (!type.equals("Assault") && !type.equals("Protesters") && !type.equals("Burglary") && !type.equals("Mugging")
                && !type.equals("Car Theft")) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("live_incident_report", 120, 120)));
        }

        mMap.addMarker(markerOptions);
    }

    /**
     * With SEND_SMS granted, the text is the level, then "Please send help to my location: ", then
     * a map link built from the current coordinates. Otherwise, on API level M and above,
     * permission is requested, and onRequestPermissionsResult later sends a similar text without
     * the level prefix. Below M nothing is sent.
     */
    private void buildAlertMessageSendSMS(final String level){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Would you also like to notify your Emergency Contact via SMS?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                            // The coordinates in the link are the ones frozen when the help button
                            // stopped location updates.
                            sendSmsToEmergencyContact(level + ": Please send help to my location: " + "https://maps.google.com/?q=" + myLatitude + "," + myLongitude);
                        } else {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.SEND_SMS}, PERMISSION_REQUEST_CODE_SMS);
                            }
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads emergencyNr from the default preferences, and an empty value only prompts the user.
     * sendTextMessage gets no sent or delivery intents, so "Message Sent!" means the text was
     * handed to SmsManager, not that it arrived.
     */
    private void sendSmsToEmergencyContact(String message) {
        String emergencyNr = PreferenceManager.getDefaultSharedPreferences(this).getString("emergencyNr", "");
        if (emergencyNr.isEmpty()) {
            msg("No emergency contact number, add one in Settings");
        } else {
            SmsManager.getDefault().sendTextMessage(emergencyNr, null, message, null, null);
            msg("Message Sent!");
        }
    }

    /**
     * Adds the location marker, registers it under the single key and zooms to level 15 on it.
     * Without a fix it only shows a toast and leaves the marker map empty.
     */
    private void showCurrentLocation() {

            if (myLatitude != null) {
                LatLng latLng = new LatLng(myLatitude, myLongitude);

                Marker marker = mMap.addMarker(new MarkerOptions().position(latLng).title("My Location")
                        .snippet("Accuracy_" + myLocationAccuracy + "m")
                        .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("mylocation", 200, 200))));
                // Registering the marker here is what lets onLocationChanged, onPause and fab4
                // find it, then replace or remove it.
                hashMapMarker.put("currentLocationMarker", marker);

                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(myLatitude, myLongitude), 15);
                mMap.animateCamera(cameraUpdate);
                Toast.makeText(this, "This is your current location", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Searching for GPS", Toast.LENGTH_LONG).show();
            }


    }

    /**
     * Finds the drawable by its name string at run time, so the resource names passed in are not
     * checked at compile time. Scaling uses no filtering, because the last argument is false.
     */
    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }


    /**
     * Clearing the map click listener cancels any report or live-incident placement that was armed
     * but not yet tapped.
     */
    private void showFABMenu() {
        // disable the other FAB menu
        if (isFABReportOpen) {
            closeFABReportMenu();
        }

        isFABOpen = true;
        mMap.setOnMapClickListener(null);
        fabBGLayout.setVisibility(View.VISIBLE);

        btnLifeThreat.setVisibility(View.VISIBLE);
        btnAssistance.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the map listener alone, so a placement armed just before closing survives.
     */
    private void closeFABMenu() {
        isFABOpen = false;
        fabBGLayout.setVisibility(View.GONE);

        btnLifeThreat.setVisibility(View.GONE);
        btnAssistance.setVisibility(View.GONE);
    }

    /**
     * Clears the armed map tap for the same reason as showFABMenu. The five buttons and their
     * labels then slide up by the dimens standard_60 to standard_300, so they fan out at
     * increasing offsets.
     */
    private void showFABReportMenu() {
        // disable the other FAB menu
        if (isFABOpen) {
            closeFABMenu();
        }

        isFABReportOpen = true;
        mMap.setOnMapClickListener(null);
        fabBGLayout.setVisibility(View.VISIBLE);
        fabCarRobbery.setVisibility(View.VISIBLE);
        fabMugging.setVisibility(View.VISIBLE);
        fabHouseBreakIn.setVisibility(View.VISIBLE);
        fabProtesters.setVisibility(View.VISIBLE);
        fabAssault.setVisibility(View.VISIBLE);

        textViewCarRobbery.setVisibility(View.VISIBLE);
        textViewMugging.setVisibility(View.VISIBLE);
        textViewHouseBreakIn.setVisibility(View.VISIBLE);
        textViewProtesters.setVisibility(View.VISIBLE);
        textViewAssualt.setVisibility(View.VISIBLE);

        fabCarRobbery.animate().translationY(-getResources().getDimension(R.dimen.standard_60));
        textViewCarRobbery.animate().translationY(-getResources().getDimension(R.dimen.standard_60));
        fabMugging.animate().translationY(-getResources().getDimension(R.dimen.standard_120));
        textViewMugging.animate().translationY(-getResources().getDimension(R.dimen.standard_120));
        fabHouseBreakIn.animate().translationY(-getResources().getDimension(R.dimen.standard_180));
        textViewHouseBreakIn.animate().translationY(-getResources().getDimension(R.dimen.standard_180));
        fabProtesters.animate().translationY(-getResources().getDimension(R.dimen.standard_240));
        textViewProtesters.animate().translationY(-getResources().getDimension(R.dimen.standard_240));
        fabAssault.animate().translationY(-getResources().getDimension(R.dimen.standard_300));
        textViewAssualt.animate().translationY(-getResources().getDimension(R.dimen.standard_300));

    }

    /**
     * The slides back to 0 are started and the views are set GONE at once, so the buttons vanish
     * without a visible return animation. Setting them back to 0 keeps the next opening starting
     * from the rest position.
     */
    private void closeFABReportMenu() {
        isFABReportOpen = false;
        fabBGLayout.setVisibility(View.GONE);
        fabCarRobbery.animate().translationY(0);
        textViewCarRobbery.animate().translationY(0);
        fabMugging.animate().translationY(0);
        textViewMugging.animate().translationY(0);
        fabHouseBreakIn.animate().translationY(0);
        textViewHouseBreakIn.animate().translationY(0);
        fabProtesters.animate().translationY(0);
        textViewProtesters.animate().translationY(0);
        fabAssault.animate().translationY(0);
        textViewAssualt.animate().translationY(0);

        textViewCarRobbery.setVisibility(View.GONE);
        textViewMugging.setVisibility(View.GONE);
        textViewHouseBreakIn.setVisibility(View.GONE);
        textViewProtesters.setVisibility(View.GONE);
        textViewAssualt.setVisibility(View.GONE);
        fabCarRobbery.setVisibility(View.GONE);
        fabMugging.setVisibility(View.GONE);
        fabHouseBreakIn.setVisibility(View.GONE);
        fabProtesters.setVisibility(View.GONE);
        fabAssault.setVisibility(View.GONE);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The adapter is set before any marker exists, so every info window goes through
        // prepareInfoView. If permission is missing, the flow continues in
        // onRequestPermissionsResult. If it is already held, nothing is requested, and statusCheck
        // is reached through ParsePermissions.
        mMap = googleMap;
        mMap.setInfoWindowAdapter(this);
        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, because each request asks for one permission. Refusing
        // location closes the activity.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    statusCheck();
                } else {
                    msg("Call for Help requires Location Permission to be enabled");
                    finish();
                }
                break;
            case PERMISSION_REQUEST_CODE_SMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendSmsToEmergencyContact("Please send help to my location: " + "https://maps.google.com/?q=" + myLatitude + "," + myLongitude);
                } else {
                    msg("Message Permission Denied");
                }
                break;

        }
    }

    /**
     * Reached after a location grant and after the server allows the user, so it can run twice in
     * one start. With GPS off it offers the settings screen. With GPS on, the best provider,
     * enabled or not since the flag is false, supplies a last fix to zoom to and upload.
     */
    private void statusCheck() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if ( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
            buildAlertMessageNoGps();
        }else if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            String locationProvider = locationManager.getBestProvider(new Criteria(), false);

            Location lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);

            if (lastKnownLocation != null) {
                double lat = lastKnownLocation.getLatitude();
                double lng = lastKnownLocation.getLongitude();

                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15);
                mMap.animateCamera(cameraUpdate);
                saveLocationToDB(lat,lng);
            }
            else {
                // With no stored fix, it checks once more after 5000 ms and uses whatever fused
                // fix onLocationChanged has stored by then. Without one, it does nothing more.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (myLatitude != null) {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(myLatitude, myLongitude), 15);
                            mMap.animateCamera(cameraUpdate);
                            saveLocationToDB(myLatitude,myLongitude);
                        }
                    }
                }, 5000); //the time is in milliseconds
            }
        }
    }

    /**
     * Yes opens the system location settings without closing this screen. No closes the activity,
     * as the toast states.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        msg("Call for Help requires GPS to be enabled");
                        finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The connection completes in onConnected, which starts location updates.
        googleApiClient.connect();
    }

    @Override
    public void onBackPressed() {
        // Back first closes any open menu. Only with both menus closed does it leave the activity.
        if (isFABOpen || isFABReportOpen )
        {
            closeFABMenu();
            closeFABReportMenu();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, stops updates and removes the location marker, resetting the fab4 toggle
        // to match. This is skipped if the client isn't connected or permission is missing.
        if (googleApiClient.isConnected() && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED )) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, MapsActivity.this);
            if (!hashMapMarker.isEmpty()) {
                hashMapMarker.get("currentLocationMarker").remove();
                hashMapMarker.remove("currentLocationMarker");
                fab4.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#aaaaaa")));
                isLocationVisible = false;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the connect started in onStart hasn't finished, updates begin later from onConnected
        // instead.
        if (googleApiClient.isConnected()) {
            requestLocationUpdates();
        } else {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the isBtConnected flag in the private "prefs" file with a synchronous commit,
        // then disconnects the client.
        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isBtConnected", false);
        // Commit the edits!
        editor.commit();
        googleApiClient.disconnect();
    }


    @Override
    public void onLocationChanged(Location location) {

        // Every fix overwrites the shared position. Trace: an accuracy of 12.7 becomes 12, which
        // is under 20, so updates stop and a shown marker moves. An accuracy of 35 keeps updates
        // running and still moves a shown marker. A marker is only ever replaced here, never first
        // created.
        myLatitude = location.getLatitude();
        myLongitude = location.getLongitude();
        myLocationAccuracy = (int) location.getAccuracy();

        if (myLocationAccuracy < 20) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, MapsActivity.this);
                if (!hashMapMarker.isEmpty()) {
                    hashMapMarker.get("currentLocationMarker").remove();
                    hashMapMarker.remove("currentLocationMarker");
                    LatLng latLng = new LatLng(myLatitude, myLongitude);
                    Marker marker = mMap.addMarker(new MarkerOptions().position(latLng).title("My Location")
                            .snippet("Accuracy_" + myLocationAccuracy + "m")
                            .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("mylocation", 200, 200))));
                    hashMapMarker.put("currentLocationMarker", marker);
                }
            }
        } else {
            if(!hashMapMarker.isEmpty()) {
                hashMapMarker.get("currentLocationMarker").remove();
                hashMapMarker.remove("currentLocationMarker");
                LatLng latLng = new LatLng(myLatitude, myLongitude);
                Marker marker = mMap.addMarker(new MarkerOptions().position(latLng).title("My Location")
                        .snippet("Accuracy_" + myLocationAccuracy + "m")
                        .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("mylocation", 200, 200))));
                hashMapMarker.put("currentLocationMarker", marker);
            }
        }
    }

    /**
     * Fired once connect() succeeds. It starts updates if location permission is held.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        requestLocationUpdates();
    }

    /**
     * Does nothing without ACCESS_FINE_LOCATION. Repeated calls with this same listener, as from
     * onConnected and onResume, replace the earlier request rather than adding another.
     */
    private void requestLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, MapsActivity.this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        msg("Connection Suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        msg("Connection Failed");
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * Posts a live alert's position, description, creator and FCM token as a hand-built form body
     * on a background thread. Errors are only printed, and nothing is reported to the user.
     */
    private class SaveAlertTask extends AsyncTask<LatLng, String, Void> {

        String description = null;
        public SaveAlertTask(String description) {
            this.description = description;
        }

        protected Void doInBackground(LatLng... params) {

            // Coordinates go unencoded, since Double.toString yields only digits, a sign, a point
            // and an exponent letter. The text fields are URL-encoded as UTF-8.
            String lat = Double.toString(params[0].latitude);
            String lng = Double.toString(params[0].longitude);
            String creator = PreferenceManager
                    .getDefaultSharedPreferences(MapsActivity.this)
                    .getString("creator", "");
            SharedPreferences pref = getApplicationContext().getSharedPreferences("com.app.quinton.callforhelp.fcm_pref", MODE_PRIVATE);
            String token = pref.getString("com.app.quinton.callforhelp.fcm_token", "");
            try {
                URL url = new URL("https://backend.example/callforhelp/App/map_markers/save_live_alert.php");
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                // Open the output stream of the connection...
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                String data = "lat=" + lat + "&lng=" + lng +  "&description=" + URLEncoder.encode(description, "UTF-8")
                        + "&creator=" + URLEncoder.encode(creator, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8");

                // write the data to the output stream...
                wr.write(data);

                // clear the output stream...
                wr.flush();

                // close the output stream...
                wr.close();

                // open the input stream to read the response...
                InputStream in = conn.getInputStream();
                // getInputStream sends the request and waits for the reply. The body is read to
                // the end and then discarded.
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                StringBuffer sb = new StringBuffer();
                String line = null;

                while((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();
                in.close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }


    /**
     * Parses the alert list off the UI thread. Bad JSON or a missing "alerts" array yields null,
     * which onPostExecute reports as zero alerts.
     */
    private class ParserAlertsTask extends AsyncTask<String, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... params) {
            JSONObject jsonObject = null;
            JSONArray json_array = null;
            try {
                jsonObject = new JSONObject(params[0]);

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            try {
                json_array = jsonObject.getJSONArray("alerts");
            } catch (Exception e) {
                return null;
            }
            return json_array;
        }


        @Override
        protected void onPostExecute(JSONArray json_array) {

            // Each entry needs numeric-string lat and lng plus description, creator and date. An
            // entry missing any of them is skipped silently while the rest still draw.
            if (json_array != null) {
                for (int i = 0; i < json_array.length(); i++){
                    try {
                        JSONObject markerObj = json_array.getJSONObject(i);

                        LatLng latLng = new LatLng(Double.parseDouble(markerObj.getString("lat")), Double.parseDouble(markerObj.getString("lng")));
                        addMarkers(latLng, markerObj.getString("description"), markerObj.getString("creator"), markerObj.getString("date"));

                    }
                    catch (Exception e) {

                    }
                }
            } else {
                // Also reached when the fetch itself failed, because an empty response text fails
                // to parse.
                msg("0 Incident Alerts");
            }
        }
    }

    /**
     * Fetches the live-alert list with a plain GET and returns whatever text was read. After an
     * I/O error that is usually empty, and the parser then treats it as no alerts.
     */
    private class  RetrieveAlerts extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection conn;
            URL url = null;
            final StringBuffer sb = new StringBuffer();
            try {
                url = new URL("https://backend.example/callforhelp/App/map_markers/retrieve_live_alert.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // open the input stream to read the response...
                InputStream in = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in));


                String line = null;
                // Lines are joined without separators, which makes no difference to JSON.
                while((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                in.close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return sb.toString();
        }


        /**
         * Parsing runs in a second task. Its onPostExecute, back on the UI thread, adds the
         * markers to the map.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ParserAlertsTask parser = new ParserAlertsTask();
            parser.execute(result);
        }
    }

    /**
     * Works like ParserAlertsTask, but reads the "markers" array and uses each entry's type as the
     * title, so saved reports get their type icons.
     */
    private class ParserTask extends AsyncTask<String, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... params) {
            JSONObject jsonObject = null;
            JSONArray json_array = null;
            try {
                jsonObject = new JSONObject(params[0]);

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            try {
                json_array = jsonObject.getJSONArray("markers");
            } catch (Exception e) {
                return null;
            }
            return json_array;
        }


        @Override
        protected void onPostExecute(JSONArray json_array) {

            if (json_array != null) {
                for (int i = 0; i < json_array.length(); i++){
                    try {
                        JSONObject markerObj = json_array.getJSONObject(i);

                        LatLng latLng = new LatLng(Double.parseDouble(markerObj.getString("lat")), Double.parseDouble(markerObj.getString("lng")));
                        addMarkers(latLng, markerObj.getString("type"), markerObj.getString("creator"), markerObj.getString("date"));


                    }
                    catch (Exception e) {

                         }
                }
                // After drawing, the camera zooms out two levels from its current zoom. The dialog
                // from RetrieveTask is dismissed on both paths.
                CameraUpdate cameraUpdate = CameraUpdateFactory.zoomBy(-2);
                mMap.animateCamera(cameraUpdate);
                progress.dismiss();
            } else {
                progress.dismiss();
                msg("Loading markers failed");
            }
        }
    }


    /**
     * onPreExecute runs on the UI thread before the fetch and stores the dialog in the shared
     * progress field that ParserTask later dismisses.
     */
    private class  RetrieveTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(MapsActivity.this,"Loading...", "Please wait");
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection conn;
            URL url = null;
            final StringBuffer sb = new StringBuffer();
            try {
                url = new URL("https://backend.example/callforhelp/App/map_markers/retrieve.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // open the input stream to read the response...
                InputStream in = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in));


                String line = null;
                while((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                in.close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return sb.toString();
        }


        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ParserTask parser = new ParserTask();
            parser.execute(result);
        }
    }

    /**
     * Posts one report marker. saved turns true only after the whole response is read, so any
     * exception leaves it false and the toast reports failure. An HTTP status of 400 or above
     * makes getInputStream throw, which also counts as failure.
     */
    private class SaveTask extends AsyncTask<LatLng, String, Void> {

        String type = null;
        boolean saved = false;
        public SaveTask(String type) {
            this.type = type;
        }

        protected Void doInBackground(LatLng... params) {

            String lat = Double.toString(params[0].latitude);
            String lng = Double.toString(params[0].longitude);
            String creator = PreferenceManager
                    .getDefaultSharedPreferences(MapsActivity.this)
                    .getString("creator", "");
            SharedPreferences pref = getApplicationContext().getSharedPreferences("com.app.quinton.callforhelp.fcm_pref", MODE_PRIVATE);
            String token = pref.getString("com.app.quinton.callforhelp.fcm_token", "");
            try {
                URL url = new URL("https://backend.example/callforhelp/App/map_markers/save.php");
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                // Open the output stream of the connection...
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                String data = "lat=" + lat + "&lng=" + lng +  "&type=" + URLEncoder.encode(type, "UTF-8")
                        + "&creator=" + URLEncoder.encode(creator, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8");

                // write the data to the output stream...
                wr.write(data);

                // clear the output stream...
                wr.flush();

                // close the output stream...
                wr.close();

                // open the input stream to read the response...
                InputStream in = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                StringBuffer sb = new StringBuffer();
                String line = null;

                while((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();
                in.close();
                saved = true;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            msg(saved ? "Marker saved" : "Saving the marker failed");
        }
    }

    /**
     * Parses the "userInfo" array off the UI thread. Bad JSON or no array yields null, which
     * onPostExecute treats as failed authentication and closes the activity.
     */
    private class ParsePermissions extends AsyncTask<String, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... params) {
            JSONObject jsonObject = null;
            JSONArray json_array = null;
            try {
                jsonObject = new JSONObject(params[0]);

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            try {
                json_array = jsonObject.getJSONArray("userInfo");
            } catch (Exception e) {
                return null;
            }
            return json_array;
        }


        @Override
        protected void onPostExecute(JSONArray json_array) {

            // Only the first entry of "userInfo" is read. A "jsonPermission" of "1" continues
            // startup, and any other value, or none, closes the activity.
            if (json_array != null) {
                try {
                    JSONObject userObj = json_array.getJSONObject(0);
                    if (userObj.getString("jsonPermission").equals("1")) {
                        statusCheck();
                    }
                    else
                    {
                        msg("Authentication denied, contact Call for Help");
                        finish();
                    }
                }
                catch (JSONException e) {
                    // An empty array or a missing jsonPermission key throws JSONException and ends
                    // up here.
                    msg("Authentication failed, please try again");
                    finish();
                }
                catch (Exception e) {

                }
                // Dismissed after the decision in both branches, including after finish() has been
                // requested.
                progress.dismiss();
            } else {
                progress.dismiss();
                msg("Authentication failed, please try again");
                finish();
            }
        }
    }

    /**
     * Sends name, surname and FCM token from preferences as a form post. An I/O failure returns
     * the text read so far, normally empty, which ParsePermissions rejects, closing the activity.
     */
    private class  RetrievePermissions extends AsyncTask<Void, Void, String> {


        @Override
        protected void onPreExecute() {
            // The dialog stays up through both the fetch and the parse, because ParsePermissions
            // dismisses it.
            progress = ProgressDialog.show(MapsActivity.this,"Authenticating...", "Please wait");
        }


        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection conn;
            URL url = null;


            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(MapsActivity.this);
            String name = prefs.getString("name", "");
            String surname = prefs.getString("surname", "");
            SharedPreferences pref = getApplicationContext().getSharedPreferences("com.app.quinton.callforhelp.fcm_pref", MODE_PRIVATE);
            String token = pref.getString("com.app.quinton.callforhelp.fcm_token", "");

            final StringBuffer sb = new StringBuffer();
            try {
                url = new URL(url_permissionscheck);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                // Open the output stream of the connection...
                final OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                String data = "Name=" + URLEncoder.encode(name, "UTF-8") + "&Surname=" + URLEncoder.encode(surname, "UTF-8")
                        + "&token=" + URLEncoder.encode(token, "UTF-8");
                // writes the data to the output stream...
                wr.write(data);

                // clear the output streams...
                wr.flush();

                // close the output streams...
                wr.close();

                // open the input stream to read the response...
                InputStream in = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line = null;


                // Read Server Response
                while((line = br.readLine()) != null)
                {
                    // Append server response in string
                    sb.append(line);
                }

                // Close  the inputs stream...
                br.close();
                in.close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            return sb.toString();
        }

        /**
         * Hands the raw text to ParsePermissions. Its onPostExecute either continues with
         * statusCheck or finishes the activity.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ParsePermissions parser = new ParsePermissions();
            parser.execute(result);
        }
    }
}
