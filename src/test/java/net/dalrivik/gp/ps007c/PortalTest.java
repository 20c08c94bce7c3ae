/*
 * Tests the game's start and its server exchanges through the portal app's bound service, and the
 * screen the game shows when the portal app is absent. Each test begins with Start, which resets
 * the game's static state, installs the portal package with a given signing key and binder, and
 * launches the activity. NativeCalls.take then returns the native calls recorded since the last
 * take, so tests compare exact call sequences. Exchanges go through snwComm: sendSync starts
 * snwCommActivity for a result, which the test builds from the started intent and hands back with
 * Start.deliverResult, while sendASync reports errors through snwActivity.dialogKind and alert
 * dialogs.
 */
package net.dalrivik.gp.ps007c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.widget.TextView;

import app.progress.ProgressDialogFragment;
import net.dalrivik.gp.portal.service.IResponse;
import net.dalrivik.gp.portal.service.PortalService;
import net.dalrivik.snwComm.snwComm;
import net.dalrivik.snwComm.snwCommActivity;
import net.dalrivik.snwbp.Framework;
import net.dalrivik.snwbp.NeedPortalActivity;
import net.dalrivik.snwbp.snwActivity;
import net.dalrivik.snwbp.snwPortalService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The game with the portal app: its session, the exchanges through it, and the screen without it. */
@RunWith(AppTestRunner.class)
public class PortalTest {

  /** A portal whose server answered with an error: the status, and the text the native check reads from it. */
  private static PortalService.Binder failingPortal(int status, String message, String target) {
    // The service is set up only so that an inner Binder can be created on it; the anonymous
    // subclass overrides send so that every exchange fails in the same way.
    PortalService service = Robolectric.setupService(PortalService.class);
    return service.new Binder() {
      @Override
      public IResponse send(byte[] data) {
        // Stores the status, message and target before answering, so the check that reads the
        // answer sees this error instead of the 0 and nulls that freshProcess left.
        snwComm.setErrorMessage(status, message, target);
        // The request bytes come back as the answer's data, together with the error status.
        return new PortalService.Answer(status, data);
      }
    };
  }

  /**
   * Installs the portal under the maker's key and starts with permissions granted. The take drains
   * the start-up calls, so a later take in the test sees only the exchange's calls.
   */
  private static MainActivity startWithPortal(PortalService.Binder portal) {
    Start.installPortal(portal, Start.MAKER_KEY);
    MainActivity activity = Start.main(true);
    NativeCalls.take();
    return activity;
  }

