/*
 * Exposes the time since boot, counting deep sleep, in milliseconds and nanoseconds.
 */
package net.zaldetix.snwLibs;

import android.os.SystemClock;

public class snwTime {
	public static long GetElapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	public static long GetElapsedRealtimeNanos() {
		return SystemClock.elapsedRealtimeNanos();
	}
}
