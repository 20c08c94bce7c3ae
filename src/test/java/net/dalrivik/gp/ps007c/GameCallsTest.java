/*
 * Robolectric tests for the calls the native game makes into the Java shell through static members
 * of Framework, snwExternalStorageManager, snwFile, snwSystem, snwTime and snwSound. They check
 * the Android side effects through shadows, and the calls back into the game through the text
 * NativeCalls records. Each test starts the game through Start and then idles the main looper
 * after any call that posts work.
 */
package net.dalrivik.gp.ps007c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.AudioAttributes;
import android.media.AudioTrack;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.progress.ProgressDialogFragment;
import net.dalrivik.snwComm.snwComm;
import net.dalrivik.snwbp.Framework;
import net.dalrivik.snwbp.GLRenderer;
import net.dalrivik.snwbp.snwActivity;
import net.zaldetix.snwLibs.snwExternalStorageManager;
import net.zaldetix.snwLibs.snwFile;
import net.zaldetix.snwLibs.snwSound;
import net.zaldetix.snwLibs.snwSystem;
import net.zaldetix.snwLibs.snwTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** The calls the native game makes into the Java shell, on the MainActivity the program started. */
@RunWith(AppTestRunner.class)
public class GameCallsTest {

  /**
   * Launches the game and takes the calls recorded during start-up, so a later take() returns only
   * what the test itself caused.
   */
  private static MainActivity start() {
    MainActivity activity = Start.main(true);
    NativeCalls.take();
    return activity;
  }

