// A plain stand-in for the Facebook SDK 3.x, so the app's code runs here (the real service can't be had).
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/**
 * A dialog for a web action such as "apprequests". No page is shown: once shown it completes on
 * the main thread, as sent (a Bundle with a "request" id) when its session is open, which here
 * means a test user signed in, and as cancelled otherwise.
 */
public class WebDialog extends Dialog {

    private static int sentRequests;

    private final boolean sent;
    private final OnCompleteListener listener;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    WebDialog(Context context, boolean sent, OnCompleteListener listener) {
        super(context);
        this.sent = sent;
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismiss();
                if (listener == null) {
                    return;
                }
                if (sent) {
                    Bundle values = new Bundle();
                    values.putString("request", String.valueOf(++sentRequests));
                    listener.onComplete(values, null);
                } else {
                    listener.onComplete(null, new FacebookOperationCanceledException("cancelled"));
                }
            }
        });
    }

    public static class Builder {

        private final Context context;
        private final Session session;
        private OnCompleteListener listener;

        /** The action and parameters are not used: no page is shown. */
        public Builder(Context context, Session session, String action, Bundle parameters) {
            this.context = context;
            this.session = session;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, session != null && session.isOpened(), listener);
        }
    }

    public static class RequestsDialogBuilder extends Builder {

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, "apprequests", parameters);
        }
    }
}
