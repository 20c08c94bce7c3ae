package net.dalrivik.gp.ps007c;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the program under Robolectric, its host here, and shows what is on the screen.
 *
 * <pre>
 * Launcher [--no-permissions] [--portal] [--server] [activity class] [name=value | name:int=1 | name:long=1 | name:bool=true ...]
 * </pre>
 *
 * Without an activity class it starts MainActivity, the launcher activity of the manifest.
 * --portal installs the portal app's stand-in, signed as the game is; --server starts the content
 * server's stand-in with the content folder that the build makes (target/content).
 */
public final class Launcher {

  public static void main(String[] args) {
    System.setProperty("launcher.args", String.join("\u0001", args));
    Result result = JUnitCore.runClasses(Run.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** The host's side of one start, inside the Robolectric sandbox. */
  @RunWith(AppTestRunner.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public static class Run {
    @Test
    public void start() throws Exception {
      String joined = System.getProperty("launcher.args", "");
      boolean grant = true;
      String activityName = MainActivity.class.getName();
      Intent intent = new Intent();
      for (String arg : joined.isEmpty() ? new String[0] : joined.split("\u0001")) {
        if (arg.equals("--no-permissions")) {
          grant = false;
        } else if (arg.equals("--server")) {
          ContentServer.start(new File("target/content"));
        } else if (arg.equals("--portal")) {
          Start.installPortal(Start.portal(), Start.MAKER_KEY);
        } else if (arg.contains("=")) {
          putExtra(intent, arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        } else {
          activityName = arg;
        }
      }
      @SuppressWarnings("unchecked")
      Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(activityName);
      intent.setClass(RuntimeEnvironment.getApplication(), type);
      Activity activity = Start.launch(type, intent, grant);
      Start.settle(60);
      System.out.println("activity: " + activity.getClass().getName()
          + (activity.isFinishing() ? " (finishing)" : ""));
      print(activity.getWindow().getDecorView(), "  ");
      ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
      if (asked != null) {
        System.out.println("permission request: " + String.join(", ", asked.requestedPermissions));
      }
      for (Dialog dialog : ShadowDialog.getShownDialogs()) {
        if (!dialog.isShowing()) {
          continue;
        }
        System.out.println("dialog: " + dialog.getClass().getSimpleName());
        if (dialog instanceof AlertDialog) {
          AlertDialog alert = (AlertDialog) dialog;
          System.out.println("  title: " + Shadows.shadowOf(alert).getTitle());
          System.out.println("  message: " + Shadows.shadowOf(alert).getMessage());
        }
        print(dialog.getWindow().getDecorView(), "  ");
      }
      save(activity.getWindow().getDecorView(), "target/start.png");
      System.out.println("native calls:\n" + NativeCalls.take().trim());
    }

    private static void putExtra(Intent intent, String key, String value) {
      if (key.endsWith(":int")) {
        intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
      } else if (key.endsWith(":long")) {
        intent.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
      } else if (key.endsWith(":bool")) {
        intent.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
      } else {
        intent.putExtra(key, value);
      }
    }

    /** The visible views that show text, and the views of the game, one a line. */
    private static void print(View view, String indent) {
      if (view.getVisibility() != View.VISIBLE) {
        return;
      }
      if (view instanceof Button) {
        System.out.println(indent + "button: " + ((Button) view).getText());
      } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
        System.out.println(indent + "text: " + ((TextView) view).getText());
      } else if (view.getClass().getName().startsWith("net.dalrivik.")) {
        System.out.println(indent + "view: " + view.getClass().getName());
      }
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
          print(group.getChildAt(i), indent);
        }
      }
    }

    private static void save(View view, String path) throws Exception {
      int width = Math.max(view.getWidth(), 1);
      int height = Math.max(view.getHeight(), 1);
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      view.draw(new Canvas(bitmap));
      try (OutputStream out = new FileOutputStream(path)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("screen: " + path + " (" + width + "x" + height + ")");
    }
  }
}
