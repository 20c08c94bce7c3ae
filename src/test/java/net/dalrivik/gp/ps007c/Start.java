package net.dalrivik.gp.ps007c;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;

import net.dalrivik.gp.portal.service.IPortalService;
import net.dalrivik.gp.portal.service.PortalService;
import net.dalrivik.snwComm.PortalServiceConnector;
import net.dalrivik.snwComm.snwComm;
import net.dalrivik.snwbp.Framework;
import net.dalrivik.snwbp.PortalServiceClient;
import app.core.ConnectivityHelper;
import app.download.ExtraDataDbHelper;
import app.download.UserAgentProvider;
import net.dalrivik.portal.activity.ExtraDataDownloadActivity;
import net.dalrivik.portal.activity.ExtraDataUninstallActivity;
import net.dalrivik.portal.service.DownloadService;
import net.dalrivik.snwbp.snwActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a start, as a device does it: a fresh process (the game's static state
 * cleared, as snwActivity.onDestroy kills the process), the storage permissions granted or not,
 * the portal app missing unless installed, the activity started through the manifest's
 * application, the main looper run until the work that other threads post has come in.
 */
public final class Start {
  public static final String PORTAL = "net.dalrivik.gp.portal";
  /** The maker's signing key, which the game and the portal share on a device. */
  public static final Signature MAKER_KEY = new Signature("3082012a30d1a00302010202045f1e2d3c");
  public static final String[] STORAGE = {
    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
    Manifest.permission.READ_MEDIA_AUDIO
  };

  public static <T extends Activity> T launch(Class<T> type, Intent intent, boolean grant) {
    return controller(type, intent, grant).get();
  }

  public static <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent, boolean grant) {
    freshProcess();
    Application app = RuntimeEnvironment.getApplication();
    if (grant) {
      shadowOf(app).grantPermissions(STORAGE);
    } else {
      shadowOf(app).denyPermissions(STORAGE);
    }
    try {
      app.getPackageManager().getPackageInfo(PORTAL, 0);
    } catch (PackageManager.NameNotFoundException missing) {
      shadowOf(app).declareActionUnbindable(IPortalService.class.getName());
    }
    Host.freeSpace(1L << 30);
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
        Robolectric.setupService(DownloadService.class).onBind(new Intent()));
    if (intent == null) {
      intent = new Intent(app, type);
    }
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    settle();
    return controller;
  }

  /** The game's static state as a new process has it. */
  private static void freshProcess() {
    snwActivity.dialogKind = -1;
    snwActivity.initialDialogKind = -1;
    snwComm.cancelled = false;
    snwComm.setErrorMessage(0, null, null);
    ReflectionHelpers.setStaticField(PortalServiceClient.class, "portalService", null);
    ReflectionHelpers.setStaticField(PortalServiceConnector.class, "service", null);
    ReflectionHelpers.setStaticField(Framework.class, "eglContextPreserved", false);
    ReflectionHelpers.<java.util.List<?>>getStaticField(Framework.class, "progressMessages").clear();
    clear(ExtraDataDownloadActivity.class, "downloadService", "serviceReady", "lightSelected",
        "externalStorageSelected", "resultPending", "downloadLogResult", "currentDlStartTime");
    clear(ExtraDataUninstallActivity.class, "selectedEntry", "busy", "dialogVisible");
    ReflectionHelpers.setStaticField(ExtraDataUninstallActivity.class, "firstPermissionRequest", true);
    ReflectionHelpers.setStaticField(ExtraDataDownloadActivity.class, "firstPermissionRequest", true);
    clear(ExtraDataDbHelper.class, "instance");
    clear(ConnectivityHelper.class, "instance");
    clear(UserAgentProvider.class, "instance");
  }

  /** Static fields back at their initial default: null, false or 0. */
  private static void clear(Class<?> type, String... fields) {
    for (String field : fields) {
      Class<?> kind = ReflectionHelpers.getStaticField(type, field) == null ? Object.class
          : ReflectionHelpers.<Object>getStaticField(type, field).getClass();
      Object initial = kind == Boolean.class ? Boolean.FALSE : kind == Long.class ? Long.valueOf(0) : null;
      ReflectionHelpers.setStaticField(type, field, initial);
    }
  }

  public static MainActivity main(boolean grant) {
    return launch(MainActivity.class, null, grant);
  }

  /** The portal stand-in's binder, as its service hands it out. */
  public static PortalService.Binder portal() {
    return (PortalService.Binder) Robolectric.setupService(PortalService.class).onBind(new Intent());
  }

  /**
   * Installs the portal app signed with the given key (the game is signed with the maker's) and
   * serves the binder for the portal's bind intent.
   */
  public static void installPortal(IBinder binder, Signature key) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
        new Signature[] {MAKER_KEY};
    PackageInfo portal = new PackageInfo();
    portal.packageName = PORTAL;
    portal.applicationInfo = new ApplicationInfo();
    portal.applicationInfo.packageName = PORTAL;
    portal.signatures = new Signature[] {key};
    shadowOf(app.getPackageManager()).installPackage(portal);
    Intent bind = new Intent(IPortalService.class.getName()).setPackage(PORTAL);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        bind, new ComponentName(PORTAL, PortalService.class.getName()), binder);
  }

  /** Runs the main looper until what other threads post to it (binds, answers) has come in. */
  public static void settle() {
    settle(5);
  }

  /** Runs the main looper for the given number of short rounds of other threads' work. */
  public static void settle(int rounds) {
    for (int i = 0; i < rounds; i++) {
      try {
        Thread.sleep(30);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
  }

  /** Runs the main looper until the condition holds, for up to ten seconds. */
  public static boolean until(java.util.function.BooleanSupplier condition) {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      settle(1);
    }
    return condition.getAsBoolean();
  }

  /** Hands a finished activity's result to the activity that started it, as the system does. */
  public static void deliverResult(Activity from, Activity to) {
    Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
    shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
  }
}
