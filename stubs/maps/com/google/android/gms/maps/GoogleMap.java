// Stand-in for Google Play services maps (not on this machine): a plain list of the camera target
// and markers, written from the app's calls alone. See README.md.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The map as rows: the camera target, then one row per marker. Clicking a row is clicking the
 * marker; its info window shows below it, and clicking the window anywhere is clicking the window.
 */
public final class GoogleMap implements Marker.InfoWindowHost {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final Context context;
    private final LinearLayout view;
    private final TextView camera;
    private final FrameLayout infoWindow;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private Marker shownMarker;
    private float zoom = 2;

    GoogleMap(Context context) {
        this.context = context;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        camera = new TextView(context);
        view.addView(camera);
        // The whole window takes the click, as the drawn window of the real map does.
        infoWindow = new FrameLayout(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return true;
            }
        };
        infoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null && shownMarker != null) {
                    infoWindowClickListener.onInfoWindowClick(shownMarker);
                }
            }
        });
    }

    View getView() {
        return view;
    }

    public void moveCamera(CameraUpdate update) {
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        // The real map redraws its camera view, but this stub only writes the target and the zoom
        // it keeps into the first row as text.
        camera.setText("Map centred on " + update.target + ", zoom " + zoom);
    }

    public Marker addMarker(MarkerOptions options) {
        LinearLayout row = new LinearLayout(context);
        ImageView icon = new ImageView(context);
        TextView text = new TextView(context);
        // Each marker here is a row with an icon and a text, where the real map draws a pin at the
        // position. Clicking the row acts as tapping the marker.
        text.setText(options.getTitle() + " (" + options.getPosition() + ")");
        row.addView(icon);
        row.addView(text);
        final Marker marker = new Marker(options, icon, this);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    marker.showInfoWindow();
                }
            }
        });
        row.setTag(marker);
        view.addView(row);
        return marker;
    }

    public void clear() {
        hideInfoWindow(shownMarker);
        view.removeViews(1, view.getChildCount() - 1);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    @Override
    public void showInfoWindow(Marker marker) {
        hideInfoWindow(shownMarker);
        View contents = null;
        if (infoWindowAdapter != null) {
            contents = infoWindowAdapter.getInfoWindow(marker);
            if (contents == null) {
                contents = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (contents == null) {
            TextView title = new TextView(context);
            title.setText(marker.getTitle());
            contents = title;
        }
        if (contents.getParent() != null) {
            ((ViewGroup) contents.getParent()).removeView(contents);
        }
        infoWindow.addView(contents);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i).getTag() == marker) {
                view.addView(infoWindow, i + 1);
            }
        }
        shownMarker = marker;
    }

    @Override
    public void hideInfoWindow(Marker marker) {
        if (marker != null && marker == shownMarker) {
            view.removeView(infoWindow);
            infoWindow.removeAllViews();
            shownMarker = null;
        }
    }

    @Override
    public boolean isInfoWindowShown(Marker marker) {
        return marker == shownMarker;
    }
}
