package net.dalrivik.portal.activity;

import android.content.Intent;

import net.dalrivik.gp.ps007c.Content;
import net.dalrivik.gp.ps007c.Start;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The download screen as the game starts it, with the extras the game gives. */
final class Screens {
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
    Start.until(() -> ExtraDataDownloadActivity.getDownloadService() != null
        && !org.robolectric.shadows.ShadowDialog.getShownDialogs().isEmpty());
    return screen;
  }
}
