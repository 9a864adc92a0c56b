// A plain stand-in for the Facebook SDK 3.x, so the app's code runs here (the real service can't be had).
package com.facebook.model;

import org.json.JSONObject;

/** A user node. */
public class GraphUser extends GraphObject {

    public GraphUser(JSONObject json) {
        super(json);
    }

    /**
     * Only getId here; the SDK's GraphUser has more getters.
     */
    public String getId() {
        return getInnerJSONObject().optString("id", null);
    }
}
