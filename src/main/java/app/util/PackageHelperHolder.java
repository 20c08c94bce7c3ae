/*
 * Holds one process-wide PackageHelper, created on the first request under a lock on the holder.
 * It is built from that first context's application context, or from the context itself when there
 * is none, and later contexts are ignored.
 */
package app.util;

import android.content.Context;

public final class PackageHelperHolder {
    private static PackageHelperHolder instance = new PackageHelperHolder();

    private PackageHelper helper;

    public static PackageHelper getHelper(Context context) {
        synchronized (instance) {
            if (instance.helper == null) {
                Context context1 = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
                instance.helper = new PackageHelper(context1);
            }

            return instance.helper;
        }
    }

    { helper = null; }
}