  /**
   * Dialogs and fragment transactions are posted to the main looper and only appear once it has
   * been idled.
   */
  private static void idle() {
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void progressQueueHidesTheAppDialogAndRestoresIt() {
    MainActivity activity = start();
    FragmentManager fragments = activity.getSupportFragmentManager();
    Framework.appSetDialog(3, "セーブしますか？", "はい", "いいえ", true);
    idle();
    // Showing progress takes down the app dialog: the progress fragment shows the text in its
    // circle view while APP_DIALOG is gone.
    Framework.JNIshowProgress("読み込み中...");
    idle();
    ProgressDialogFragment progress = (ProgressDialogFragment) fragments.findFragmentByTag("PROGRESS_DIALOG");
    TextView text = progress.getDialog().findViewById(R.id.text_view_circle);
    assertEquals("読み込み中...", text.getText().toString());
    assertNull(fragments.findFragmentByTag("APP_DIALOG"));

    Framework.JNIhideProgress();
    idle();
    assertNull(fragments.findFragmentByTag("PROGRESS_DIALOG"));
    // Once the progress is hidden, restoreDialog brings back the app dialog with its earlier
    // message.
    Framework.JNIrestoreDialog();
    idle();
    assertEquals(1, snwActivity.dialogKind);
    assertEquals("セーブしますか？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  @Test
  public void nativeDialogButtonsAndCancelReachTheGame() {
    start();
    Framework.appSetDialog(7, "続けますか？", "はい", "いいえ", true);
    idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("いいえ", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    // Each answer reaches the game as appSetDialogonClick, followed by the dialog's kind and then
    // 1 for the positive button or 0 for the negative one.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    Framework.appSetDialog(7, "続けますか？", "はい", "いいえ", true);
    idle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    Framework.appSetDialog(8, "戻りますか？", "OK", null, true);
    idle();
    // Cancelling the kind 8 dialog sends only EndDialog and no click line, as the expected text
    // below shows.
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    idle();
    assertEquals("appSetDialogonClick 7 1\nappSetDialogonClick 7 0\nEndDialog\n", NativeCalls.take());

    // Kind 9 is not cancelable: Back leaves it showing, and only appEraseDialog closes it.
    Framework.appSetDialog(9, "消去", "OK", "", false);
    idle();
    ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
    idle();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    Framework.appEraseDialog();
    idle();
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void launchesWaitForTheNextFrameAndResultsReachTheGame() {
    MainActivity activity = start();
    ShadowActivity shadow = shadowOf(activity);
    // The renderer is read from the GLSurfaceView's private mRenderer field, so the test can run
    // frames by hand.
    GLRenderer renderer = ReflectionHelpers.getField(Framework.instance.glSurfaceView, "mRenderer");
    Framework.StartBrowser("https://example.com/news", false);
    // Launches wait for the next frame: nothing starts before onDrawFrame runs.
    assertNull(shadow.getNextStartedActivity());
    renderer.onDrawFrame(null);
    assertEquals("https://example.com/news", shadow.getNextStartedActivity().getDataString());

    Framework.startActivityForResult(new Intent("net.dalrivik.gp.portal.SHOP"), 42);
    renderer.onDrawFrame(null);
    ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
    assertEquals(42, request.requestCode);
    NativeCalls.take();
    // RESULT_OK is -1, so the game receives request code 42, result -1 and the extras as
    // name=value.
    shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("coins", 5));
    assertEquals("JNIonActivityResult 42 -1 coins=5\n", NativeCalls.take());

    Framework.startActivity(new Intent("net.dalrivik.gp.portal.TOP"), true);
    renderer.onDrawFrame(null);
    assertEquals("net.dalrivik.gp.portal.TOP", shadow.getNextStartedActivity().getAction());
    // Passing true finishes the game's activity once the launch has run.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void deviceCallsActOnTheActivity() {
    RuntimeEnvironment.setQualifiers("w540dp-h960dp-mdpi");
    MainActivity activity = start();
    Framework.JNIsetScreenLock(true);
    idle();
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

    ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
    Framework.Vibration(120);
    assertEquals(120, vibrator.getMilliseconds());
    Framework.Vibration(new long[] {0, 50, 100}, 1);
    assertEquals(100, vibrator.getPattern()[2]);
    Framework.VibrationCancel();
    assertTrue(vibrator.isCancelled());

    // With the w540dp mdpi qualifiers set before start, one dp is one pixel, so the surface fills
    // 540 pixels until setScaleable(false) narrows it to 480.
    assertEquals(540, Framework.instance.glSurfaceView.getWidth());
    Framework.setScaleable(false);
    idle();
    assertEquals(480, Framework.instance.glSurfaceView.getWidth());

    assertTrue(Framework.getBooleanExtra("tutorial", true));
    assertEquals("net.dalrivik.gp.ps007c", Framework.getApplicationInfo("net.dalrivik.gp.ps007c", 0).packageName);
    // The portal is not installed here, so the lookup yields null rather than an exception.
    assertNull(Framework.getApplicationInfo("net.dalrivik.gp.portal", 0));
    Bundle bundle = new Bundle();
    bundle.putInt("stage", 4);
    assertEquals("stage=4", Framework.bundleToStringArray(bundle)[0]);
    // The call sets the surface to keep its EGL context on pause and returns true, as the next
    // check confirms.
    assertTrue(Framework.JNIsetPreserveEGLContextOnPause());
    assertTrue(Framework.instance.glSurfaceView.getPreserveEGLContextOnPause());
    Framework.finish();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void lifecycleAndKeysReachTheGame() {
    ActivityController<MainActivity> controller = Start.controller(MainActivity.class, null, true);
    MainActivity activity = controller.get();
    NativeCalls.take();
    // Pause and resume reach the game in order; key-ups of Menu and Back both report
    // JNIonCallMenu, with 1 for Menu and 0 for Back.
    controller.pause().resume();
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    controller.newIntent(new Intent().putExtra("stage", 2));
    assertEquals("JNIonPause\nJNIonResume\nJNIonCallMenu 1 0\nJNIonCallMenu 0 0\nJNIonNewIntent stage=2\n",
        NativeCalls.take());

    Framework.appSetDialog(1, "続けますか？", "はい", "いいえ", true);
    idle();
    // An init_flag extra asks the game to restart, cancels snwComm and closes the open dialog.
    controller.newIntent(new Intent().putExtra("init_flag", true));
    idle();
    assertTrue(NativeCalls.take().startsWith("JNIrequestRestart init_flag=true"));
    assertTrue(snwComm.cancelled);
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

    // Destroying the activity reports JNIonDestroy and kills the process, which ShadowProcess
    // records instead of carrying out.
    controller.pause().stop().destroy();
    assertTrue(NativeCalls.take().contains("JNIonDestroy"));
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
  }

  @Test
  public void sdCardAccessIsAskedKeptAndOpened() throws Exception {
    // The card is static state in Host, so finally removes it before the next test.
    File sd = Host.insertSdCard();
    try {
      new File(sd, "data").mkdirs();
      Files.write(new File(sd, "data/voice.bin").toPath(), new byte[] {1, 2, 3});
      MainActivity activity = start();
      // Asking for access first shows a guide dialog with the storage_permit picture; its OK
      // button opens the system tree picker for a result.
      snwExternalStorageManager.requestAccess(() -> { });
      idle();
      Dialog guide = ShadowDialog.getLatestDialog();
      ImageView picture = find(guide.getWindow().getDecorView(), ImageView.class, null);
      assertEquals(R.drawable.storage_permit, shadowOf(picture.getDrawable()).getCreatedFromResId());
      find(guide.getWindow().getDecorView(), Button.class, "OK").performClick();
      ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());

      // Document id "1234-ABCD:" is the volume's root: Host's provider drops everything up to the
      // colon and resolves the rest, here empty, against the card folder.
      Uri tree = DocumentsContract.buildTreeDocumentUri(Host.DOCUMENTS, Host.SD_VOLUME + ":");
      shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
      idle();
      assertEquals(tree, snwExternalStorageManager.getPermittedUri());
      assertTrue(snwExternalStorageManager.isExternalStorageEnabled());
      // The external: prefix resolves through the granted tree; on Linux /proc/self/fd/<fd> is a
      // link to the opened file, which shows that the right file was opened and, once it is
      // closed, that the descriptor was released.
      int fd = snwFile.getNativeFileDescriptor("external:data/voice.bin");
      Path opened = Paths.get("/proc/self/fd/" + fd);
      assertTrue(Files.readSymbolicLink(opened).endsWith("data/voice.bin"));
      snwFile.closeFileDescriptor(fd);
      assertFalse(Files.exists(opened, LinkOption.NOFOLLOW_LINKS));
      // A missing file gives -1 rather than an exception.
      assertEquals(-1, snwFile.getNativeFileDescriptor("external:data/missing.bin"));
    } finally {
      Host.removeSdCard();
    }
  }

  @Test
  public void anUnmountedSdCardStopsTheStartWithDialog8() throws Exception {
    Host.insertSdCard();
    try {
      MainActivity activity = start();
      snwExternalStorageManager.requestAccess(() -> { });
      idle();
      find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "OK").performClick();
      ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
      // Unmounting before the picker answers makes the card's entry in getExternalFilesDirs null,
      // and the start responds to that with dialog kind 8.
      Host.unmountSdCard();
      Uri tree = DocumentsContract.buildTreeDocumentUri(Host.DOCUMENTS, Host.SD_VOLUME + ":");
      shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
      idle();
      assertEquals(8, snwActivity.dialogKind);
    } finally {
      Host.removeSdCard();
    }
  }

  /**
   * Depth-first search for the first view of the given type whose text, when given, matches;
   * returns null if none does. A non-null text needs a type that extends TextView, such as Button,
   * because the view is cast to one.
   */
  private static <V extends View> V find(View view, Class<V> type, String text) {
    if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        V found = find(((ViewGroup) view).getChildAt(i), type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void systemTimeAndSoundServeTheGame() {
    start();
    snwSystem.GetMemoryInfo();
    String memory = NativeCalls.take();
    // Memory comes back to the game as SetMemoryInfo with six comma-separated whole numbers.
    assertTrue(memory, memory.matches("SetMemoryInfo (\\d+,){5}\\d+\n"));
    // The nanosecond reading is taken first, so its millisecond value may trail the later reading;
    // the 1 ms slack covers that.
    assertTrue(snwTime.GetElapsedRealtimeNanos() / 1000000 >= snwTime.GetElapsedRealtime() - 1);

    int[] written = new int[1];
    // The listener adds up the bytes each AudioTrack receives, so all 64 bytes written must have
    // arrived by stop.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> written[0] += data.length);
    snwSound sound = new snwSound(22050, 2, 16);
    assertTrue(sound.getBufSize() > 0);
    sound.setVolume(1.0f, 0.5f);
    sound.writeData(new byte[64], 64);
    // The track is read from snwSound's private audioTrack field to check that it plays as media.
    assertEquals(AudioAttributes.USAGE_MEDIA, ((AudioTrack) ReflectionHelpers.getField(sound, "audioTrack")).getAudioAttributes().getUsage());
    sound.stop();
    assertEquals(64, written[0]);
  }
}
