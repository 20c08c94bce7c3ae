/*
 * Helpers that drive the extra-data download screen through Robolectric, in the order a test needs
 * them. downloadIntent builds the launch intent and download starts the screen with it. started
 * sets the active network before opening the screen and then runs its Start action. choose and
 * complete click through the size dialog and the completion dialog. downloaded chains all of these
 * after Content.serve, so that later tests find the extra data already on the device.
 */
package net.dalrivik.portal.activity;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.dalrivik.gp.ps007c.Content;
import net.dalrivik.gp.ps007c.R;
import net.dalrivik.gp.ps007c.Start;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The download screen as the game starts it, with the extras the game gives. */
final class Screens {
  /**
   * Content.APP is parsed as a decimal int, so a non-numeric value makes this throw
   * NumberFormatException before any screen starts.
   */
  static Intent downloadIntent() {
    return new Intent(RuntimeEnvironment.getApplication(), ExtraDataDownloadActivity.class)
        .putExtra("app_id", Integer.parseInt(Content.APP))
        .putExtra("package_name", "net.dalrivik.gp.ps007c")
        .putExtra("extra_member_id", "m0001")
        .putExtra("extra_auth_param", "h0123")
        .putExtra("extra_useragent", "PS007C/1.0")
        .putExtra("extra_uakey", "abcdefghijkl")
        .putExtra("extradata_download_flag", true)
        .putExtra("extradata_download_appid", 7001)
        .putExtra("extradata_download_package", "net.dalrivik.gp.ps007c");
  }

  /** The screen started and its auth check answered. */
  static ActivityController<ExtraDataDownloadActivity> download(Intent intent) {
    ActivityController<ExtraDataDownloadActivity> screen = Start.controller(ExtraDataDownloadActivity.class, intent, true);
    // Waits for two things at once: the static download service to exist, and at least one dialog
    // to be shown.
    Start.until(() -> ExtraDataDownloadActivity.getDownloadService() != null
        && !org.robolectric.shadows.ShadowDialog.getShownDialogs().isEmpty());
    return screen;
  }

  /**
   * The type is a ConnectivityManager TYPE_ constant, reported as connected and available with
   * subtype 0.
   */
  static void network(int type) {
    ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    org.robolectric.Shadows.shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }

  /** The screen opened behind the purchase check, at its Start action. */
  static ExtraDataDownloadActivity started(int network) throws Exception {
    // The network is set first so the screen sees it from the moment it starts.
    network(network);
    ExtraDataDownloadActivity screen = Screens.download(Screens.downloadIntent()).get();
    ExtraDataDownloadActivity.ActionKind.Start.execute(screen);
    return screen;
  }

  /** The size and storage choice taken as offered, then the download. */
  static void choose(ExtraDataDownloadActivity screen) {
    // The assert fails the test if the dialog never appears within the wait.
    assertTrue(Start.until(() -> ExtraDataDownloadActivity.getRes2ptDialog(screen).isShowing()));
    ExtraDataDownloadActivity.getRes2ptDialog(screen).findViewById(R.id.confirm_download_res2pt_dialog_download).performClick();
  }

  static void complete(ExtraDataDownloadActivity screen) {
    assertTrue(Start.until(() -> ExtraDataDownloadActivity.getCompleteDialog(screen).isShowing()));
    ExtraDataDownloadActivity.getCompleteDialog(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Waits for the screen to finish so that a screen opened next does not overlap this one.
    assertTrue(Start.until(screen::isFinishing));
  }

  /** A first download run to the end, the data then on this device. */
  static ExtraDataDownloadActivity downloaded() throws Exception {
    // The server content is set up before the screen starts, so every request made by the download
    // gets an answer.
    Content.serve();
    ExtraDataDownloadActivity first = started(ConnectivityManager.TYPE_WIFI);
    choose(first);
    complete(first);
    return first;
  }

}
