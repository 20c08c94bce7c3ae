/*
 * Stores this Application in a static context during attachBaseContext, then runs load.entry(),
 * sets ErrUtil.optMode to 0, starts ErrReport, calls InfoApplication.xclinitx1_0_00() and finally
 * the xinitx0_0_00 hook, which is empty here.
 */
package net.dalrivik.gp.ps007c;

import android.app.Application;
import android.content.Context;

import util001.framework.load;
import util001.notification.ErrReport;
import util001.notification.ErrUtil;

import util002.information.InfoApplication;

public class EntryApplication extends Application {
	public static Context mContext;

	public EntryApplication(){
		super();
	}

	public void xinitx0_0_00() {
	}

	@Override
	protected void
	attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// mContext is set before the later calls, so it is already non-null while they run; it
		// holds this Application, not base.
		mContext = this;
		load.entry();
		ErrUtil.optMode = 0;
		ErrReport.start(this);
		{
			InfoApplication.xclinitx1_0_00();
		}
// Overridable callback method
		{
			EntryApplication.this.xinitx0_0_00();		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

}
