/*
 * Collects static helpers for a parcel field format, a runtime permission and app-op check, an
 * instant-app check, tagged logging and fixed attribute-id arrays, plus no-op implementations of
 * three callbacks. The parcel writers share one layout. Each field starts with an int holding the
 * field id in its low 16 bits. Fixed-size values put their byte size in the high 16 bits, while
 * variable-size values set those bits to all ones and follow with a size int that is filled in
 * after the payload is written. The instant-app check keeps its answer in two static fields that
 * are read and replaced together under the class lock.
 */
package app.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import java.util.List;

import net.dalrivik.gp.ps007c.R;

import logging.DebugLog;

import transport.SpanActionListener;

import ui.keyevent.ExtraDataCleanupRunnable;

import analytics.EventLogger;

import compat.AppOpsHelper;

public class AppUtils implements EventLogger,ExtraDataCleanupRunnable {

    /**
     * Ignores the bundle and only writes a debug line saying the event was skipped, so no event
     * data leaves this method.
     */
    @Override
    public void logEvent(Bundle paramBundle) {
        DebugLog.getLogger().debug("Skipping logging Crashlytics event to Firebase, no Firebase Analytics", null);
    }

    @Override
    public void handleView(View paramView) {}

    @Override
    public void cleanup() {}

    /**
     * Attribute ids kept in a fixed order; any lookup by position depends on it, so reordering
     * shifts every index.
     */
    public static final int[] colorAttrs = {android.R.attr.color, android.R.attr.alpha, R.attr.alpha};

    /**
     * Returns 0 when the permission is granted, -1 when it is denied and -2 when the
     * matching app op is not allowed.
     */
    public static int checkPermission(Context context, String str) {
        // Checks the calling process's own pid and uid, not those of a remote caller.
        int myPid = android.os.Process.myPid();
        int myUid = android.os.Process.myUid();
        String packageName = context.getPackageName();
        // A plain denial ends the check before any app-op lookup.
        if (context.checkPermission(str, myPid, myUid) == -1) {
            return -1;
        }
        // Below API 23 there is no op mapping, so only the grant check above applies there.
        String permissionToOp = Build.VERSION.SDK_INT >= 23? AppOpsManager.permissionToOp(str) : null;
        if (permissionToOp != null) {
            // A null package name falls back to the first package shared by this uid. If the uid
            // has no packages, the result is treated as denied.
            if (packageName == null) {
                String[] packagesForUid = context.getPackageManager().getPackagesForUid(myUid);
                if (packagesForUid == null || packagesForUid.length <= 0) {
                    return -1;
                }
                packageName = packagesForUid[0];
            }
            // noteProxyOpNoThrow returns a mode instead of throwing, and any mode other than 0
            // (allowed) maps to -2.
            if ((Build.VERSION.SDK_INT >= 23? ((AppOpsManager) AppOpsHelper.getAppOpsManager(context)).noteProxyOpNoThrow(permissionToOp, packageName) : 1) != 0) {
                return -2;
            }
        }
        return 0;
    }

    /**
     * Cached answer and the application context it belongs to. Both are set together inside the
     * synchronized method.
     */
    private static Boolean instantAppCache;
    private static Context appContext;

