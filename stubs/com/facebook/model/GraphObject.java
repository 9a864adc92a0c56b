// A plain stand-in for the Facebook SDK 3.x, so the app's code runs here (the real service can't be had).
package com.facebook.model;

import org.json.JSONObject;

/** A graph node, backed by its JSON. */
public class GraphObject {

    private final JSONObject json;

    /**
     * Built directly here; the SDK makes GraphObjects through GraphObject.Factory.
     */
    public GraphObject(JSONObject json) {
        this.json = json;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }

    /** The named field, or null when the node has none. */
    public Object getProperty(String name) {
        return json.opt(name);
    }
}
