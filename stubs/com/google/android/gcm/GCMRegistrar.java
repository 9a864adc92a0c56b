// A plain stand-in for the GCM client helper, so the app's code runs here (the real service can't be had).
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Registers the app for push messages. No push service is reached: register hands a locally made
 * id to the app's own receiver in a REGISTRATION broadcast, as the service would, and
 * GCMBaseIntentService keeps it. The id and the "registered on server" flag are kept in
 * SharedPreferences.
 */
public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "gcm_registrar";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** The stand-in always has the push service, so every device passes. */
    public static void checkDevice(Context context) {
    }

    /** Throws if no receiver of the app takes the REGISTRATION and RECEIVE actions. */
    public static void checkManifest(Context context) {
        for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE }) {
            // Only receivers are checked; the GCM library also checks that the app declares its
            // C2D_MESSAGE permission.
            if (context.getPackageManager().queryBroadcastReceivers(intent(context, action), 0)
                    .isEmpty()) {
                throw new IllegalStateException("No receiver for " + action);
            }
        }
    }

    /**
     * The stored id is returned as is; the GCM library returns an empty id once the app's version
     * changes.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = intent(context, ACTION_REGISTRATION);
        // senderIds are ignored, whereas the GCM library sends them to the push service to
        // register.
        intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }

    public static void unregister(Context context) {
        Intent intent = intent(context, ACTION_REGISTRATION);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Nothing is registered at run time here, so there is nothing to release. */
    public static void onDestroy(Context context) {
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    /** An intent for the app's own receivers: its package, and its package as category. */
    private static Intent intent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        return intent;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
