// A plain stand-in for the GCM client helper, so the app's code runs here (the real service can't be had).
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands each push intent it gets on to the app's intent service. */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), getGCMIntentServiceClassName(context));
        // The GCM helper's receiver starts the service under a wake lock and sets RESULT_OK; this
        // receiver does neither.
        context.startService(service);
    }

    /** The service that handles the intents: by default the package's GCMIntentService. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
