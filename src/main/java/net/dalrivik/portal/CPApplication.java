/*
 * InfoApplication subclass that starts ErrReport after the inherited attachBaseContext and routes
 * the xinitx0_0_00 hook to xinitx1_0_00.
 */
package net.dalrivik.portal;

import android.content.Context;

import util001.notification.ErrReport;

import util002.information.InfoApplication;

public class CPApplication extends InfoApplication {
	protected final void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		ErrReport.start(this);
	}
	
	
	public void xinitx0_0_00() {
		this.xinitx1_0_00();
	}


	public final void onCreate() {
		super.onCreate();
	}
}
