package com.rf.otg;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

import com.rf.otg.general.RFApplication;

/** Shared steps of the app's tests: the back-end replacement, waiting for replies, stored sessions. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the back-end replacement once per JVM and gives each test a fresh state. */
    public static void startBackend() {
        backend("start");
        backend("reset");
    }

    /** Calls the back-end replacement in the JVM's own class loader, shared by every Robolectric sandbox. */
    public static void backend(String method) {
        try {
            ClassLoader.getSystemClassLoader().loadClass(BackendServer.class.getName()).getMethod(method).invoke(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, as replies arrive from other threads. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not reached in time");
    }

    public static RFApplication app() {
        return (RFApplication) RuntimeEnvironment.getApplication();
    }

    /** Signs in through the app's service against the back-end replacement and waits for the stored session. */
    public static void signIn(String username, String password) {
        app().getService().getLogin(username, password, "", null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().getService().checkIfValueExistInPreferenceForKey("kSess");
            }
        });
    }

    /** Stores a session as a sign-in leaves it, as the app reads it at the next start. */
    public static void storeSession(String username, String sesskey, String secret, long period, long lastRenewal) {
        app().getService().savePreferencesForKey("kUsername", username);
        app().getService().savePreferencesForKey("kSess", sesskey);
        app().getService().savePreferencesForKey("kSecret", secret);
        app().getService().savePreferencesForKey("kLightBoxId", "1");
        app().getService().savePreferencesForKey("kPeriod", Long.toString(period));
        app().getService().savePreferencesForKey("kLastRenewal", Long.toString(lastRenewal));
    }

    /** The class name of the next activity the given one started, or null. */
    public static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Builds, starts and shows the activity named by an intent that the app started. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        return controller.setup().get();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