  @Test
  public void gameStartsThroughThePortal() {
    // Fixed screen qualifiers make the surface width asserted at the end of this test the same on
    // every run.
    RuntimeEnvironment.setQualifiers("w540dp-h960dp-mdpi");
    PortalService.Binder portal = Start.portal();
    // Set before the portal is installed and the game started, so the value is already there when
    // the start reads it.
    portal.setSharedBoolean("full_scale", true);
    Start.installPortal(portal, Start.MAKER_KEY);
    MainActivity activity = Start.main(true);
    // Taken once and kept: take empties the record, so every assertion below inspects the same
    // string.
    String calls = NativeCalls.take();
    assertTrue(calls, calls.contains("JNIonCreate net.dalrivik.gp.ps007c "));
    // The whole argument string is compared, including the newline that ends each recorded call.
    assertTrue(calls, calls.contains("snwCommSetToken 36 0\n"));
    assertTrue(calls, calls.contains("SetonServiceConnected\n"));
    // endsWith pins the order: resume is the last call the start makes.
    assertTrue(calls, calls.endsWith("JNIonResume\n"));
    // Both storage paths resolve to the app's external files directory.
    assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), Framework.getInternalStoragePath());
    assertEquals(Framework.getInternalStoragePath(), Framework.getExternalStoragePath());
    assertEquals(480, Framework.instance.glSurfaceView.getWidth());
  }

  @Test
  public void dataOnAMissingSdCardStopsTheStart() {
    PortalService.Binder portal = Start.portal();
    portal.setGameTransactionId("tx-0001");
    // With a pending transaction id and the value 2 under the game's data key, the start stops at
    // dialog kind 4 and never records the native create.
    portal.setSharedInt("data_external_ps007c", 2);
    Start.installPortal(portal, Start.MAKER_KEY);
    Start.main(true);
    assertEquals(4, snwActivity.dialogKind);
    assertFalse(NativeCalls.take().contains("JNIonCreate"));
  }

  @Test
  public void aPortalSignedWithAnotherKeyIsRefused() {
    // Only the portal's signature differs from MAKER_KEY, yet the start throws SecurityException
    // before the native create.
    Start.installPortal(Start.portal(), new Signature("3082012a30d1a00302010202040badc0de"));
    assertThrows(SecurityException.class, () -> Start.main(true));
    assertFalse(NativeCalls.take().contains("JNIonCreate"));
  }

  @Test
  public void synchronousExchangeReturnsOkToTheGame() {
    MainActivity main = startWithPortal(Start.portal());
    // sendSync does not answer directly: it starts snwCommActivity for a result from main, and the
    // test builds that activity itself from the started intent.
    snwComm.sendSync(12, "ranking".getBytes());
    Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
    snwCommActivity comm = Robolectric.buildActivity(snwCommActivity.class, request).setup().get();
    // Lets the progress dialog fragment be added before it is looked up by its tag.
    ShadowLooper.idleMainLooper();
    ProgressDialogFragment progress =
        (ProgressDialogFragment) comm.getSupportFragmentManager().findFragmentByTag("COMM_PROGRESS_DIALOG");
    assertEquals("通信中...", ((TextView) progress.getDialog().findViewById(R.id.text_view_circle)).getText().toString());

    // Runs the looper until the bind and the portal's answer have come in; the comm activity then
    // finishes without further input.
    Start.settle();
    assertTrue(comm.isFinishing());
    Start.deliverResult(comm, main);
    // The check is recorded first, then the game receives request code 12 with RESULT_OK (-1) and
    // no data.
    assertEquals("snwCommCheckResponse 0 0\nJNIonActivityResult 12 -1 null\n", NativeCalls.take());
  }

  @Test
  public void synchronousErrorOffersRetryAndCancelReturnsCanceled() {
    // Status 2 with no target: the error comes back as a retry dialog inside the comm activity.
    MainActivity main = startWithPortal(failingPortal(2, "通信に失敗しました。", null));
    snwComm.sendSync(12, "ranking".getBytes());
    Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
    snwCommActivity comm = Robolectric.buildActivity(snwCommActivity.class, request).setup().get();
    Start.settle();
    AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("通信に失敗しました。", shadowOf(error).getMessage());
    assertEquals("リトライ", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    // Back is ignored, as the dialog is still showing afterwards, so only a button can end it.
    error.onBackPressed();
    ShadowLooper.idleMainLooper();
    assertTrue(error.isShowing());
    // The negative button cancels the exchange, and the comm activity finishes with
    // RESULT_CANCELED.
    error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(comm.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(comm).getResultCode());
  }

  @Test
  public void anExchangeClosedBeforeItsBindSendsNothing() {
    MainActivity main = startWithPortal(Start.portal());
    snwComm.sendSync(12, "ranking".getBytes());
    Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
    // The activity runs through its whole lifecycle before settle lets the bind complete, so
    // nothing reaches the game and the take is empty.
    Robolectric.buildActivity(snwCommActivity.class, request).setup().pause().stop().destroy();
    Start.settle();
    assertEquals("", NativeCalls.take());
  }

  @Test
  public void asynchronousErrorShowsDialog2AndOpensThePortalScreen() {
    // Status 3 with a target activity name: the asynchronous path shows dialog kind 2, and its
    // positive button opens that activity in the portal package.
    MainActivity main = startWithPortal(failingPortal(3, "メンテナンス中です。", "MaintenanceActivity"));
    snwComm.sendASync(12, "gacha".getBytes());
    ShadowLooper.idleMainLooper();
    assertEquals(2, snwActivity.dialogKind);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("メンテナンス中です。", shadowOf(dialog).getMessage());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    Intent opened = shadowOf(main).getNextStartedActivity();
    // The target name is resolved under the portal's activity package, and the intent carries this
    // game's package name and an app id.
    assertEquals("net.dalrivik.gp.portal.activity.MaintenanceActivity", opened.getComponent().getClassName());
    assertEquals("net.dalrivik.gp.ps007c", opened.getStringExtra("package_name"));
    assertTrue(opened.hasExtra("app_id"));
    // Opening the portal screen also finishes the game's activity.
    assertTrue(main.isFinishing());
  }

  @Test
  public void asynchronousNullRequestShowsDialog2() {
    startWithPortal(Start.portal());
    snwComm.sendASync(12, "gacha".getBytes());
    ShadowLooper.idleMainLooper();
    // A good asynchronous answer records the check with 0 then 1, unlike the 0 0 of the
    // synchronous path, and leaves dialogKind at the -1 that freshProcess set.
    assertEquals("snwCommCheckResponse 0 1\n", NativeCalls.take());
    assertEquals(-1, snwActivity.dialogKind);
    // A null payload alone raises dialog kind 2, although the portal answers normally.
    snwComm.sendASync(12, null);
    ShadowLooper.idleMainLooper();
    assertEquals(2, snwActivity.dialogKind);
  }

  @Test
  public void sharedValuesReachThePortalAndReadBack() {
    startWithPortal(Start.portal());
    // The game's session client is read from Framework's private field.
    snwPortalService client = ReflectionHelpers.getField(Framework.instance, "session");
    // Values go out through the client's setters and come back through both the static getters and
    // the client, so both paths must reach the same stored values.
    client.setTransactionId("tx-0042");
    client.setSharedInt(7, "stamina");
    client.setSharedBoolean("bgm", true);
    client.setSharedLong("last_login", 1765000000000L);
    client.setSharedString("nickname", "dal");
    assertEquals("tx-0042", snwPortalService.getGameTransactionId());
    assertEquals(7, snwPortalService.getAppSharedInt("stamina"));
    assertTrue(snwPortalService.getSharedBoolean("bgm"));
    assertEquals(1765000000000L, client.getSharedLong("last_login"));
    // The string is read straight from the application's portal_shared preferences file.
    assertEquals("dal", RuntimeEnvironment.getApplication()
        .getSharedPreferences("portal_shared", Context.MODE_PRIVATE).getString("nickname", null));
  }

  @Test
  public void missingPortalScreenSendsToTheStore() {
    // Launched with no intent and with permissions granted; the activity shows its dialog during
    // the launch.
    NeedPortalActivity activity = Start.launch(NeedPortalActivity.class, null, true);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith("このアプリを遊ぶにはPlayHubアプリが必要です。"));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // The positive button opens the store page for the portal package and finishes the activity.
    assertEquals("market://details?id=net.dalrivik.gp.portal", shadowOf(activity).getNextStartedActivity().getDataString());
    assertTrue(activity.isFinishing());
  }
}
