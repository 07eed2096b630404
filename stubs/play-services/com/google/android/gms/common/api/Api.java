// Stand-in for Google Play services, which does not exist under Robolectric: only the members the app calls.
package com.google.android.gms.common.api;

/** An API that a GoogleApiClient can be built with. */
public final class Api {
}
