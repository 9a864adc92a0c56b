/*
 * Tests GCM push messaging for the app. Registration must produce an id that reaches the server in
 * a device token update and is returned for the next sign-in. A received message must post a
 * notification that opens MainActivity, which hands on to HomeActivity with isOpenFromNotification
 * set. runStartedServices acts as the system by running GCMIntentService for every service start
 * queued after the main looper is idled. GCMIntentService.events must hold one entry after the
 * message and none once the notification is opened.
 */
package com.rf.otg.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gcm.GCMRegistrar;
import com.rf.otg.MainActivity;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /** Runs the push service for each intent the push receiver handed on, as the system would. */
    private static void runStartedServices() {
        // Idling first delivers pending broadcasts, whose receivers queue the service starts read
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        // Every queued start is drained, because several may be pending; each must target
        // GCMIntentService and is handled at once on this thread.
        while ((service = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
        }
    }

    @Test
    public void registrationIdReachesTheServerAndTheNextSignIn() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // MainActivity registers twice before the first id is kept, so several updates (its own one
        // without an id included) complete in any order: wait for the one that carries the kept id.
        final List<String> sent = new ArrayList<String>();
        LocalBroadcastManager.getInstance(TestSupport.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("devicetoken"));
            }
        }, new IntentFilter("GetUpdateDeviceTokenCompleted"));

        Robolectric.setupActivity(MainActivity.class);
        runStartedServices();
        final String regId = GCMRegistrar.getRegistrationId(TestSupport.context());
        // An empty id would mean registration never completed.
        assertFalse(regId.isEmpty());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sent.contains(regId);
            }
        });
        // checkRegisterIdInGCM must return the same id for the next sign-in.
        assertEquals(regId, MainActivity.checkRegisterIdInGCM(TestSupport.context()));
    }

    @Test
    public void receivedMessageShowsANotificationThatOpensTheApp() {
        // A session is stored instead of signing in, and no backend is started for this test.
        TestSupport.storeSession("demo", "key", "secret", 86400, System.currentTimeMillis() / 1000L);
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Package and category are set to the app's own, as a GCM RECEIVE broadcast addresses
        // them, so the app's push receiver takes the broadcast.
        push.setPackage(TestSupport.context().getPackageName());
        push.addCategory(TestSupport.context().getPackageName());
        push.putExtra("message", "anna liked your photo");
        TestSupport.context().sendBroadcast(push);
        runStartedServices();

        NotificationManager manager = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted must carry the message text.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("anna liked your photo", shadowOf(notification).getContentText().toString());
        assertEquals(1, GCMIntentService.events.size());

        // The content intent's saved intent is launched as the system would launch it on a tap.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity main = TestSupport.launch(MainActivity.class, open);
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("isOpenFromNotification", false));
        // Opening the app from the notification must empty the events list.
        assertEquals(0, GCMIntentService.events.size());
    }
}
