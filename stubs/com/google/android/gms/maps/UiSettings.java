// A plain stand-in for Google Play services, so the app's code runs here (the real service can't be had).
package com.google.android.gms.maps;

/** The map's control settings. */
public final class UiSettings {

    /**
     * Off at first; on in the Maps API.
     */
    private boolean compassEnabled;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}
