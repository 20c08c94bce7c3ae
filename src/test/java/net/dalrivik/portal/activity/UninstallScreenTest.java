/*
 * Tests for the uninstall screen, run against data that Screens.downloaded puts on the device.
 * open launches the screen and waits for either the no-data alert or the select dialog. move goes
 * through the select and move dialogs and waits for either outcome, leaving each test to check
 * which one appeared. moveLogs reads back what the screen posted to the move-log endpoint. The
 * tests compare the files, the ExtraDataManager entry, the ResourceStore records and the result
 * codes before and after each action.
 */
package net.dalrivik.portal.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import app.download.ExtraDataManager;
import app.download.ResourceStore;
import app.utils.FileUtils;
import contentserver.ContentServer;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import net.dalrivik.gp.ps007c.AppTestRunner;
import net.dalrivik.gp.ps007c.Content;
import net.dalrivik.gp.ps007c.Host;
import net.dalrivik.gp.ps007c.R;
import net.dalrivik.gp.ps007c.Start;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The extra-data uninstall and move screen, on data laid down by a download. */
@RunWith(AppTestRunner.class)
public class UninstallScreenTest {

  @After
  public void removeSdCard() {
    // Removes any card that Host.insertSdCard added, so the next test starts with internal storage
    // only.
    Host.removeSdCard();
  }

  /** The screen as the launcher opens it, its data found or not. */
  private static Intent intent() {
    return new Intent(RuntimeEnvironment.getApplication(), ExtraDataUninstallActivity.class)
        .putExtra("extra_member_id", "m0001").putExtra("uninstall_flag", true)
        .putExtra("extra_useragent", "PS007C/1.0").putExtra("extra_uakey", "abcdefghijkl");
  }

