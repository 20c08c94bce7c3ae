package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.io.File;

/**
 * Stand-in for Google Play's APK expansion downloader service (no registry serves it), with only
 * what the game's subclass and its alarm receiver use. The download of the expansion file needs
 * Google Play's licence answer for the file's address; Play's licence server is not rebuilt and
 * its stand-in always refuses, so the service keeps the refusal as its status, downloads nothing
 * and sets its retry alarm for the receiver that the subclass names.
 */
public abstract class DownloaderService extends Service {
    /** The status of the last download attempt: none yet, or refused by the licence server. */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_LICENCE_REFUSED = 1;
    /** The extra that carries the pending intent to hand back when the download is retried. */
    public static final String EXTRA_PENDING_INTENT = "EPI";
    /** Milliseconds until a download that cannot go on is tried again. */
    private static final long RETRY_DELAY = 60 * 1000L;

    public static int status = STATUS_NONE;

    /** The class name of the receiver that the retry alarm goes to. */
    public abstract String getAlarmReceiverClassName();

    /**
     * Starts the given service with the pending intent when the app's main expansion file
     * (main.&lt;versionCode&gt;.&lt;package&gt;.obb in its OBB folder) is missing; returns whether a
     * download was required.
     */
    public static boolean startDownloadServiceIfRequired(Context context, PendingIntent pendingIntent,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        File expansion = new File(context.getObbDir(), "main." + info.versionCode + "." + context.getPackageName() + ".obb");
        if (expansion.exists()) {
            return false;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        context.startService(intent);
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The licence server's stand-in refuses every request for the file's address.
        status = STATUS_LICENCE_REFUSED;
        Intent retry = new Intent();
        retry.setClassName(this, getAlarmReceiverClassName());
        if (intent != null) {
            retry.putExtra(EXTRA_PENDING_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_PENDING_INTENT));
        }
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY,
                PendingIntent.getBroadcast(this, 0, retry, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
