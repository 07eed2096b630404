// Stand-in for Google Play services, which does not exist under Robolectric: only the members the app calls.
package com.google.android.gms.common;

/** Why a connection failed. The stand-in's connections never fail. */
public class ConnectionResult {
}
