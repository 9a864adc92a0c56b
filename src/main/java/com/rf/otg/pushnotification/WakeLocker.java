package com.rf.otg.pushnotification;

import android.content.Context;
import android.os.PowerManager;

/**
 * This class turn on the screen for a few moments when received a new GCM/APNS message
 */
public abstract class WakeLocker {
	private static PowerManager.WakeLock mWakeLock;

	/**
	 * Any lock still held is released before a new one is made, so at most one lock from this
	 * class is held at once.
	 */
	public static void acquire(Context context) {
		if (mWakeLock != null)
			if (mWakeLock.isHeld())
				mWakeLock.release(); 

		PowerManager _pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = _pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeLock");
		mWakeLock.acquire();
	}

	public static void release() {
		// Does nothing when no lock exists or it was already released. The field is cleared only
		// after a real release.
		if (mWakeLock != null)
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
				mWakeLock = null;
			}
	}

}
