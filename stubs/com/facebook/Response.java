// A plain stand-in for the Facebook SDK 3.x, so the app's code runs here (the real service can't be had).
package com.facebook;

import com.facebook.model.GraphObject;

/** The outcome of a Request: a graph object, or an error. */
public class Response {

    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(GraphObject graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
