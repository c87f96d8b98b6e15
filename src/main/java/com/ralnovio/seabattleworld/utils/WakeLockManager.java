/*
 * Holds at most one process-wide wake lock that turns the screen on and keeps it fully lit.
 * Acquiring again releases the previous lock first, and releasing clears the reference, so
 * repeated release calls do nothing.
 */
package com.ralnovio.seabattleworld.utils;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLockManager {
	private static android.os.PowerManager.WakeLock wakeLock;
	
	public static void releaseWakeLock() {
		if (wakeLock != null) 
			wakeLock.release(); 
		
		wakeLock = null;
	}
	
	public static void acquireWakeLock(Context context) {
		if (wakeLock != null) wakeLock.release();
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Seabattleworld:WakeLockTag");
        wakeLock.acquire();			
	}

}