  private static ExtraDataUninstallActivity open(boolean grant) {
    ExtraDataUninstallActivity screen = Start.launch(ExtraDataUninstallActivity.class, intent(), grant);
    // Either dialog ends the wait: the latest alert appears when no data is found, and the select
    // dialog appears when data is found.
    Start.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        || ExtraDataUninstallActivity.getSelectDialog(screen).isShowing());
    return screen;
  }

  private static File internalData() {
    // The folder where the download puts the data on internal storage, under the app's external
    // files directory.
    return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dalrivik/ps007c");
  }

  /** Moves the selected data to the other storage, as the move buttons do. */
  private static ExtraDataUninstallActivity move() {
    ExtraDataUninstallActivity screen = open(true);
    ExtraDataUninstallActivity.getSelectDialog(screen).findViewById(R.id.confirm_uninstall_select_dialog_move).performClick();
    assertTrue(ExtraDataUninstallActivity.getMoveDialog(screen).isShowing());
    ExtraDataUninstallActivity.getMoveDialog(screen).findViewById(R.id.confirm_uninstall_move_dialog_move).performClick();
    // The wait accepts both the success dialog and the error dialog, so the same helper serves
    // both the move test and the failed-move test.
    Start.until(() -> ExtraDataUninstallActivity.getSuccessDialog(screen).isShowing()
        || ExtraDataUninstallActivity.getErrorDialog(screen).isShowing());
    return screen;
  }

  private static List<Map<String, String>> moveLogs() {
    // Gives the posts to this path oldest first, each as its fields plus "path" and "method".
    return ContentServer.requests("/downloader/resourceMoveLog");
  }

  @Test
  public void findsTheDownloadedDataOrSaysThereIsNone() throws Exception {
    // With nothing downloaded yet, the screen only shows the appdata_none message.
    open(true);
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.appdata_none),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

    Screens.downloaded();
    ExtraDataUninstallActivity screen = open(true);
    TextView text = ExtraDataUninstallActivity.getSelectDialog(screen).findViewById(R.id.confirm_uninstall_select_dialog_text);
    // The select dialog text is compared literally, including the app's folder name.
    assertEquals("ps007cの追加データを編集します。", text.getText().toString());
  }

  @Test
  public void deleteRemovesTheFolderAndItsRecords() throws Exception {
    Screens.downloaded();
    ExtraDataUninstallActivity screen = open(true);
    // Delete leads to a confirm dialog; only its confirm click starts the removal.
    ExtraDataUninstallActivity.getSelectDialog(screen).findViewById(R.id.confirm_uninstall_select_dialog_delete).performClick();
    ExtraDataUninstallActivity.getConfirmDialog(screen).findViewById(R.id.confirm_uninstall_dialog_confirm).performClick();
    assertTrue(Start.until(() -> ExtraDataUninstallActivity.getSuccessDialog(screen).isShowing()));
    assertFalse(internalData().exists());
    // The deletion has to clear the folder, the ExtraDataManager entry and every ResourceStore row
    // for the app.
    assertNull(new ExtraDataManager(screen).getEntry(Content.APP));
    assertTrue(new ResourceStore(screen).queryByAppId(Content.APP).isEmpty());

    ExtraDataUninstallActivity.getSuccessDialog(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the work posted to the main looper so that the result is set after the success button
    // is clicked.
    ShadowLooper.idleMainLooper();
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
  }

  @Test
  public void dataMovesToTheSdCardAndBack() throws Exception {
    File sd = Host.insertSdCard();
    Screens.downloaded();
    // The file's bytes are read before the move so that the copy can be compared byte for byte
    // afterwards.
    byte[] voice = Files.readAllBytes(new File(internalData(), "res/voice.bin").toPath());
    move();
    File onCard = new File(sd, "Android/data/net.dalrivik.gp.ps007c/files/appfiles/ps007c");
    assertArrayEquals(voice, Files.readAllBytes(new File(onCard, "res/voice.bin").toPath()));
    assertFalse(internalData().exists());
    // The entry status is 2 while the data is on the card and 1 once it is back on internal
    // storage.
    assertEquals(2, new ExtraDataManager(RuntimeEnvironment.getApplication()).getEntry(Content.APP).getStatus());
    // The first move posts two logs, with output_type "0" first and then "2".
    assertEquals("0", moveLogs().get(0).get("output_type"));
    assertEquals("2", moveLogs().get(1).get("output_type"));

    // The second move goes the other way, from the card back to internal storage.
    move();
    assertArrayEquals(voice, Files.readAllBytes(new File(internalData(), "res/voice.bin").toPath()));
    assertFalse(onCard.exists());
    assertEquals(1, new ExtraDataManager(RuntimeEnvironment.getApplication()).getEntry(Content.APP).getStatus());
  }

  @Test
  public void aFailedMovePostsTheFailureLog() throws Exception {
    File sd = Host.insertSdCard();
    Screens.downloaded();
    File target = new File(sd, "Android/data/net.dalrivik.gp.ps007c/files/appfiles/ps007c");
    FileUtils.deleteRecursive(target);
    // Puts a one-byte file where the move's target folder would go, so the move cannot create the
    // folder there.
    Files.write(target.toPath(), new byte[] {0});
    ExtraDataUninstallActivity screen = move();
    assertTrue(ExtraDataUninstallActivity.getErrorDialog(screen).isShowing());
    // The failure posts output_type "1" as its last log, and the source data stays in place.
    assertEquals("1", moveLogs().get(moveLogs().size() - 1).get("output_type"));
    assertTrue(new File(internalData(), "res/voice.bin").exists());
  }

  @Test
  public void cancellingEndsTheScreenWithTheResultTheCodeSets() throws Exception {
    Screens.downloaded();
    ExtraDataUninstallActivity screen = open(true);
    ExtraDataUninstallActivity.getSelectDialog(screen).findViewById(R.id.confirm_uninstall_select_dialog_cancel).performClick();
    // Cancel sets RESULT_CANCELED and finishes the screen straight away, with no looper run
    // needed.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    assertTrue(screen.isFinishing());

    ActivityController<ExtraDataUninstallActivity> refused =
        Start.controller(ExtraDataUninstallActivity.class, intent(), false);
    refused.pause().resume();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    // -2 is a code the activity sets itself, not one of Activity's standard result constants.
    assertEquals(-2, shadowOf(refused.get()).getResultCode());
  }
}
