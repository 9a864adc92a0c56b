// A plain stand-in for the Facebook SDK 3.x, so the app's code runs here (the real service can't be had).
package com.facebook;

/** The error a failed Request reports in its Response. */
public class FacebookRequestError {

    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + errorMessage;
    }
}
