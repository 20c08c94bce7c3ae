/*
 * Tests the game's first screen. With storage permissions granted, the content view is the game's
 * ViewControl holding its GL surface and the native create runs. Without them, a rationale dialog
 * leads to the permission request, and a denial with no further rationale leads to the settings
 * dialog. Start.main resets the process state and launches MainActivity, and
 * snwActivity.dialogKind records which dialog is up.
 */
package net.dalrivik.gp.ps007c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import net.dalrivik.snwbp.ViewControl;
import net.dalrivik.snwbp.snwActivity;
import net.dalrivik.snwbp.snwGLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class StartTest {

  @Test
  public void startWithPermissionsShowsTheGameView() {
    // The content's first child must be a ViewControl whose own first child is the GL surface.
    MainActivity activity = Start.main(true);
    ViewGroup content = activity.findViewById(android.R.id.content);
    View root = content.getChildAt(0);
    assertTrue(root instanceof ViewControl);
    assertTrue(((ViewControl) root).getChildAt(0) instanceof snwGLSurfaceView);
    assertTrue(NativeCalls.take().contains("JNIonCreate net.dalrivik.gp.ps007c "));
  }

  @Test
  public void startWithoutPermissionsAsksThenDenialShowsTheSettingsDialog() {
    // With a rationale due for READ_MEDIA_IMAGES, the start shows dialog kind 7 before it asks for
    // anything.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
    MainActivity activity = Start.main(false);
    AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(7, snwActivity.dialogKind);
    rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    // Cleared before the denial, so the activity treats the refusal as final and offers the
    // settings dialog instead of the rationale again.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, false);
    int[] denied = new int[asked.length];
    java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
    // Answers the activity's own request by hand, with the same permissions it asked for and every
    // result denied.
    activity.onRequestPermissionsResult(4096, asked, denied);
    ShadowLooper.idleMainLooper();
    assertEquals(6, snwActivity.dialogKind);
    assertEquals("設定を開く", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
  }
}
