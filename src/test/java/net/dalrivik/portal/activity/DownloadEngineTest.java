/*
 * Tests the download engine through the DownloadService that the download screen binds, against
 * the content server. Each test opens the screen first, then calls the service in the order the
 * screen does: fetch the download info and resource url, start the download, download and extract
 * each part, join the parts, mark completed and report the version. Files land under the screen's
 * external files directory in dalrivik/ps007c. ContentServer.requests lists the requests a path
 * received, so tests compare files with what was served and count fetches, while failNext,
 * corruptNext and delayNext change how the next responses go.
 */
package net.dalrivik.portal.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import app.download.CommonDataManager;
import app.download.DownloadException;
import app.download.DownloadItem;
import app.download.ExtraDataManager;
import app.download.ResourceStore;
import app.download.ServerConfig;
import app.download.SetCookieParser;
import app.utils.AesCipherHelper;
import app.utils.DialogUtils;
import contentserver.ContentServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import net.dalrivik.gp.ps007c.AppTestRunner;
import net.dalrivik.gp.ps007c.Content;
import net.dalrivik.gp.ps007c.Start;
import net.dalrivik.portal.service.DownloadService;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import u.HttpGetResponse;
import v1.HttpGetRequest;

/** The download engine behind DownloadService, driven as the download screen drives it. */
@RunWith(AppTestRunner.class)
public class DownloadEngineTest {
  private Content content;
  private ExtraDataDownloadActivity screen;
  private DownloadService service;

  @Before
  public void openScreen() throws Exception {
    // Keeps the served tree so that expected bytes are read from the same files the server sends.
    content = Content.serve();
    screen = Screens.download(Screens.downloadIntent()).get();
    // The service is the one the screen bound, read from its static field, so test and screen
    // share its state.
    service = ExtraDataDownloadActivity.getDownloadService();
  }

  /** Index, parts, unzip, join and version report, for the normal or the light package. */
  private ArrayList<DownloadItem> download(int isSmall) throws Exception {
    // The info's normal_version is the version the download is started with.
    JSONObject info = service.fetchDownloadInfo(-3, 0, service.getColumnCount(), Content.APP, "Z", false);
    // isSmall 1 picks the light package's url and 0 the normal one; the same value becomes the
    // boolean passed to startDownload.
    String url = service.fetchResourceInfo(isSmall, Content.APP).getString("url");
    service.startDownload(Content.APP, url, info.getInt("normal_version"), isSmall == 1, false, null);
    ArrayList<DownloadItem> items = service.getParts(Content.APP);
    // Each part is downloaded and then extracted before the next, while joining is left to the
    // caller so that a test can alter slices first.
    for (DownloadItem item : items) {
      service.downloadPart(Content.APP, item);
      service.extractPart(Content.APP, item);
    }
    return items;
  }

  private File packageDir() {
    return new File(screen.getExternalFilesDir(null), "dalrivik/ps007c");
  }

  private byte[] served(String path) throws IOException {
    return Files.readAllBytes(new File(content.root, path).toPath());
  }

  @Test
  public void downloadsAnAppsExtraData() throws Exception {
    // The normal package comes as three parts.
    assertEquals(3, download(0).size());
    service.joinParts(Content.APP);
    service.markCompleted(Content.APP);
    service.reportVersion(Content.APP, "net.dalrivik.gp.ps007c");

    assertArrayEquals(served("apps/7001/1/normal/voice.bin"), Files.readAllBytes(new File(packageDir(), "res/voice.bin").toPath()));
    // The index file is stored encrypted and is decrypted with the package directory; its line
    // begins with 7001, the package name, 1 and res, separated by tabs.
    String index = AesCipherHelper.decrypt("extra_chiper_key",
        Files.readAllBytes(new File(packageDir(), "index_gp.txt").toPath()), packageDir());
    assertTrue(index, index.startsWith("7001\tnet.dalrivik.gp.ps007c\t1\tres\t"));
    assertTrue(service.isResourceReady(Content.APP));
    // reportVersion sends the app id to downloadFinish.
    assertEquals("7001", ContentServer.requests("/gameapp/downloadFinish").get(0).get("app_id"));
  }

