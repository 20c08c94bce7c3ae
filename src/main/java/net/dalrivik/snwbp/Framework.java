/*
 * Bridges a snwActivity and the native game engine: the constructor registers itself as the static
 * instance that the static methods, many called from native code, read. setupGameView creates the
 * native game, the GL surface with GLRenderer and ViewControl, then starts or rebinds the portal
 * service session. restoreActivity later sets storage paths, marks the object initialized and
 * loads the game; resumeGame, destroyGame and handleNewIntent do nothing before that flag is set.
 * Native requests for progress dialogs, app dialogs and screen lock are posted to a Handler.
 * Activity launches are only recorded here and are started by launchPendingIntent from
 * GLRenderer's frame callback.
 */
package net.dalrivik.snwbp;

import androidx.fragment.app.FragmentTransaction;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.zaldetix.snwLibs.snwExternalStorageManager;
import net.zaldetix.snwLibs.snwSystem;
import net.dalrivik.gp.ps007c.R;
import net.dalrivik.snwComm.snwComm;

import ui.OrientationHelper;
import app.progress.ProgressDialogFragment;
import util.EnumValues;

public class Framework {

	/**
	 * Set by the constructor and cleared by destroyGame; static methods that reach the activity,
	 * views or pending intent dereference it, so they need a live Framework.
	 */
	public static Framework instance;
	/**
	 * Messages from JNIshowProgress not yet removed by JNIhideProgress, oldest first; it is only
	 * touched inside runnables posted to the handler.
	 */
	private static ArrayList<String> progressMessages = new ArrayList<String>();
	/**
	 * Static, so once set it stays set for later Framework instances too, and
	 * JNIsetPreserveEGLContextOnPause will not touch their surface views.
	 */
	static boolean eglContextPreserved = false;

	public ViewControl  viewControl;
	public snwGLSurfaceView  glSurfaceView;
	public OrientationHelper orientationHelper;
	public snwActivity activity;
	/**
	 * Created once by startSession; later setupGameView and handleNewIntent calls reuse it and
	 * only call startBinding.
	 */
	private PortalServiceClient session = null;
	/**
	 * Bound to the looper of the thread that constructs the Framework; the JNI helpers post their
	 * UI work here.
	 */
	private Handler handler = new Handler();
	private ActivityCallback callback = null;

	/**
	 * dialogId through dialogCancelable hold the last appSetDialog request; configureDialog case 1
	 * shows them and onDialogResult case 1 sends dialogId back to native code.
	 */
	private int dialogId = 0;
	private String dialogTitle;
	private String positiveButtonText;
	private String negativeButtonText;
	private boolean dialogCancelable;

	public boolean initialized;
	private String externalStoragePath;
	private String internalStoragePath;

	/**
	 * At most one launch is queued: startActivity and startActivityForResult overwrite these
	 * fields and launchPendingIntent consumes them.
	 */
	private Intent pendingIntent;
	private boolean finishAfterStart;
	private boolean startForResult;
	private int requestCode;
	
	/**
	 * Registers itself as the static instance before anything else reads it, gives snwSystem the
	 * application context rather than the activity, and makes the hardware volume keys control the
	 * music stream.
	 */
	public Framework(snwActivity activity) {
		new snwComm();
		
		initialized = false;
		externalStoragePath = null;
		internalStoragePath = null;
		pendingIntent = null;
		finishAfterStart = false;
		startForResult = false;
		requestCode = 0;

		Framework.instance = this;
		this.activity = activity;

		snwSystem.SetContext(activity.getApplicationContext());

		this.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ダイアログ消去
		this.activity.hideAppDialog();

		// コールバックなし
		callback = null;
	}
	
	/**
	 * Called by restoreActivity when the game is already initialized.
	 */
	public static native void SetonServiceConnected();

