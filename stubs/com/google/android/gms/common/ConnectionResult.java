// A plain stand-in for Google Play services, so the app's code runs here (the real service can't be had).
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
