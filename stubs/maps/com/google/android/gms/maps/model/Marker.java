// Stand-in for Google Play services maps (not on this machine): a plain list of the camera target
// and markers, written from the app's calls alone. See README.md.
package com.google.android.gms.maps.model;

import android.widget.ImageView;

public final class Marker {
    /** The map that shows this marker's info window. */
    public interface InfoWindowHost {
        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final String title;
    private final LatLng position;
    private final ImageView iconView;
    private final InfoWindowHost host;

    public Marker(MarkerOptions options, ImageView iconView, InfoWindowHost host) {
        this.title = options.getTitle();
        this.position = options.getPosition();
        this.iconView = iconView;
        this.host = host;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        iconView.setImageResource(icon.getResourceId());
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }
}