	// Starts the game unless external storage is required but not available.
	public static void restoreActivity() {
		// Needs a callback stored by startSession; when setupGameView created the session with
		// null, the first call does nothing.
		if (!instance.initialized) {
			ActivityCallback callback = instance.callback; 
			if (callback != null) {
				// The callback must be a snwActivity.SessionCallback, otherwise this cast throws
				// ClassCastException.
				snwActivity activity = ((snwActivity.SessionCallback)callback).activity;
				// Preference name built from the last package segment: a package a.b.game gives
				// data_external_game.
				String externalPrefsName = "data_external_" + 
						activity.getPackageName().substring(activity.getPackageName().lastIndexOf(".") + 1);
				// Dialog 4 is shown instead of starting only when a transaction id exists, that
				// preference equals 2 and external storage is off; initialized stays false, so a
				// later call can try again.
				if (snwPortalService.getGameTransactionId() != null && 
						snwPortalService.getAppSharedInt(externalPrefsName) == 2 &&
						!snwExternalStorageManager.isExternalStorageEnabled()) {
					activity.showAppDialog(4);
				} else {
					// Both paths are stored before initialized is set and loadGame runs, so they
					// are in place while the game loads.
					Framework.setExternalStoragePath(snwActivity.getStoragePath(activity, true));
					Framework.setInternalStoragePath(snwActivity.getStoragePath(activity, false));
					snwActivity.getFramework(activity).initialized = true;
					snwActivity.loadGame(activity);
					activity.onResume();
				}
			}
		} else {
			SetonServiceConnected();
		}
	}

	/**
	 * Only the first call stores the callback and creates the client; while a session exists,
	 * later callbacks are ignored.
	 */
	public final void startSession(ActivityCallback callback) {
		if (session == null) {
			this.callback = callback;
			session = new PortalServiceClient(this, activity);
		}
	}

