package net.dalrivik.gp.ps007c;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import net.dalrivik.gp.portal.service.IPortalService;
import net.dalrivik.snwbp.snwActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a start, as a device does it: a fresh process (the game's static state
 * cleared, as snwActivity.onDestroy kills the process), the storage permissions granted or not,
 * the portal app missing unless installed, the activity started through the manifest's
 * application, the main looper idled.
 */
public final class Start {
  public static final String[] STORAGE = {
    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
    Manifest.permission.READ_MEDIA_AUDIO
  };

  public static <T extends Activity> T launch(Class<T> type, Intent intent, boolean grant) {
    return controller(type, intent, grant).get();
  }

  public static <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent, boolean grant) {
    snwActivity.dialogKind = -1;
    snwActivity.initialDialogKind = -1;
    Application app = RuntimeEnvironment.getApplication();
    if (grant) {
      shadowOf(app).grantPermissions(STORAGE);
    }
    shadowOf(app).declareActionUnbindable(IPortalService.class.getName());
    if (intent == null) {
      intent = new Intent(app, type);
    }
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  public static MainActivity main(boolean grant) {
    return launch(MainActivity.class, null, grant);
  }
}