  @Test
  public void lightPackageComesFromTheLightUrl() throws Exception {
    // The light package is a single part, fetched once from the light path.
    assertEquals(1, download(1).size());
    service.joinParts(Content.APP);
    assertArrayEquals(served("apps/7001/1/light/voice.bin"), Files.readAllBytes(new File(packageDir(), "res/voice.bin").toPath()));
    assertEquals(1, ContentServer.requests("/light/content/7001/voice_bin_0.zip").size());
  }

  @Test
  public void aPartWhoseZipFailsItsCrcIsRefused() throws Exception {
    // Corrupts only the next response for this zip: the first download of the part throws
    // DownloadException, and the second, with good data, passes.
    ContentServer.corruptNext("image_bin_0.zip", 1);
    JSONObject info = service.fetchDownloadInfo(-3, 0, 0, Content.APP, "Z", false);
    String url = service.fetchResourceInfo(0, Content.APP).getString("url");
    service.startDownload(Content.APP, url, info.getInt("normal_version"), false, false, null);
    // The image zip is the first part in the list.
    DownloadItem image = (DownloadItem) service.getParts(Content.APP).get(0);
    assertThrows(DownloadException.class, () -> service.downloadPart(Content.APP, image));
    service.downloadPart(Content.APP, image);
  }

  @Test
  public void aJoinedResourceThatFailsItsCrcIsDroppedForANewDownload() throws Exception {
    download(0);
    File slice = new File(packageDir(), "res/voice_bin_1");
    // Overwriting one slice makes the join fail its check. The join then throws, removes the
    // joined file and both voice slices, and leaves only the voice part not completed, so a new
    // download fetches just that part.
    Files.write(slice.toPath(), new byte[] {1, 2, 3});
    assertThrows(DownloadException.class, () -> service.joinParts(Content.APP));
    for (Object part : service.getParts(Content.APP)) {
      DownloadItem item = (DownloadItem) part;
      // Every part except voice.bin stays completed.
      assertEquals(item.fileName, !item.name.equals("voice.bin"), item.isCompleted());
    }
    assertFalse(new File(packageDir(), "res/voice.bin").exists());
    assertFalse(slice.exists());
    assertFalse(new File(packageDir(), "res/voice_bin_0").exists());
  }

  @Test
  public void aRestartFindsTheFinishedPartsFromTheIndex() throws Exception {
    download(0);
    service.joinParts(Content.APP);
    // Empties the Resource table and then the entry, so only the index file on disk is left to
    // restore the parts from.
    SQLiteDatabase db = SQLiteDatabase.openDatabase(screen.getDatabasePath("resource.db").getPath(), null, 0);
    db.delete("Resource", null, null);
    db.close();
    new ExtraDataManager(screen).deleteEntry(Content.APP);

    // Rebuilds the part records from the index, and every part is found completed.
    service.refreshFromIndex(Content.APP, false, null);
    for (Object part : service.getParts(Content.APP)) {
      DownloadItem item = (DownloadItem) part;
      assertTrue(item.fileName, item.isCompleted());
    }
    assertTrue(service.isResourceReady(Content.APP));
  }

  @Test
  public void aPartWithNoJoinCrcReadsBackAsNone() throws Exception {
    ResourceStore store = new ResourceStore(screen);
    // The last argument, -1, is stored as the join crc and reads back unchanged.
    store.insert(new DownloadItem(Content.APP, "a_0.zip", "a", 10, 0, 1, 1, 10, -1));
    assertEquals(-1, ((DownloadItem) store.queryByAppId(Content.APP).get(0)).joinCrc);
  }

  @Test
  public void aRefreshWithNoEntryAndNoServerLeavesNoEntry() throws Exception {
    // With five failures of the resource url request, the refresh leaves no entry instead of
    // creating one.
    ContentServer.failNext("/downloader/getResourceUrl", 5);
    service.refreshFromIndex(Content.APP, false, null);
    assertEquals(null, new ExtraDataManager(screen).getEntry(Content.APP));
  }

