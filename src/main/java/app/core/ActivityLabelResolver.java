/*
 * Looks up the label of the activity named by appending ".MainActivity" to a package name, and
 * returns an empty string when the name is null or the package manager cannot find that activity.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public final class ActivityLabelResolver {

	private Context context;

	public ActivityLabelResolver(Context context) {
		this.context = context;
	}

	public final String getActivityLabel(String packageName) {
		if (packageName == null) {
			return "";
		}
		ComponentName cn = new ComponentName(packageName, packageName + ".MainActivity");
		PackageManager pm = context.getPackageManager();
		try {
			ActivityInfo info = pm.getActivityInfo(cn, 0);
			return info.loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}	
	}
}