    public static final int[] fontProviderAttrs = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};

    public static final int[] fontAttrs = {android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex};

    // The result is cached per application context.
    public static synchronized boolean isInstantApp2(Context context) {
        Context applicationContext = context.getApplicationContext();
        Context context1 = appContext;
        // The cache is used only for the same application context instance. A different one clears
        // the cache and replaces it.
        if (context1 != null && instantAppCache != null && context1 == applicationContext)
            return instantAppCache;
        instantAppCache = null;

        if (Build.VERSION.SDK_INT >= 26)
            instantAppCache = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
        else {
            try {
                // Before API 26 there is no platform query, so the presence of this runtime class
                // on the class loader is taken as the answer.
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                instantAppCache = Boolean.TRUE;
            } catch (ClassNotFoundException classNotFoundException) {
                instantAppCache = Boolean.FALSE;
            }
        }

        appContext = applicationContext;
        return instantAppCache;
    }

    public static final int[] gradientAttrs = {android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY, android.R.attr.endX, android.R.attr.endY};

    public static void writeBoolean(Parcel paramParcel, int paramInt, boolean paramBoolean) {
        // Booleans use the fixed 4-byte form: 0x40000 puts size 4 in the high 16 bits, followed by
        // 1 or 0.
        paramParcel.writeInt(paramInt | 0x40000);
        paramParcel.writeInt(paramBoolean ? 1 : 0);
    }

    public static void writeInt(Parcel paramParcel, int paramInt1, int paramInt2) {
        paramParcel.writeInt(0x40000 | paramInt1);
        paramParcel.writeInt(paramInt2);
    }

    public static void writeLong(Parcel paramParcel, int paramInt, long paramLong) {
        // Longs use size 8 in the high bits (0x80000), followed by the 8-byte value.
        paramParcel.writeInt(paramInt | 0x80000);
        paramParcel.writeLong(paramLong);
    }

    public static void writeParcelableArray(Parcel paramParcel, int paramInt1, Parcelable[] paramArrayOfParcelable, int paramInt2) {
        // A null array writes nothing at all, not even the field id, so the field is simply
        // absent.
        if (paramArrayOfParcelable == null) {
            return;
        }
        paramInt1 = writeHeader(paramParcel, paramInt1);
        int length = paramArrayOfParcelable.length;
        paramParcel.writeInt(length);
        for (int i = 0; i < length; i++) {
            Parcelable parcelable = paramArrayOfParcelable[i];
            // A null element is stored as a single 0 int with no payload.
            if (parcelable == null) {
                paramParcel.writeInt(0);
            } else {
                // Each element is prefixed with its size, patched in after writing.
                int dataPosition1 = paramParcel.dataPosition();
                // The 1 is a placeholder that is overwritten below with the element's byte size.
                // For example, an element whose data runs from position 40 to 56 gets 16 written
                // at position 36.
                paramParcel.writeInt(1);
                int dataPosition2 = paramParcel.dataPosition();
                parcelable.writeToParcel(paramParcel, paramInt2);
                int dataPosition3 = paramParcel.dataPosition();
                paramParcel.setDataPosition(dataPosition1);
                paramParcel.writeInt(dataPosition3 - dataPosition2);
                paramParcel.setDataPosition(dataPosition3);
            }
        }
        // Patches the whole array's size into the field header once every element has been
        // written.
        writeSize(paramParcel, paramInt1);
    }

    // Fills in the size of the field that starts at the given position.
    private static void writeSize(Parcel paramParcel, int paramInt) {
        // The size slot sits 4 bytes before the payload start returned by writeHeader. For
        // example, with the header at 100 and the payload at 108 to 120, it writes 12 at 104 and
        // then returns to 120.
        int dataPosition = paramParcel.dataPosition();
        paramParcel.setDataPosition(paramInt - 4);
        paramParcel.writeInt(dataPosition - paramInt);
        paramParcel.setDataPosition(dataPosition);
    }

    public static int writeDefaultHeader(Parcel paramParcel) {
        // Opens an outer header with a fixed id and returns the payload start; pass that value to
        // finishHeader once the contents are written.
        return writeHeader(paramParcel, 20293);
    }

    public static void appendObjectId(Object paramObject, StringBuilder paramStringBuilder) {
        if (paramObject == null) {
            paramStringBuilder.append("null");
            return;
        }
        CharSequence charSequence = paramObject.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the full binary name is used instead.
        // The package is then cut at the last dot, turning com.x.Foo$1 into Foo$1.
        String simpleName = ((String)charSequence).length() > 0 ? (String)charSequence : paramObject.getClass().getName();
        int i = simpleName.lastIndexOf('.');
        String str = simpleName;
        if (i > 0) {
            str = simpleName.substring(i + 1);
        }
        paramStringBuilder.append(str);
        paramStringBuilder.append('{');
        // Appends the identity hash in hex after the brace, so objects with overridden hashCode
        // are still told apart.
        paramStringBuilder.append(Integer.toHexString(System.identityHashCode(paramObject)));
    }

    public static void logDebugFormat(Object paramObject, String paramString1, String paramString2) {
        Log.d(prefixTag(paramString1), String.format(paramString2, paramObject));
    }

    private static String prefixTag(String paramString) {
        // Every tag from these logging helpers carries this fixed prefix.
        return "TransportRuntime.".concat(paramString);
    }

    public static void logDebugArgs(String paramString1, String paramString2, Object... paramVarArgs) {
        Log.d(prefixTag(paramString1), String.format(paramString2, paramVarArgs));
    }

    public static void logError(String paramString1, String paramString2, Exception paramException) {
        Log.e(prefixTag(paramString1), paramString2, paramException);
    }

    public static void finishHeader(Parcel paramParcel, int paramInt) {
        writeSize(paramParcel, paramInt);
    }

    public static void logInfoTransport(String paramString) {
        Log.i(prefixTag("CctTransportBackend"), paramString);
    }

    public static void logUnsupportedEncoding(SpanActionListener paramString) {
        // The listener is formatted with %s, so its toString() appears in the warning.
        Log.w(prefixTag("CctTransportBackend"), String.format("Received event of unsupported encoding %s. Skipping...", new Object[] { paramString }));
    }

    public static void writeBundle(Parcel paramParcel, int paramInt, Bundle paramBundle) {
        // Like the other variable-size writers here, a null value leaves no field at all.
        if (paramBundle == null) {
            return;
        }
        paramInt = writeHeader(paramParcel, paramInt);
        paramParcel.writeBundle(paramBundle);
        writeSize(paramParcel, paramInt);
    }

    public static void writeBinder(Parcel paramParcel, int paramInt, IBinder paramIBinder) {
        if (paramIBinder == null) {
            return;
        }
        paramInt = writeHeader(paramParcel, paramInt);
        paramParcel.writeStrongBinder(paramIBinder);
        writeSize(paramParcel, paramInt);
    }

    public static void writeIntArray(Parcel paramParcel, int paramInt, int[] paramArrayOfint) {
        if (paramArrayOfint == null) {
            return;
        }
        paramInt = writeHeader(paramParcel, paramInt);
        paramParcel.writeIntArray(paramArrayOfint);
        writeSize(paramParcel, paramInt);
    }

    public static void writeParcelable(Parcel paramParcel, int paramInt1, Parcelable paramParcelable, int paramInt2) {
        if (paramParcelable == null) {
            return;
        }
        paramInt1 = writeHeader(paramParcel, paramInt1);
        paramParcelable.writeToParcel(paramParcel, paramInt2);
        writeSize(paramParcel, paramInt1);
    }

    public static void writeString(Parcel paramParcel, int paramInt, String paramString) {
        if (paramString == null) {
            return;
        }
        paramInt = writeHeader(paramParcel, paramInt);
        paramParcel.writeString(paramString);
        writeSize(paramParcel, paramInt);
    }

    public static void writeStringList(Parcel paramParcel, int paramInt, List paramList) {
        if (paramList == null) {
            return;
        }
        paramInt = writeHeader(paramParcel, paramInt);
        paramParcel.writeStringList(paramList);
        writeSize(paramParcel, paramInt);
    }

    public static final int[] gradientColorItemAttrs = {android.R.attr.color, android.R.attr.offset};

    // Writes the field id with a placeholder size and returns the position after it.
    private static int writeHeader(Parcel paramParcel, int paramInt) {
        // Setting the high 16 bits to all ones marks a field whose size comes in the next int.
        // That int is written as 0 and patched later by writeSize.
        paramParcel.writeInt(paramInt | 0xFFFF0000);
        paramParcel.writeInt(0);
        // The returned position is the payload start that writeSize and finishHeader expect.
        return paramParcel.dataPosition();
    }
}
