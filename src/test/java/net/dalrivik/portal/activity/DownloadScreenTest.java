package net.dalrivik.portal.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import net.dalrivik.gp.ps007c.R;
import net.dalrivik.gp.ps007c.Start;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The extra-data download screen as the game opens it, against the content server stand-in. */
@RunWith(AppTestRunner.class)
public class DownloadScreenTest {

  private static void network(int type) {
    ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }

  @Test
  public void opensChecksThePurchaseAndShowsTheRefusal() throws Exception {
    Content.serve();
    Screens.download(Screens.downloadIntent());
    assertEquals("お手数ですがもう一度お試しください。(" + ContentServer.REFUSED + ")",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    assertEquals("h0123", ContentServer.requests("/gameapp/gpPlayAuth").get(0).get("hash"));
  }

  @Test
  public void withoutAnAppIdTheScreenStops() throws Exception {
    Content.serve();
    Intent intent = Screens.downloadIntent();
    intent.removeExtra("app_id");
    assertThrows(IllegalStateException.class, () -> Screens.download(intent));
  }

  @Test
  public void firstDownloadRunsToTheEnd() throws Exception {
    Content content = Content.serve();
    network(ConnectivityManager.TYPE_WIFI);
    ExtraDataDownloadActivity screen = Screens.download(Screens.downloadIntent()).get();
    ExtraDataDownloadActivity.ActionKind.Start.execute2(screen);
    assertTrue(Start.until(() -> ExtraDataDownloadActivity.getRes2ptDialog(screen).isShowing()));
    ExtraDataDownloadActivity.getRes2ptDialog(screen).findViewById(R.id.confirm_download_res2pt_dialog_download).performClick();
    assertTrue(Start.until(() -> ExtraDataDownloadActivity.getCompleteDialog(screen).isShowing()));
    File packageDir = new File(screen.getExternalFilesDir(null), "dalrivik/ps007c");
    assertArrayEquals(Files.readAllBytes(new File(content.root, "apps/7001/1/normal/voice.bin").toPath()),
        Files.readAllBytes(new File(packageDir, "res/voice.bin").toPath()));

    ExtraDataDownloadActivity.getCompleteDialog(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(Start.until(screen::isFinishing));
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals(7001, shadowOf(screen).getResultIntent().getIntExtra("extradata_download_appid", 0));
    assertTrue(new File(screen.getExternalFilesDir(null), "dalrivik/portal/figure.pb").exists());
    assertEquals(2, ContentServer.requests("/downloader/downloadLog").size());
  }
}
