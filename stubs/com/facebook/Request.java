// A plain stand-in for the Facebook SDK 3.x, so the app's code runs here (the real service can't be had).
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A graph request. It answers from the session's own user: "me" and "me/friends" (a "data"
 * array). A session that is not open gets an error response. Callbacks run on the main thread.
 */
public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Callback callback;

    private Request(Session session, String graphPath, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static Request newGraphPathRequest(Session session, String graphPath,
            Callback callback) {
        return new Request(session, graphPath, callback);
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", new Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphObject me = response.getGraphObject();
                callback.onCompleted(me == null ? null : new GraphUser(me.getInnerJSONObject()),
                        response);
            }
        });
    }

    public static Request newMyFriendsRequest(Session session,
            final GraphUserListCallback callback) {
        return new Request(session, "me/friends", new Callback() {
            @Override
            public void onCompleted(Response response) {
                List<GraphUser> users = null;
                if (response.getGraphObject() != null) {
                    JSONArray data = (JSONArray) response.getGraphObject().getProperty("data");
                    users = new ArrayList<GraphUser>();
                    for (int i = 0; i < data.length(); i++) {
                        users.add(new GraphUser(data.optJSONObject(i)));
                    }
                }
                callback.onCompleted(users, response);
            }
        });
    }

    /** Every field of the stored users is answered, so the parameters change nothing here. */
    public void setParameters(Bundle parameters) {
    }

    /**
     * Returns nothing and never reaches the network; the SDK's executeAsync sends the request over
     * HTTP and returns a RequestAsyncTask.
     */
    public void executeAsync() {
        Session.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(answer());
                }
            }
        });
    }

    /**
     * The SDK sends these requests as one batch and returns a RequestAsyncTask; this stub answers
     * each request on its own and returns nothing.
     */
    public static void executeBatchAsync(Request... requests) {
        for (Request request : requests) {
            request.executeAsync();
        }
    }

    /**
     * Answers are built from the session's test user, so any graph path other than "me" and
     * "me/friends" gets an error response.
     */
    private Response answer() {
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookRequestError("the session is not open"));
        }
        if ("me".equals(graphPath)) {
            return new Response(new GraphObject(session.user), null);
        }
        if ("me/friends".equals(graphPath)) {
            JSONObject page = new JSONObject(
                    Collections.singletonMap("data", new JSONArray(session.friends)));
            return new Response(new GraphObject(page), null);
        }
        return new Response(null, new FacebookRequestError("unknown path " + graphPath));
    }
}
