package net.dalrivik.snwbp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Broadcast receiver that starts the downloader service with the pending intent
 * passed in the received intent.
 */
public class snwAlarmReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			DownloaderService.startDownloadServiceIfRequired(context, (PendingIntent) intent.getParcelableExtra("EPI"), snwDownloaderService.class);
		}
		catch(PackageManager.NameNotFoundException nnfe) {
			nnfe.printStackTrace();
		}
	}
}
