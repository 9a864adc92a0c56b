// A plain stand-in for the Facebook SDK 3.x, so the app's code runs here (the real service can't be had).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A Facebook login session. No sign-in service is reached: by default opening a session answers
 * "login cancelled" (CLOSED_LOGIN_FAILED with a FacebookOperationCanceledException). Status
 * callbacks run on the main thread.
 *
 * Test-only call: Session.setTestUser(JSONObject me, List<JSONObject> friends). From then on an
 * open succeeds (OPENED) as "me" (fields such as id, email, first_name, last_name), and the
 * session's "me" and "me/friends" requests answer with those users (each friend with an "id").
 * setTestUser(null, null) goes back to "login cancelled".
 */
public class Session {

    private static Session activeSession;
    private static JSONObject testUser;
    private static List<JSONObject> testFriends = new ArrayList<JSONObject>();

    private SessionState state = SessionState.CREATED;
    JSONObject user;
    List<JSONObject> friends;

    /** Receives each state change of a session it opened. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** What an open asks for: the callback and the read permissions. */
    public static class OpenRequest {

        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        /** The test user grants whatever is asked, so the permissions are not kept. */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }
    }

    /** No token is ever cached here, so a new session starts CREATED. */
    public Session(Context context) {
    }

    public static void setTestUser(JSONObject me, List<JSONObject> friends) {
        testUser = me;
        testFriends = friends == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(friends);
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Makes a new active session and opens it; without login UI it stays unopened (null). */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        if (!allowLoginUI) {
            return null;
        }
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public final SessionState getState() {
        return state;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final boolean isClosed() {
        return state.isClosed();
    }

    /**
     * The SDK also tells the session's status callbacks that it closed; this stub only sets CLOSED
     * and does not call any callback.
     */
    public final void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        user = null;
        friends = null;
    }

    /** Starts opening; the outcome reaches the request's callback on the main thread. */
    public final void openForRead(OpenRequest openRequest) {
        state = SessionState.OPENING;
        final StatusCallback callback = openRequest.callback;
        final JSONObject me = testUser;
        final List<JSONObject> myFriends = testFriends;
        post(new Runnable() {
            @Override
            public void run() {
                Exception exception = null;
                if (me != null) {
                    state = SessionState.OPENED;
                    user = me;
                    friends = myFriends;
                } else {
                    state = SessionState.CLOSED_LOGIN_FAILED;
                    exception = new FacebookOperationCanceledException("login cancelled");
                }
                if (callback != null) {
                    callback.call(Session.this, state, exception);
                }
            }
        });
    }

    /** No login activity is started here, so no result belongs to a session. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode,
            Intent data) {
        return false;
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
