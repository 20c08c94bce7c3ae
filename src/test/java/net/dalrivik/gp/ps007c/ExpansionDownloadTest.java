/*
 * Drives the expansion-file download under Robolectric: a broadcast to snwAlarmReceiver starts
 * snwDownloaderService only while the main OBB file is missing, and the service, refused its
 * licence, schedules an alarm back to the receiver. The PendingIntent under the extra "EPI" must
 * survive each hop, from alarm to service and from service to the retry alarm.
 */
package net.dalrivik.gp.ps007c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import java.io.File;
import net.dalrivik.snwbp.snwAlarmReceiver;
import net.dalrivik.snwbp.snwDownloaderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The expansion-file download's alarm receiver and service. */
@RunWith(AppTestRunner.class)
public class ExpansionDownloadTest {

  /**
   * Builds the receiver's broadcast carrying a PendingIntent for MainActivity; FLAG_IMMUTABLE is
   * given because recent Android versions reject a PendingIntent with no mutability flag.
   */
  private static Intent alarm(Application app) {
    PendingIntent game = PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    return new Intent(app, snwAlarmReceiver.class).putExtra("EPI", game);
  }

  @Test
  public void anAlarmStartsTheDownloadOnlyWhileTheExpansionFileIsMissing() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    app.sendBroadcast(alarm(app));
    ShadowLooper.idleMainLooper();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(snwDownloaderService.class.getName(), started.getComponent().getClassName());
    assertNotNull(started.getParcelableExtra("EPI"));

    int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    app.getObbDir().mkdirs();
    // Creates the file where the receiver looks, named main.<versionCode>.<package>.obb, so
    // versionCode 3 gives main.3.<package>.obb, in the OBB folder that Host's shadow puts on
    // external storage.
    new File(app.getObbDir(), "main." + version + "." + app.getPackageName() + ".obb").createNewFile();
    app.sendBroadcast(alarm(app));
    ShadowLooper.idleMainLooper();
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void theServiceIsRefusedItsLicenceAndSchedulesItsRetry() {
    Application app = RuntimeEnvironment.getApplication();
    Intent start = new Intent(app, snwDownloaderService.class).putExtras(alarm(app));
    Robolectric.buildService(snwDownloaderService.class, start).create().startCommand(0, 1);
    // status is static, so after startCommand it holds what the service set.
    assertEquals(DownloaderService.STATUS_LICENCE_REFUSED, DownloaderService.status);
    ShadowAlarmManager.ScheduledAlarm retry =
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    // The retry alarm's saved intent points back at the receiver and still carries EPI, so the
    // next alarm can restart the cycle.
    Intent receiver = shadowOf(retry.operation).getSavedIntent();
    assertEquals(snwAlarmReceiver.class.getName(), receiver.getComponent().getClassName());
    assertNotNull(receiver.getParcelableExtra("EPI"));
  }
}
