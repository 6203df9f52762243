// Stand-in for Google Play services maps (not on this machine): a plain list of the camera target
// and markers, written from the app's calls alone. See README.md.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Nothing to set up for the plain map; 0 is success. */
    public static int initialize(Context context) {
        return 0;
    }
}
