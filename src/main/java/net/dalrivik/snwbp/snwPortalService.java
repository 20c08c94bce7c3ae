/*
 * Base for the game's portal session: constructing a subclass stores it in the static instance
 * field, marks isBinding and starts a thread running BindRunnable on it. Subclasses supply
 * binding, shared values and request sending; the static getters forward to whichever instance was
 * built last, so one must be constructed before any getter is called.
 */
package net.dalrivik.snwbp;

import android.os.Handler;

/**
 * The game's session with the portal app. The constructor starts the first bind; the static
 * getters hand on to the live session.
 */
public abstract class snwPortalService {
	private static snwPortalService instance;

	/**
	 * new Handler() binds to the constructing thread's Looper, so construction must happen on a
	 * thread that has one.
	 */
	protected final Handler handler = new Handler();
	protected final snwActivity activity;
	protected boolean isBinding;

	snwPortalService(Framework framework, snwActivity activity) {
		this.activity = activity;
		instance = this;
		isBinding = true;
		new Thread(new BindRunnable(this)).start();
	}

	protected abstract void bindService();
	public abstract String getTransactionId();
	public abstract boolean getPortalSharedBoolean(String key);
	public abstract int getSharedInt(String key);
	public abstract long getSharedLong(String key);
	public abstract boolean isConnected();
	public abstract void setTransactionId(String transactionId);
	public abstract void setSharedBoolean(String key, boolean value);
	public abstract void setSharedInt(int value, String key);
	public abstract void setSharedLong(String key, long value);
	public abstract void setSharedString(String key, String value);
	public abstract void sendRequest(byte[] cryptedParam);

	public final void send(byte[] data) {
		sendRequest(data);
	}

	public static String getGameTransactionId() {
		return instance.getTransactionId();
	}

	public static int getAppSharedInt(String key) {
		return instance.getSharedInt(key);
	}

	public static boolean getSharedBoolean(String key) {
		return instance.getPortalSharedBoolean(key);
	}
}
