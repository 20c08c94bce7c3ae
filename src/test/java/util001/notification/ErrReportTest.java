/*
 * Tests for ErrReport, the start chain and error reporting. The report's settings and its error
 * record are passed through environment variables that share the KEY prefix. trapProcessEnd swaps
 * System.exit for a ProcessEnd exception that is also kept in ended, so a test can wait on it from
 * another thread. releaseProcessEnd undoes the trap and the error data after each test.
 * reportAtInit stops the watcher, clears the initialized flag and calls init with the data already
 * in place, then gives back the intent behind the posted notification.
 */
package util001.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.system.Os;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import net.dalrivik.gp.ps007c.AppTestRunner;
import net.dalrivik.gp.ps007c.Start;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start chain and the error report. The report ends the process with System.exit, which would
 * end the test run: a security manager turns that end into an exception the test can see. The
 * watcher started with the process reports once and then ends, so the tests run in name order.
 */
@RunWith(AppTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ErrReportTest {
  /**
   * The prefix shared by every environment variable that the report reads or sets.
   */
  private static final String KEY = "util001.notification.ErrReport.";

  /** What System.exit was asked, caught before the JVM ends. */
  static final class ProcessEnd extends SecurityException {
    /**
     * The status that System.exit was called with.
     */
    final int status;

    ProcessEnd(int status) {
      this.status = status;
    }
  }

  /**
   * Volatile because checkExit may run on the watcher thread while the test thread polls this
   * field.
   */
  private static volatile ProcessEnd ended;

  private static void trapProcessEnd() {
    ended = null;
    // Every other permission check is left empty, so only process exit is blocked.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission permission) {
      }

      @Override
      public void checkPermission(Permission permission, Object context) {
      }

      @Override
      public void checkExit(int status) {
        // The exit is recorded before the throw, so the status is still visible if the thread's
        // exception is swallowed.
        ended = new ProcessEnd(status);
        throw ended;
      }
    });
  }

  @After
  public void releaseProcessEnd() throws Exception {
    // Removing the manager lets the JVM exit normally again. Unsetting the error data means the
    // next test does not start with an old record present.
    System.setSecurityManager(null);
    Os.unsetenv(KEY + "ERRORDATA");
  }

  /** The runtime's error record: "hex id:length:value" entries, each with one separator. */
  private static void writeErrorData(int flags) throws Exception {
    StringBuilder errors = new StringBuilder();
    for (int i = 0; i < 7; i++) {
      // Seven lines, each starting with i as eight hex digits. For example, i = 0 gives
      // "00000000-0000abcd-00000000", the line that test b looks for in the log.
      errors.append(String.format("%08x-0000abcd-00000000\n", i));
    }
    String[][] entries = {{"1", "1200"}, {"2", "1765000000"}, {"3", "7"}, {"4", errors.toString()},
        {"10", "net.dalrivik.gp.ps007c"}, {"100", Integer.toHexString(flags)}};
    StringBuilder record = new StringBuilder();
    for (String[] entry : entries) {
      // Each entry is written as id, length, value and ";". For example, {"3", "7"} becomes
      // "3:1:7;". The length counts the value's chars, including the newlines in the errors entry.
      record.append(entry[0]).append(':').append(entry[1].length()).append(':').append(entry[1]).append(';');
    }
    Os.setenv(KEY + "NOTIFICATION.TITLE", "エラー", true);
    Os.setenv(KEY + "NOTIFICATION.TEXT", "不正な操作を検出しました", true);
    Os.setenv(KEY + "MAIL.ADDRESS", "support@example.com", true);
    Os.setenv(KEY + "WEB.ADDRESS", "https://example.com/error", true);
    Os.setenv(KEY + "APP.PACKAGENAME", "net.dalrivik.gp.portal", true);
    Os.setenv(KEY + "APP.ACTIVITY", ".activity.ErrorActivity", true);
    Os.setenv(KEY + "FILE.LOG_FILENAME", "ps007c_error.log", true);
    // The error data is set last, so all the settings are in place by the time the data appears to
    // the watcher.
    Os.setenv(KEY + "ERRORDATA", record.toString(), true);
  }

  private static Notification posted(Application app) {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Gives the first notification posted, or null when none has been posted.
    return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
  }

  /** The report made again by init, as at a start with the error data already there. */
  private static Intent reportAtInit(int flags) throws Exception {
    Start.main(true);
    Application app = RuntimeEnvironment.getApplication();
    // Stops the watcher so that only init reacts to the error data written below.
    ErrReport.cancelCallback();
    // Resetting initialized lets init run again after Start.main has already run it.
    ReflectionHelpers.setStaticField(ErrReport.class, "initialized", false);
    writeErrorData(flags);
    trapProcessEnd();
    // init has to end the process here; the ProcessEnd thrown by the trap is the proof.
    assertThrows(ProcessEnd.class, () -> ErrReport.init(app));
    return shadowOf(posted(app).contentIntent).getSavedIntent();
  }

  @Test
  public void a_theStartChainRunsAndStartsTheWatcher() throws Exception {
    Start.main(true);
    // The start chain stores this process's pid as a decimal string.
    assertEquals(String.valueOf(Process.myPid()), Os.getenv(KEY + "START"));
    assertTrue((Boolean) ReflectionHelpers.getStaticField(ErrReport.class, "started"));
    assertEquals(0, ErrUtil.optMode);
    // /proc/self/maps lists the files mapped into this process, so this checks that the native
    // library was loaded.
    assertTrue(new String(Files.readAllBytes(Paths.get("/proc/self/maps"))).contains("libutil002.so"));
  }

  @Test
  public void b_errorDataAppearingIsReportedAndEndsTheProcess() throws Exception {
    Start.main(true);
    Application app = RuntimeEnvironment.getApplication();
    ErrReport.setApplicationContext(app);
    trapProcessEnd();
    // The flags combine to 0x10101, which is written into entry 100 as "10101".
    writeErrorData(0x1 | 0x100 | 0x10000);
    assertTrue(Start.until(() -> ended != null));
    Notification notification = posted(app);
    assertEquals("エラー", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("不正な操作を検出しました", notification.extras.getString(Notification.EXTRA_TEXT));
    File log = new File(Environment.getExternalStorageDirectory(), "ps007c_error.log");
    assertTrue(new String(Files.readAllBytes(log.toPath())).contains("00000000-0000abcd-00000000"));
    assertTrue(ShadowLog.getLogsForTag(app.getPackageName()).stream().anyMatch(line -> line.msg.contains("0000abcd")));
    // The watcher ends the process with status 1 once it has notified, logged and written the
    // file.
    assertEquals(1, ended.status);
  }

  @Test
  public void c_errorDataThereAtTheStartIsReportedByInit() throws Exception {
    // With flag 0x1, the notification opens a SENDTO intent addressed to the mail setting.
    Intent mail = reportAtInit(0x1);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
  }

  @Test
  public void d_webAndAppSetupsOpenTheirPages() throws Exception {
    // Each call to reportAtInit sets up the data and the trap again, so two reports can run in one
    // test.
    Intent web = reportAtInit(0x2);
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    assertTrue(web.getDataString().startsWith("https://example.com/error"));
    Intent app = reportAtInit(0x4);
    // The class name is the package setting joined to the activity setting, which begins with a
    // dot.
    assertEquals("net.dalrivik.gp.portal.activity.ErrorActivity", app.getComponent().getClassName());
  }
}
