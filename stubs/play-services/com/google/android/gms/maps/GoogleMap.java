// Stand-in for Google Play services, which does not exist under Robolectric: only the members the app calls.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps the markers, the camera and the listeners; SupportMapFragment's view draws them. */
public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public final List<Marker> markers = new ArrayList<>();
    public LatLng target = new LatLng(0, 0);
    public float zoom = 2;
    OnMapClickListener onMapClickListener;
    InfoWindowAdapter infoWindowAdapter;
    View view;

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, this::redraw);
        markers.add(marker);
        redraw();
        return marker;
    }

    /**
     * Sets the camera at once, unlike the Maps SDK, which animates to it, and zoom here is not
     * clamped to any range.
     */
    public void animateCamera(CameraUpdate update) {
        if (update.target == null) {
            zoom += update.zoom;
        } else {
            target = update.target;
            zoom = update.zoom;
        }
        redraw();
    }

    public void clear() {
        markers.clear();
        redraw();
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }
}
