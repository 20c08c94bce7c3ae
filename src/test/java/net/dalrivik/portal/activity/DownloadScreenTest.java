/*
 * Tests the extra-data download screen from its launch to its result, against the content server.
 * Screens builds the screen from the intent the game sends, sets the network type and drives the
 * choice dialogs. Start.until runs the looper until background work shows a dialog or finishes the
 * screen. Tests check which dialog each stage shows, the result code and extras the screen
 * returns, and, through ContentServer's request lists, which files were fetched and which logs
 * were sent.
 */
package net.dalrivik.portal.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import contentserver.ContentServer;
import java.io.File;
import java.nio.file.Files;
import net.dalrivik.gp.ps007c.AppTestRunner;
import net.dalrivik.gp.ps007c.Content;
import net.dalrivik.gp.ps007c.Host;
import net.dalrivik.gp.ps007c.R;
import net.dalrivik.gp.ps007c.Start;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The extra-data download screen as the game opens it, against the content server stand-in. */
@RunWith(AppTestRunner.class)
public class DownloadScreenTest {

  @Test
  public void opensChecksThePurchaseAndShowsTheRefusal() throws Exception {
    Content.serve();
    // The purchase check goes to gpPlayAuth with the intent's hash; the server refuses it, and the
    // alert shows the retry text with REFUSED in parentheses.
    Screens.download(Screens.downloadIntent());
    assertEquals("お手数ですがもう一度お試しください。(" + ContentServer.REFUSED + ")",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    assertEquals("h0123", ContentServer.requests("/gameapp/gpPlayAuth").get(0).get("hash"));
  }

  @Test
  public void withoutAnAppIdTheScreenStops() throws Exception {
    Content.serve();
    Intent intent = Screens.downloadIntent();
    // Only the app id is removed, and building the screen throws IllegalStateException.
    intent.removeExtra("app_id");
    assertThrows(IllegalStateException.class, () -> Screens.download(intent));
  }

  @Test
  public void firstDownloadRunsToTheEnd() throws Exception {
    Content content = Content.serve();
    // On Wi-Fi no mobile-data question is asked, so the flow goes on to the res2pt dialog.
    Screens.network(ConnectivityManager.TYPE_WIFI);
    ExtraDataDownloadActivity screen = Screens.download(Screens.downloadIntent()).get();
    // Starts the flow directly on the opened screen.
    ExtraDataDownloadActivity.ActionKind.Start.execute(screen);
    assertTrue(Start.until(() -> ExtraDataDownloadActivity.getRes2ptDialog(screen).isShowing()));
    // The download button inside the res2pt dialog begins the transfer.
    ExtraDataDownloadActivity.getRes2ptDialog(screen).findViewById(R.id.confirm_download_res2pt_dialog_download).performClick();
    assertTrue(Start.until(() -> ExtraDataDownloadActivity.getCompleteDialog(screen).isShowing()));
    File packageDir = new File(screen.getExternalFilesDir(null), "dalrivik/ps007c");
    assertArrayEquals(Files.readAllBytes(new File(content.root, "apps/7001/1/normal/voice.bin").toPath()),
        Files.readAllBytes(new File(packageDir, "res/voice.bin").toPath()));

    // Confirming the complete dialog finishes the screen with RESULT_OK and 7001 in
    // extradata_download_appid, and the figure data has been saved by then.
    ExtraDataDownloadActivity.getCompleteDialog(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(Start.until(screen::isFinishing));
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals(7001, shadowOf(screen).getResultIntent().getIntExtra("extradata_download_appid", 0));
    assertTrue(new File(screen.getExternalFilesDir(null), "dalrivik/portal/figure.pb").exists());
    // The downloadLog requests come in order: output_type 0 first, then 2.
    assertEquals("0", ContentServer.requests("/downloader/downloadLog").get(0).get("output_type"));
    assertEquals("2", ContentServer.requests("/downloader/downloadLog").get(1).get("output_type"));
  }

  /** The latest alert on screen shows the given message. */
  private static boolean alertShows(String message) {
    AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
    // String.valueOf turns a null message into text, so a dialog without a message fails the
    // comparison instead of throwing.
    return latest != null && latest.isShowing() && message.equals(String.valueOf(shadowOf(latest).getMessage()));
  }

  private static int requests(String zip) {
    return ContentServer.requests("/content/7001/" + zip).size();
  }

  @Test
  public void currentDataFinishesWithoutADownload() throws Exception {
    // A finished download is left in place. The new screen finds it current and finishes without a
    // fetch, so the voice zip keeps the single request of the first run.
    Screens.downloaded();
    ExtraDataDownloadActivity again = Screens.started(ConnectivityManager.TYPE_WIFI);
    assertTrue(Start.until(again::isFinishing));
    assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    assertEquals(1, requests("voice_bin_0.zip"));
  }

  @Test
  public void olderDataIsOfferedForDeletionThenDownloaded() throws Exception {
    ExtraDataDownloadActivity first = Screens.downloaded();
    // Deleting both databases keeps the files but drops their records, so the second screen offers
    // to delete the old data first.
    first.deleteDatabase("resource.db");
    first.deleteDatabase("exdata.db");
    ExtraDataDownloadActivity again = Screens.started(ConnectivityManager.TYPE_WIFI);
    assertTrue(Start.until(() -> ExtraDataDownloadActivity.getDeleteOldDialog(again).isShowing()));
    ExtraDataDownloadActivity.getDeleteOldDialog(again).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Screens.complete(again);
    assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
  }

  @Test
  public void cancelDuringTheDownloadEndsAsCancelled() throws Exception {
    Content.serve();
    // Holds the first voice zip back for 1500 ms so the cancel button is still on screen when it
    // is clicked.
    ContentServer.delayNext("voice_bin_0.zip", 1500);
    ExtraDataDownloadActivity screen = Screens.started(ConnectivityManager.TYPE_WIFI);
    Screens.choose(screen);
    assertTrue(Start.until(() -> screen.findViewById(R.id.cancelButton) != null));
    screen.findViewById(R.id.cancelButton).performClick();
    // Confirming the cancel finishes the screen with RESULT_CANCELED and leaves no alert showing.
    ExtraDataDownloadActivity.getCancelDownloadDialog(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(Start.until(screen::isFinishing));
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void aMobileNetworkAsksBeforeDownloading() throws Exception {
    Content.serve();
    // On a mobile network the screen asks first, and no part has been requested while the question
    // is up.
    ExtraDataDownloadActivity screen = Screens.started(ConnectivityManager.TYPE_MOBILE);
    Screens.choose(screen);
    assertTrue(Start.until(() -> alertShows(screen.getString(R.string.dialog_3gcontinue))));
    assertEquals(0, requests("voice_bin_0.zip"));
  }

  @Test
  public void aNetworkFailureOffersARetryThatResumes() throws Exception {
    Content.serve();
    // Ten failures of the second voice slice bring up the network error dialog.
    ContentServer.failNext("voice_bin_1.zip", 10);
    ExtraDataDownloadActivity screen = Screens.started(ConnectivityManager.TYPE_WIFI);
    Screens.choose(screen);
    assertTrue(Start.until(() -> alertShows(screen.getString(R.string.dialog_network_error))));
    // Clears the pending failures before the retry, so the retried request succeeds.
    ContentServer.failNext("voice_bin_1.zip", 0);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Screens.complete(screen);
    // Parts finished before the failure are not fetched again: one request each for the image zip
    // and the first voice slice.
    assertEquals(1, requests("image_bin_0.zip"));
    assertEquals(1, requests("voice_bin_0.zip"));
  }

  @Test
  public void notEnoughSpaceOffersTheUninstallScreen() throws Exception {
    Content.serve();
    Screens.network(ConnectivityManager.TYPE_WIFI);
    ExtraDataDownloadActivity screen = Screens.download(Screens.downloadIntent()).get();
    // Free space drops from the 1 GiB set by Start to 1 MiB (1 << 20 bytes) after the screen
    // opens, so the space check of the coming download fails.
    Host.freeSpace(1 << 20);
    ExtraDataDownloadActivity.ActionKind.Start.execute(screen);
    Screens.choose(screen);
    assertTrue(Start.until(() -> ExtraDataDownloadActivity.getStorageFullDialog(screen).isShowing()));
    ExtraDataDownloadActivity.getStorageFullDialog(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // The uninstall screen is started for a result with request code 10.
    ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(ExtraDataUninstallActivity.class.getName(), opened.intent.getComponent().getClassName());
    assertEquals(10, opened.requestCode);
  }

  @Test
  public void anotherAppsDownloadCanBeCancelledForThisOne() throws Exception {
    Content.serve();
    Screens.network(ConnectivityManager.TYPE_WIFI);
    // The temporary extras name the other app, 7002, and its package.
    ExtraDataDownloadActivity screen = Screens.download(Screens.downloadIntent()
        .putExtra("extradata_download_appid_tmp", 7002).putExtra("extradata_download_package_tmp", "net.dalrivik.gp.ps008a")).get();
    // The service is marked busy with app 7002, so starting this screen first asks whether to stop
    // that download.
    ExtraDataDownloadActivity.getDownloadService().setDownloading(true);
    ExtraDataDownloadActivity.getDownloadService().setDownloadingAppId("7002");
    ExtraDataDownloadActivity.ActionKind.Start.execute(screen);
    assertTrue(Start.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("のデータをダウンロード中です。中止しますか？")));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // Accepting moves the download target to 7002 and its package, and the flow goes on to the
    // res2pt dialog.
    assertEquals(7002, ExtraDataDownloadActivity.downloadAppId);
    assertEquals("net.dalrivik.gp.ps008a", ExtraDataDownloadActivity.downloadPackage);
    assertTrue(Start.until(() -> ExtraDataDownloadActivity.getRes2ptDialog(screen).isShowing()));
  }

  @Test
  public void aRefusedStoragePermissionEndsTheScreenWithItsResult() throws Exception {
    Content.serve();
    // Built with storage permissions denied, so the screen requests them during start.
    ActivityController<ExtraDataDownloadActivity> screen = Start.controller(ExtraDataDownloadActivity.class, Screens.downloadIntent(), false);
    Start.until(() -> shadowOf(screen.get()).getLastRequestedPermission() != null);
    assertTrue(shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions.length > 0);
    // After a pause and resume an alert shows, and its negative button finishes the screen with
    // result code -2.
    screen.pause().resume();
    assertTrue(Start.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(screen.get().isFinishing());
    assertEquals(-2, shadowOf(screen.get()).getResultCode());
  }
}
