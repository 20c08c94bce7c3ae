/*
 * Wraps the system connectivity service in one lazily created shared instance that reports whether
 * the active network is connected and whether one exists but is not Wi-Fi.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.dalrivik.portal.activity.BaseActivity;

public final class ConnectivityHelper {
	private ConnectivityManager connectivityManager;
	private static ConnectivityHelper instance;

	private ConnectivityHelper() {
		this.connectivityManager = (ConnectivityManager)BaseActivity.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static ConnectivityHelper getInstance() {
		// The instance is built on the first call, so the application context from the activity
		// base class must already be available by then.
		if (instance == null) {
			instance = new ConnectivityHelper();
		}

		return instance;
	}

	// true when an active network exists and it is not Wi-Fi
	public final boolean isNonWifiNetwork() {
		NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
		if (networkinfo != null) {
			if (networkinfo.getType() != ConnectivityManager.TYPE_WIFI) {
				return true;
			}
		}

		return false;
	}

	public final boolean isConnected() {
		NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
		// A missing active network counts as disconnected.
		return networkinfo != null && networkinfo.isConnected();
	}
}