	public final void setupGameView(boolean translucent) {
		String[] parameters = null;
		// The intent's extras go to native code only on a fresh launch; when relaunched from the
		// recents list, parameters stay null.
		if ((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			parameters = Framework.bundleToStringArray(activity.getIntent().getExtras());
		}
		// Native creation returns whether the surface should use OpenGL ES 2.
		boolean useGLES2 = Framework.JNIonCreate(activity.getPackageName(), parameters);

		glSurfaceView = new snwGLSurfaceView(activity);

		// The client version and the config chooser must both be set before setRenderer, which
		// GLSurfaceView enforces by throwing IllegalStateException.
		if (useGLES2) {
			glSurfaceView.setEGLContextClientVersion(2);
		}
		if (translucent) {
			// Arguments are red, green, blue, alpha, depth and stencil sizes: RGB565 with no
			// alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
			glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		}
		GLRenderer renderer = new GLRenderer(this);
		glSurfaceView.setRenderer(renderer);

		// OrientationHelper and ViewControl are built after glSurfaceView, because ViewControl reads
		// both from this object.
		orientationHelper = new OrientationHelper(this);

		viewControl = new ViewControl(this);

		activity.setContentView(viewControl);

		// On the first setup this creates the session with no callback; afterwards it rebinds the
		// existing one.
		if (session == null) {
			startSession(null);
		} else {
			session.startBinding();
		}
	}

	public final void resumeGame() {
		// Until restoreActivity sets initialized, neither the GL view nor native code is resumed.
		if (!initialized) {
			return;
		}
		if (session != null) {
			// The session token is applied before the GL thread and native code resume.
			session.applyToken();
		}
		glSurfaceView.onResume();
		Framework.JNIonResume();
	}

	public final void destroyGame() {
		if (!initialized) {
			return;
		}
		Framework.JNIonDestroy();
		if (session != null) {
			session.unbindService();
		}
		// Static methods that go through instance must not run after this point.
		instance = null;
	}
	
	public final void handleNewIntent(Intent intent) {
		if (!initialized) {
			return;
		}

		String[] parameters = null;
		boolean restart = false;
		// A restart needs a non-history launch whose extras hold init_flag true; otherwise the
		// extras, or null, go to JNIonNewIntent.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				parameters = Framework.bundleToStringArray(extras);
				restart = extras.getBoolean("init_flag");
			}
		}
		if (restart) {
			// Restart path: flag snwComm as cancelled and drop any app dialog before native code
			// restarts, then bind the session again as setupGameView does.
			snwComm.cancelled = true;
			Framework.appEraseDialog();
			Framework.JNIrequestRestart(activity.getPackageName(), parameters);
			if (session == null) {
				startSession(null);
			} else {
				session.startBinding();
			}
		} else {
			Framework.JNIonNewIntent(parameters);
		}
	}
	
	public final void onDialogResult(int which, boolean endFlag) {
		// which 1 answers the dialog set by appSetDialog, passing its stored id to native code; 2
		// answers the snwComm error dialog; other values are ignored.
		switch(which) {
		case 1:
			Framework.appSetDialogonClick(dialogId, endFlag);
			break;
		case 2:
			snwComm.onActivityResult();
			break;
		default:
		}
	}
	
	public static void finish() {
		instance.activity.finish();
	}

	/**
	 * The storage paths are null until restoreActivity fills them.
	 */
	public static String getInternalStoragePath() {
		return instance.internalStoragePath;
	}

	public static void setInternalStoragePath(String internalStoragePath) {
		instance.internalStoragePath = internalStoragePath;
	}
	
	public static void setExternalStoragePath(String externalStoragePath) {
		instance.externalStoragePath = externalStoragePath;
	}

	public static String getExternalStoragePath() {
		return instance.externalStoragePath;
	}
	
    public static boolean getBooleanExtra(String name, boolean defaultValue) {
        return instance.activity.getIntent().getBooleanExtra(name, defaultValue);
    }
    
	/**
	 * May be called off the UI thread. Queueing the message and the dialog work are posted to the
	 * handler, so the queue is only touched on the UI thread.
	 */
	public static void JNIshowProgress(String msg) {
		Log.d("Framework", "JNIshowProgress: msg = " + msg);
		
		final String message = msg;
		Runnable action = new Runnable(){
			public void run() {
				progressMessages.add(message);
				snwActivity activity = instance.activity;
				// An app dialog on screen is hidden and its kind saved in initialDialogKind so
				// JNIrestoreDialog can show it again later.
				if (snwActivity.dialogKind >= 0) {
					snwActivity.initialDialogKind = snwActivity.dialogKind;
					activity.hideAppDialog();
				}
				// A progress dialog already shown is dismissed and removed first, so the new one
				// takes its place under the same tag.
				Fragment dialogFragment = instance.activity.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG");
				if (dialogFragment != null && dialogFragment.isAdded() && dialogFragment instanceof ProgressDialogFragment) {
					((ProgressDialogFragment)dialogFragment).dismissDialog();
					FragmentTransaction transaction = instance.activity.getSupportFragmentManager().beginTransaction();
					transaction.remove(dialogFragment);
					transaction.commit();
				}
				
				// Show the dialog only while this message is still queued.
				boolean displayDialog = false;
				int posted = getProgressMessages().size();
				for (int i = 0; i < getProgressMessages().size(); i++) {
					// Compares references, so only this call's own string object matches; an equal
					// string queued by another call does not.
					if (message == getProgressMessages().get(i)) {
						displayDialog = true;
					}
				}
				if (displayDialog) {
					final ProgressDialogFragment newDialog = new ProgressDialogFragment();
					Bundle args = new Bundle();
					args.putInt("SNWCOMM_PROGRESS_DIALOG_STYLE", 0);
					args.putString("SNWCOMM_PROGRESS_DIALOG_TITLE","");
					args.putString("SNWCOMM_PROGRESS_DIALOG_MESSAGE", "");
					args.putBoolean("SNWCOMM_PROGRESS_DIALOG_CANCEL_BUTTON", false);
					args.putInt("SNWCOMM_PROGRESS_DIALOG_MAX", 100);
					args.putInt("SNWCOMM_PROGRESS_DIALOG_CURRENT", 0);
					newDialog.setArguments(args);
					// The real message replaces the empty placeholder stored under
					// SNWCOMM_PROGRESS_DIALOG_MESSAGE above.
					newDialog.getArguments().putString("SNWCOMM_PROGRESS_DIALOG_MESSAGE", message);
					Dialog dialog = newDialog.getDialog();
					if (dialog != null) {
						View textView;
						if (EnumValues.values(2)[newDialog.getArguments().getInt("SNWCOMM_PROGRESS_DIALOG_STYLE")] == 1) {
							textView = dialog.findViewById(R.id.text_view_circle);
						} else {
							textView = dialog.findViewById(R.id.text_view_bar);
						}
						
						if (textView instanceof TextView) {
							((TextView)textView).setText(message);
						}
					}

					// Shown under the tag that JNIhideProgress and the next JNIshowProgress look
					// up.
					newDialog.show(instance.activity.getSupportFragmentManager(), "PROGRESS_DIALOG");
				}
				
				if (getProgressMessages().size() > 0 && posted != getProgressMessages().size()) {
					final Fragment dialog = instance.activity.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG");
					if (dialog != null && dialog.isAdded() && dialog instanceof ProgressDialogFragment) {
						((ProgressDialogFragment)dialog).dismissDialog();
					}
				}
			}
		};
		instance.handler.post(action);
	}

	static ArrayList<String> getProgressMessages() {
		return progressMessages;
	}
	
	/**
	 * Removes the oldest message even if another one was shown. An empty queue only dismisses the
	 * dialog. May be called off the UI thread; the work is posted to the handler, after the
	 * shows posted before it.
	 */
	public static void JNIhideProgress() {
		Runnable action = new Runnable(){
			public void run() {
				if (getProgressMessages().size() > 0) {
					getProgressMessages().remove(0);
				}
				Fragment dialog = instance.activity.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG");
				if (dialog != null && dialog.isAdded() && dialog instanceof ProgressDialogFragment) {
					((ProgressDialogFragment)dialog).dismissDialog();
				}
			}
		};
		instance.handler.post(action);
	}

	public static void JNIrestoreDialog() {
		Runnable action = new Runnable(){
			public void run() {
				snwActivity activity = instance.activity;
				// Shows the saved kind once; -1 marks that no dialog is waiting to return.
				if (snwActivity.initialDialogKind >= 0) {
					activity.showAppDialog(snwActivity.initialDialogKind);
					snwActivity.initialDialogKind = -1;
				}
			}
		};
		instance.handler.post(action);
	}
	
	public static void JNIsetScreenLock(boolean flag) {
		// true keeps the screen on and false lets it time out again; the window flag is changed on
		// the handler's thread.
		final boolean lock = flag;
		Runnable action = new Runnable(){
			public void run() {
				Window window = instance.activity.getWindow();
				if (lock) {
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		};
		instance.handler.post(action);
	}

    /**
     * The browser is not opened here: the intent is queued for the next frame, and quitApp
     * finishes the activity after it launches.
     */
    public static void StartBrowser(String url, boolean quitApp) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent, quitApp);
    }

    public static void setScaleable(boolean scaleable) {
        instance.viewControl.setScalable(scaleable);
    }

	/**
	 * Each vibration method does nothing when there is no activity.
	 */
	public static void Vibration(long ms) {
		if (instance.activity != null) {
			Vibrator vibrator = (Vibrator)instance.activity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(ms);
		}
	}

	public static void Vibration(long[] pattern, int repeat) {
		if (instance.activity != null) {
			Vibrator vibrator = (Vibrator)instance.activity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(pattern, repeat);
		}
	}

	public static void VibrationCancel() {
		if (instance.activity != null) {
			Vibrator vibrator = (Vibrator)instance.activity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.cancel();
		}
	}

	public static void appEraseDialog() {
		instance.activity.hideAppDialog();
	}

	/**
	 * Case 1 reads the fields stored by appSetDialog, which turns null button texts into empty
	 * strings so isEmpty cannot fail on them.
	 */
	public final void configureDialog(int kind, final SnwDialogFragment dialogFragment) {
		switch (kind) {
		case 1:
			dialogFragment.setMessage(this.dialogTitle);
			if (positiveButtonText.isEmpty()) {
				dialogFragment.setPositiveText("");
			} else {
				dialogFragment.setPositiveText(positiveButtonText);
			}
			if (negativeButtonText.isEmpty()) {
				dialogFragment.setNegativeText("");
			} else {
				dialogFragment.setNegativeText(negativeButtonText);
			}
			dialogFragment.setCancelable(dialogCancelable);
			break;
		case 2:
			// The error dialog is filled only when snwComm.errorCode is 3; for other codes the
			// fragment is left as it is.
			if (snwComm.errorCode != 3) {
				return;
			}
			dialogFragment.setMessage(snwComm.errorMessage);
			dialogFragment.setCancelable(false);
			dialogFragment.setPositiveText("OK");
			dialogFragment.setNegativeText("");
			break;
		default:
		}
	}

	public static void appSetDialog(int id, String title, String positiveText, String negativeText, boolean cancelable) {
		// The fields are written on the caller's thread and read later, when dialog kind 1 is
		// configured after the posted showAppDialog(1).
		final Framework self = instance;
		self.dialogId = id;
		self.dialogTitle = title;
		if (positiveText == null) {
			positiveText = "";
		}
		self.positiveButtonText = positiveText;
		if (negativeText == null) {
			negativeText = "";
		}
		self.negativeButtonText = negativeText;
		self.dialogCancelable = cancelable;

		Runnable action = new Runnable() {
			@Override
			public void run() {
				instance.activity.showAppDialog(1);
			}
		};
		instance.handler.post(action);
	}
	
    /**
     * Runs from GLRenderer.onDrawFrame on the render thread whenever hasPendingIntent is true.
     */
    public static void launchPendingIntent() {
        final Framework self = instance;
        if (self.startForResult) {
            self.startForResult = false;
            self.activity.startActivityForResult(self.pendingIntent, self.requestCode);
        } else {
            self.activity.startActivity(self.pendingIntent);
        }
        // Clearing the intent stops the next frame from launching it again.
        self.pendingIntent = null;
        if (self.finishAfterStart) {
            Framework.finish();
        }
    }

    public static boolean hasPendingIntent() {
        return instance.pendingIntent != null;
    }

    /**
     * Only records the launch; another call before the next frame replaces it.
     */
    public static void startActivity(Intent intent, boolean finish) {
        final Framework self = instance;
        self.startForResult = false;
        self.pendingIntent = intent;
        self.finishAfterStart = finish;
    }
    
    /**
     * Like startActivity, but the launch uses startActivityForResult with requestCode, and
     * finishAfterStart is not changed.
     */
    public static void startActivityForResult(Intent intent, int requestCode) {
        final Framework self = instance;
        self.startForResult = true;
        self.pendingIntent = intent;
        self.requestCode = requestCode;
    }

    /**
     * Returns null when no package with that name is installed.
     */
    public static ApplicationInfo getApplicationInfo(String packageName, int flags) {
        try {
            PackageManager pm = instance.activity.getPackageManager();
            return pm.getApplicationInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            // No need to handle.
        }
        return null;
    }
    
    /**
     * Builds key=value strings in keySet order, e.g. extras with level 3 give level=3 and a null
     * value gives key=null; a null bundle gives null and an empty one an empty array.
     */
    public static String[] bundleToStringArray(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String[] data = new String[bundle.size()];
        int i = 0;
        for (String key : bundle.keySet()) {
            data[i++] = key + "=" + bundle.get(key);
        }
        return data;
    }

	public static native void JNIonCallMenu(boolean isMenuButton);
	public static native boolean JNIonCreate(String packageName, String[] iparam);
	public static native void JNIonDestroy();
	public static native void JNIonPause();
	public static native void JNIonResume();
	public static native boolean JNIshouldChangeOrientation(int newOrientation);
	public static native void JNIonTouchEvent(int action, int rawX, int rawY);
	public static native void JNIonNewIntent(String[] b);
	public static native void JNIonActivityResult(int requestCode, int resultCode, String[] b);
	public static native void JNIrequestRestart(String packageName, String[] b);
	
	public static native void EndDialog();
    public static native void appSetDialogonClick(int dialogId, boolean endFlag);

    /**
     * Sets preserve-on-pause only the first time; the result is always true.
     */
    @TargetApi(11)
    public static boolean JNIsetPreserveEGLContextOnPause() {
    	if (!eglContextPreserved) {
    		instance.glSurfaceView.setPreserveEGLContextOnPause(true);
    		eglContextPreserved = true;
    	}
    	return true;
    }

	/**
	 * Marker type with no methods, passed to startSession.
	 */
	public static interface ActivityCallback {
	}
}
