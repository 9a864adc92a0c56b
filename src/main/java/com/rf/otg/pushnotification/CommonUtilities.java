package com.rf.otg.pushnotification;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class provide methods and constants common to other classes in the app
 */
public final class CommonUtilities {

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; // Place here your Google project id

	public static final String DISPLAY_MESSAGE_ACTION = "DISPLAY_MESSAGE";
	public static final String PUSHED_MESSAGE = "kPushMessage";

	/**
	 * Sends a global broadcast carrying the message under PUSHED_MESSAGE. Only receivers
	 * registered for DISPLAY_MESSAGE_ACTION get it.
	 */
	static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(PUSHED_MESSAGE, message);
		context.sendBroadcast(intent);
	}

}
