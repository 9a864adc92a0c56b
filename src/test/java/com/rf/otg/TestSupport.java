/*
 * Collects the steps that the app's Robolectric tests share. backend drives the back-end
 * replacement through the system class loader, so every sandbox reaches the same server. waitFor
 * is the one wait loop: it idles the main looper so that broadcasts and other main-thread work get
 * delivered. count, waitForCount, signIn and uploadAcceptedPhotos all build on it. storeSession
 * writes preferences directly for start-up tests, and nextStarted and launch follow an activity
 * the app started.
 */
package com.rf.otg;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

import com.rf.api.library.v1.core.UploadBundle;

import com.rf.otg.general.RFApplication;

/** Shared steps of the app's tests: the back-end replacement, waiting for replies, stored sessions. */
public final class TestSupport {

    /**
     * Holds static methods only, so it is never instantiated.
     */
    private TestSupport() {
    }

    /** Starts the back-end replacement once per JVM and gives each test a fresh state. */
    public static void startBackend() {
        backend("start");
        // Clears what earlier tests left in the back-end's state.
        backend("reset");
    }

    /** Calls the back-end replacement in the JVM's own class loader, shared by every Robolectric sandbox. */
    public static void backend(String method) {
        try {
            // The system class loader yields the single class whose static state holds the server,
            // not a sandbox copy; the named method must be public, static and take no parameters.
            ClassLoader.getSystemClassLoader().loadClass(BackendServer.class.getName()).getMethod(method).invoke(null);
        } catch (Exception e) {
            // Reflection errors, and exceptions thrown by the method itself, fail the test.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, as replies arrive from other threads. */
    public static void waitFor(Callable<Boolean> condition) {
        // A wall-clock limit of 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                // Idling runs posted main-thread work, such as broadcast delivery, before each
                // check of the condition; the sleep gives worker threads time to move on.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception thrown by the condition ends the wait at once as a failure.
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not reached in time");
    }

    public static RFApplication app() {
        return (RFApplication) RuntimeEnvironment.getApplication();
    }

    /** Counts the local broadcasts of an action from now on (each test has its own LocalBroadcastManager). */
    public static int[] count(String action) {
        // A one-element array serves as a counter that the anonymous receiver can change; the
        // receiver stays registered, so it counts for the rest of the test.
        final int[] count = {0};
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count[0]++;
            }
        }, new IntentFilter(action));
        return count;
    }

    /** Runs the main looper until a counter from count() reaches the number. */
    public static void waitForCount(final int[] counter, final int count) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Tests for equality, so a counter that goes past the number waits until the time
                // limit.
                return counter[0] == count;
            }
        });
    }

    /** Uploads photos as the verified demo user, which the back-end accepts at once, and waits for them. */
    public static void uploadAcceptedPhotos(String description, int count) {
        // Registered before any upload starts, so no completion is missed.
        int[] uploaded = count("UploadPhotoCompleted");
        for (int i = 0; i < count; i++) {
            UploadBundle bundle = new UploadBundle();
            // Appends the index, so "Salt flats" with a count of 1 gives "Salt flats 0".
            bundle.description = description + " " + i;
            bundle.type = "creative";
            app().getService().uploadPhoto(new byte[] {1, 2, 3}, bundle, "demo",
                    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }
        // With a count of 0 this returns after a single idle, since the counter already equals 0.
        waitForCount(uploaded, count);
    }

    /** Signs in through the app's service against the back-end replacement and waits for the stored session. */
    public static void signIn(String username, String password) {
        app().getService().getLogin(username, password, "", null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits only for the key to exist, so a sign-in that stores none ends in waitFor's
                // timeout.
                return app().getService().checkIfValueExistInPreferenceForKey("kSess");
            }
        });
    }

    /** Stores a session as a sign-in leaves it, as the app reads it at the next start. */
    public static void storeSession(String username, String sesskey, String secret, long period, long lastRenewal) {
        app().getService().savePreferencesForKey("kUsername", username);
        app().getService().savePreferencesForKey("kSess", sesskey);
        app().getService().savePreferencesForKey("kSecret", secret);
        // The lightbox id is always stored as "1".
        app().getService().savePreferencesForKey("kLightBoxId", "1");
        // Period and renewal time are stored as decimal strings, the format a sign-in leaves.
        app().getService().savePreferencesForKey("kPeriod", Long.toString(period));
        app().getService().savePreferencesForKey("kLastRenewal", Long.toString(lastRenewal));
    }

    /** The class name of the next activity the given one started, or null. */
    public static String nextStarted(Activity activity) {
        // getNextStartedActivity takes the intent off the recorded queue, so a second call returns
        // the one after it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Builds, starts and shows the activity named by an intent that the app started. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        // setup runs the activity through create, start and resume and makes it visible.
        return controller.setup().get();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
