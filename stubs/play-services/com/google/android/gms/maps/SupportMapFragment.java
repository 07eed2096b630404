// Stand-in for Google Play services, which does not exist under Robolectric: only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A plain map: markers are drawn at their place, a plain linear projection around the camera
 * target; a tap on a marker shows its info window, a tap elsewhere goes to the OnMapClickListener.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    /**
     * Calls onMapReady at once, before the view exists, unlike the Maps SDK, which calls it later
     * on the main thread once the map is ready.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapView(getContext());
        return map.view;
    }

    private class MapView extends FrameLayout {

        private final Paint paint = new Paint();
        private View infoWindow;

        MapView(Context context) {
            super(context);
            setWillNotDraw(false);
            setBackgroundColor(Color.rgb(0xe8, 0xee, 0xde));
        }

        /** Pixels a degree: the world is 256 dp wide at zoom 0 and doubles with each level. */
        private float scale() {
            return (float) (256 * getResources().getDisplayMetrics().density * Math.pow(2, map.zoom) / 360);
        }

        private float x(LatLng latLng) {
            return getWidth() / 2f + (float) (latLng.longitude - map.target.longitude) * scale();
        }

        /**
         * Latitude maps linearly to pixels, unlike the Maps SDK's Web Mercator projection, so
         * markers far from the target sit at other heights than on a real map.
         */
        private float y(LatLng latLng) {
            return getHeight() / 2f - (float) (latLng.latitude - map.target.latitude) * scale();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (Marker marker : map.markers) {
                float x = x(marker.getPosition());
                float y = y(marker.getPosition());
                if (marker.getIcon() == null) {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(x, y, 20, paint);
                } else {
                    Bitmap icon = marker.getIcon().bitmap;
                    canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, null);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
            removeView(infoWindow);
            infoWindow = null;
            for (int i = map.markers.size() - 1; i >= 0; i--) {
                Marker marker = map.markers.get(i);
                int half = marker.getIcon() == null ? 20 : marker.getIcon().bitmap.getWidth() / 2;
                if (Math.abs(event.getX() - x(marker.getPosition())) <= half
                        && Math.abs(event.getY() - y(marker.getPosition())) <= half) {
                    showInfoWindow(marker, half);
                    return true;
                }
            }
            if (map.onMapClickListener != null) {
                map.onMapClickListener.onMapClick(new LatLng(
                        map.target.latitude + (getHeight() / 2f - event.getY()) / scale(),
                        map.target.longitude + (event.getX() - getWidth() / 2f) / scale()));
            }
            return true;
        }

        private void showInfoWindow(Marker marker, int half) {
            GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
            infoWindow = adapter == null ? null : adapter.getInfoWindow(marker);
            if (infoWindow == null) {
                // The default frame, around the adapter's contents or the title.
                View contents = adapter == null ? null : adapter.getInfoContents(marker);
                // Without adapter contents the default window shows only the title, unlike the
                // Maps SDK, whose default window also shows the snippet.
                if (contents == null) {
                    TextView title = new TextView(getContext());
                    title.setText(marker.getTitle());
                    contents = title;
                }
                FrameLayout frame = new FrameLayout(getContext());
                frame.setBackgroundColor(Color.WHITE);
                frame.setPadding(12, 12, 12, 12);
                frame.addView(contents);
                infoWindow = frame;
            }
            infoWindow.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = Math.max(0, (int) x(marker.getPosition()) - infoWindow.getMeasuredWidth() / 2);
            params.topMargin = Math.max(0, (int) y(marker.getPosition()) - half - infoWindow.getMeasuredHeight());
            addView(infoWindow, params);
        }
    }
}
