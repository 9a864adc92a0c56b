/*
 * Receives GCM callbacks on a GCMBaseIntentService built with CommonUtilities.SENDER_ID.
 * onRegistered sends the new registration id to the server while a user is signed in. onMessage
 * records the text in the shared static events list, stores "hasNewData" as "true" and posts a
 * single notification whose number is the size of events. Every callback also hands a short text
 * to CommonUtilities.displayMessage.
 */
package com.rf.otg.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.rf.api.library.v1.core.RFService;
import com.rf.otg.MainActivity;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the GCM intents that GCMReceiver passes on. A new registration id is sent to the server
 * as the device token; each message is kept in events, flags new data for the "new" icon and is
 * shown as a notification that opens the app.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    /**
     * Messages received since the app was last opened from a notification. MainActivity resets it.
     */
    public static List<String> events = new ArrayList<String>();

    public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        CommonUtilities.displayMessage(context, getString(R.string.your_device_registred_with_gcm));

        // Without a signed-in user the token is sent at the next launch, by MainActivity.
        RFService service = ((RFApplication) getApplication()).getService();
        if (service.isLoggedIn()) {
            service.updateDeviceToken(service.userLogin.username, registrationId);
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        CommonUtilities.displayMessage(context, getString(R.string.from_gcm_device_successfully_unregistered));
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        Log.i(TAG, "Received message: " + message);

        events.add(message);
        // MyActivityFragment stores "false" again when my activity is opened.
        ((RFApplication) getApplication()).getService().savePreferencesForKey("hasNewData",
                Boolean.toString(true));

        WakeLocker.acquire(context);
        CommonUtilities.displayMessage(context, message);
        generateNotification(context, message);
        WakeLocker.release();
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.from_gcm_error_1s, errorId));
    }

    /**
     * One notification stands for all pending events; tapping it opens MainActivity, which
     * clears them.
     */
    private static void generateNotification(Context context, String message) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("isOpenFromNotification", true);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses a
        // MainActivity already in the task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, whose extras are replaced by the latest.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setNumber(events.size())
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one, so only the latest
        // message stays visible.
        notificationManager.notify(0, notification);
    }
}
