// A plain stand-in for Google Play services, so the app's code runs here (the real service can't be had).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/** The stand-in's services are always there. */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A plain dialog naming the error code. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // requestCode is ignored; Play services' dialog uses it to start its resolution activity.
        return new AlertDialog.Builder(activity)
                .setMessage("Play services are not available (" + errorCode + ")")
                .create();
    }
}
