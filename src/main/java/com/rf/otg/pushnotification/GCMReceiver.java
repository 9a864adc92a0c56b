/*
 * Routes each incoming GCM broadcast to GCMIntentService by returning that service's class name,
 * logging "received" first.
 */
package com.rf.otg.pushnotification;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		Log.d("GCM", "received");
		return GCMIntentService.class.getName();
	}
}