  @Test
  public void aDroppedIndexRequestFailsTheDownload() throws Exception {
    // When the index request fails, startDownload throws IOException.
    ContentServer.failNext("/content/7001/index.txt", 5);
    String url = service.fetchResourceInfo(0, Content.APP).getString("url");
    assertThrows(IOException.class, () -> service.startDownload(Content.APP, url, 1, false, false, null));
  }

  @Test
  public void commonDataIsFetchedOnceThenCurrent() throws Exception {
    // The first call downloads common.dat, and the second finds it current without a request, so
    // the server counts exactly one.
    assertTrue(ExtraDataDownloadActivity.prepareCommonData(screen));
    assertArrayEquals(served("common/1/common.dat"),
        Files.readAllBytes(new File(CommonDataManager.getBaseDir(), "common.dat").toPath()));
    assertTrue(service.hasCommonData());
    assertTrue(ExtraDataDownloadActivity.prepareCommonData(screen));
    assertEquals(1, ContentServer.requests("/common/1/common.dat").size());
  }

  @Test
  public void figureDataReplacesAStaleCopyAndRetriesACorruptOne() throws Exception {
    File figure = new File(screen.getExternalFilesDir(null), "dalrivik/portal/figure.pb");
    figure.getParentFile().mkdirs();
    // A one-byte stale copy is in place and the first answer is corrupted, so the download retries
    // once and the file ends as the served figure.pb after two requests.
    Files.write(figure.toPath(), new byte[] {9});
    ContentServer.corruptNext("/downloader/myFigure", 1);
    service.downloadFigureData();
    assertArrayEquals(served("figure.pb"), Files.readAllBytes(figure.toPath()));
    assertEquals(2, ContentServer.requests("/downloader/myFigure").size());
  }

  @Test
  public void cookiesKeepTheirNameAndTheirExpiryInGmt() throws Exception {
    // The parser keeps the cookie's name when Max-Age and expires are both present.
    assertEquals("sid", SetCookieParser.parse("sid=1; Max-Age=60; expires=Thu, 01 Jan 2026 00:00:00 GMT").getCookieName());
    BasicClientCookie cookie = new BasicClientCookie("sid", "1");
    cookie.setExpiryDate(new Date(0));
    TimeZone zone = TimeZone.getDefault();
    // The default zone is moved off GMT to show that formatCookie still writes the expiry in GMT:
    // Date 0 is the epoch, 01-Jan-1970 00:00:00 GMT. The finally block restores the zone for other
    // tests.
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    try {
      assertEquals("sid=1; expires=Thu, 01-Jan-1970 00:00:00 GMT", DialogUtils.formatCookie(cookie));
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void logsReportsAndPagesReachTheServer() throws Exception {
    // The finish task with 1 sends a downloadLog request with output_type 1 and the member id.
    ExtraDataDownloadActivity.runFinishTask(1);
    assertEquals("1", ContentServer.requests("/downloader/downloadLog").get(0).get("output_type"));
    assertEquals("m0001", ContentServer.requests("/downloader/downloadLog").get(0).get("member_id"));

    DialogUtils.sendDebugReport("file", "voice.bin");
    // The debug report arrives some time after the call, so the test runs the looper until the
    // request is there.
    assertTrue(Start.until(() -> !ContentServer.requests("/pDbg").isEmpty()));
    assertEquals("voice.bin", ContentServer.requests("/pDbg").get(0).get("file"));

    HashMap<String, String> query = new HashMap<>();
    query.put("id", Content.APP);
    // A plain GET on the server's base url answers 200 with a small JSON body.
    HttpGetResponse page = new HttpGetRequest(ServerConfig.baseUrl + "/downloader/getContentUnion", query).send();
    assertEquals(200, page.getStatusCode());
    assertEquals("{\"external\":1}", page.getBody());
  }
}
