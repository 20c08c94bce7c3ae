package net.dalrivik.snwbp;

import android.annotation.SuppressLint;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Custom implementation of the {@link DownloaderService} that uses the alarm
 * receiver in this package.
 */
@SuppressLint("Registered")
public class snwDownloaderService extends DownloaderService {

	/**
	 * Tells the downloader which receiver its alarms go to, so the alarm lands in
	 * snwAlarmReceiver.
	 */
	@Override
	public final String getAlarmReceiverClassName() {
		return snwAlarmReceiver.class.getName();
	}
}
