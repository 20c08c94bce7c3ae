/*
 * Wraps one context to answer package questions about the current binder caller: whether it is an
 * instant app, whether it holds a permission, and whether a uid owns a package. It also offers
 * direct package-manager lookups. The instant-app answer for calls from this process's own uid
 * comes from the cached check in AppUtils.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

public final class PackageHelper {

    protected final Context context;

    public final boolean isCallerInstantApp() {
        // A call from this process's own uid reuses the cached instant-app check instead of
        // resolving a name.
        if (Binder.getCallingUid() == android.os.Process.myUid())
            return AppUtils.isInstantApp2(this.context);
        else {
            if (Build.VERSION.SDK_INT >= 26) {
                // getNameForUid can return null for an unknown uid, which counts as not an instant
                // app. Below API 26, a caller from another uid is always reported as not an
                // instant app.
                String str = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
                return (str != null) ? this.context.getPackageManager().isInstantApp(str) : false;
            }

            return false;
        }
    }

    public PackageHelper(Context context) {
        this.context = context;
    }

    public final int checkCallingPermission(String permission) {
        return this.context.checkCallingOrSelfPermission(permission);
    }

    public final ApplicationInfo getApplicationInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    /**
     * Takes flags before the package name, the reverse of getApplicationInfo2.
     */
    public final PackageInfo getPackageInfo2(int flags, String packageName) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    @TargetApi(value = 19)
    public final boolean checkAppOp(int uid, String packageName) {
        try {
            AppOpsManager appOpsManager = (AppOpsManager)this.context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager == null)
                throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");

            // checkPackage throws SecurityException when the uid does not own the package, which
            // maps to false. A null service throws a NullPointerException that is not caught here.
            appOpsManager.checkPackage(uid, packageName);
            return true;

        } catch (SecurityException securityException) {
            return false;
        }
    }
}
