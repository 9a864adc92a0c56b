// A plain stand-in for the Facebook SDK 3.x, so the app's code runs here (the real service can't be had).
package com.facebook;

/** The states a Session passes through. */
public enum SessionState {
    /**
     * The SDK also has OPENED_TOKEN_UPDATED, which it counts as opened.
     */
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENING,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED || this == CLOSED_LOGIN_FAILED;
    }
}
