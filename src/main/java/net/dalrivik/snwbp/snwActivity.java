/*
 * Abstract base activity that gets storage permission, creates the Framework and passes key,
 * lifecycle and result events to it. It shows at most one app dialog at a time, under the tag
 * APP_DIALOG. startApp runs onCreate, then either requests permission, shows dialog 7, or goes to
 * initFramework. initFramework creates the Framework, then either starts a portal session or marks
 * it initialized and loads the native library and game view. The static dialogKind records the
 * dialog on screen and drives onPositive, onNegative and onCancel; onDismiss resets it to -1.
 * onDestroy tears the game down and ends the process.
 */
package net.dalrivik.snwbp;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;

import net.dalrivik.gp.ps007c.R;

import net.zaldetix.snwLibs.snwExternalStorageManager;
import net.zaldetix.snwLibs.snwFile;

public abstract class snwActivity extends AppCompatActivity implements SnwDialogFragment.DialogListener {
	/**
	 * All five are requested together under code 4096; the result handler checks only the ones for
	 * the running API level.
	 */
	private static String[] storagePermissions = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.READ_MEDIA_IMAGES,
			Manifest.permission.READ_MEDIA_VIDEO,
			Manifest.permission.READ_MEDIA_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	private Framework m_framework = null;
	/**
	 * Stays -1 until startApp sets it, and initFramework does nothing while it is -1, so startApp
	 * must run first.
	 */
	private int m_splashResId = -1;
	private String m_libraryName = "";
	private boolean m_ScaleFlag = false;
	/**
	 * Kind of the app dialog now shown, -1 when none; static, so it outlives this instance.
	 */
	public static int dialogKind = -1;
	public static int initialDialogKind = -1;
	
	@Override
	public final void onCancel(final String tag) {
		if(tag.equals("APP_DIALOG")) {
			// Cancel on kind 1 ends the dialog through the framework, kind 2 does nothing, and
			// kinds 3 to 8 close the dialog and finish the activity.
			switch(snwActivity.dialogKind) {
				case 1:
				case 2:
					if(snwActivity.dialogKind == 1) {
						Framework.EndDialog();
					}
					break;
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					this.hideAppDialog();
					this.finish();
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The storage manager sees the result first; results it does not handle go to native code,
		// but only once the framework is initialized.
		if (snwExternalStorageManager.onActivityResult(requestCode, resultCode, data)) {
			// 選択した外部ストレージの絶対パス
			Uri selectedUri = null;
			// Index 1 of the external files dirs is taken as the removable card; with only
			// internal storage, or a card that is not mounted, dialog 8 is shown.
			File[] external_test_filePath = getApplicationContext().getExternalFilesDirs(null);
			if (external_test_filePath.length > 1 && external_test_filePath[1] != null) {
				selectedUri = Uri.parse(external_test_filePath[1].getAbsolutePath());
			}

			// 外部ストレージが選択された
			if (selectedUri != null) {
				// アプリ起動の処理を行う
				this.m_framework.initialized = true;
				loadAndStartGame();
				this.onResume();
			}
			else {
				this.showAppDialog(8);
			}
		}
		else {
			if(null != this.m_framework && this.m_framework.initialized) {
				if(null != data) {
					// Extras are passed as a string array; a result with no Intent passes null.
					Framework.JNIonActivityResult(requestCode, resultCode, Framework.bundleToStringArray(data.getExtras()));
				}
				else {
					Framework.JNIonActivityResult(requestCode, resultCode, null);
				}
			}
		}
	}

	public final void showAppDialog(final int kind) {
		SnwDialogFragment dialog;
		// Only one app dialog at a time: a request while one is attached is dropped and dialogKind
		// is left unchanged.
		if(this.getSupportFragmentManager().findFragmentByTag("APP_DIALOG") != null) {
			return;
		}
		dialog = SnwDialogFragment.newInstance();
		switch(kind) {
			case 1:
			case 2:
				// Kinds 1 and 2 need the framework to fill in their text; without it dialogKind is
				// not set, so with no dialog up nothing is shown.
				if(null != this.m_framework) {
					snwActivity.dialogKind = kind;
					this.m_framework.configureDialog(dialogKind, dialog);
				}
				break;
			case 8:
				snwActivity.dialogKind = kind;
				dialog.setMessage("予期せぬエラーが発生しました。アプリを終了します。");
				dialog.setPositiveText("OK");
				dialog.setNegativeText("");
				dialog.setCancelable(true);
				break;
			case 3:
				snwActivity.dialogKind = kind;
				dialog.setMessage("SDカードのアクセス許可がないためアプリを起動できません。アクセスを許可するかデータを本体にダウンロードしてください。");
				dialog.setPositiveText("OK");
				dialog.setNegativeText("");
				dialog.setCancelable(true);
				break;
			case 4:
				snwActivity.dialogKind = kind;
				dialog.setMessage("SDカードが見つかりません。端末にSDカードを挿入しアプリを再起動してください。");
				dialog.setPositiveText("OK");
				dialog.setNegativeText("");
				dialog.setCancelable(true);
				break;
			case 5:
				snwActivity.dialogKind = kind;
				dialog.setMessage("ストレージへのアクセスが許可されていません。アプリを終了します。");
				dialog.setPositiveText("OK");
				dialog.setNegativeText("");
				dialog.setCancelable(true);
				break;
			case 6:
				snwActivity.dialogKind = kind;
				dialog.setMessage("ストレージへのアクセスが許可されていません。アプリ情報の「許可」から「ストレージ」を有効にしてください。");
				dialog.setPositiveText("設定を開く");
				dialog.setNegativeText("キャンセル");
				dialog.setCancelable(true);
				break;
			case 7:
				snwActivity.dialogKind = kind;
				dialog.setMessage("このアプリではデータを読み込むためにストレージへのアクセス許可が必要です。");
				dialog.setPositiveText("次へ");
				dialog.setNegativeText("");
				dialog.setCancelable(true);
				break;
			default:
				break;
		}
		// A dialog is shown only when some kind has been set; the activity title is written
		// straight into the arguments because the fragment has no title setter.
		if(snwActivity.dialogKind >= 0) {
			String title = getTitle().toString();
			dialog.getArguments().putString("SNW_DIALOG_TITLE", title);
			dialog.show(this.getSupportFragmentManager(), "APP_DIALOG");
		}
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		
		// Frameworkが未作成・未初期化の場合は通常処理
		if(null == this.m_framework || !this.m_framework.initialized) {
			return super.dispatchKeyEvent(event);
		}

		result = false;
		switch(event.getAction()) {
			// Only key-up events are handled: menu and back call JNIonCallMenu with true and
			// false, search is swallowed. A consumed key is not passed to super, because of the
			// short-circuit below.
			case KeyEvent.ACTION_UP:
				switch(event.getKeyCode()) {
					case KeyEvent.KEYCODE_MENU:
						Framework.JNIonCallMenu(true);
						result = true;
						break;
					case KeyEvent.KEYCODE_BACK:
						result = true;
						Framework.JNIonCallMenu(false);
						break;
					case KeyEvent.KEYCODE_SEARCH:
						result = true;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		
		return result || super.dispatchKeyEvent(event);
	}
	
	private void initFramework() {
		//準備不足の場合
		if(-1 == m_splashResId) {
			return;
		}
		
		// Storage helpers get this context before the Framework is built.
		snwExternalStorageManager.initialize(this);
		snwFile.setContext(this);

		this.m_framework = new Framework(this);
		// ポータルアプリがインストールされていればConnectする
		if(Framework.getApplicationInfo("net.dalrivik.gp.portal", 0) != null) {
			// On this path initialized is not set here, unlike the branch below, which starts the
			// game at once.
			this.m_framework.startSession(new SessionCallback(this));
		}
		else {
			this.m_framework.initialized = true;
			this.loadAndStartGame();
		}
	}

	@Override
	public final void onDismiss(final String tag) {
		if(tag.equals("APP_DIALOG")) {
			// Every dismissal resets the kind, whether by button, cancel or hideAppDialog, so
			// handlers must read it before hiding the dialog.
			snwActivity.dialogKind = -1;
		}
	}

	@Override
	public final void onNegative(final String tag) {
		if(tag.equals("APP_DIALOG")) {
			switch(snwActivity.dialogKind) {
				case 2:
				case 1:
					// The kind is read before the dismiss clears it.
					this.m_framework.onDialogResult(snwActivity.dialogKind, false);
					this.hideAppDialog();
					break;
				case 6:
					// Negative on kind 6 gives up on settings and finishes the activity.
					this.hideAppDialog();
					finish();
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	public final void onPositive(final String tag) {
		if(tag.equals("APP_DIALOG")) {
			switch(snwActivity.dialogKind) {
				case 2:
				case 1:
					// The kind is read before the dismiss clears it.
					this.m_framework.onDialogResult(snwActivity.dialogKind, true);
					this.hideAppDialog();
					break;
				case 5:
				case 8:
				case 3:
				case 4:
					// Positive on kinds 3, 4, 5 and 8 closes the dialog and finishes the activity.
					this.hideAppDialog();
					finish();
					break;
				case 6:
					this.hideAppDialog();
					// Opens this app's details in system settings so storage can be granted there;
					// the activity finishes behind it.
					Intent settings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.getPackageName()));
					settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.startActivity(settings);
					finish();
					break;
				case 7:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// Kind 7 leaves the dialog up and shows the permission request over it;
						// below API 23 nothing happens.
						requestPermissions(storagePermissions, 4096);
					}
					break;
				default:
					break;
			}
		}
	}
	
	public final void hideAppDialog() {
		Fragment dialog = this.getSupportFragmentManager().findFragmentByTag("APP_DIALOG");
		// Dismisses only an attached SnwDialogFragment; otherwise nothing happens.
		if(null != dialog && dialog.isAdded() && dialog instanceof SnwDialogFragment) {
			((SnwDialogFragment) dialog).dismiss();
		}
	}
	
	@Override
	public final void onDestroy() {
		if(null != this.m_framework) {
			// The game is torn down before the reference is cleared. After super.onDestroy the
			// process is killed, so no state of the process outlives the activity.
			this.m_framework.destroyGame();
			this.m_framework = null;
		}
		snwExternalStorageManager.Terminate();
		super.onDestroy();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(null != this.m_framework) {
			this.m_framework.handleNewIntent(intent);
		}
	}
	
	@TargetApi(23)
	@Override
	public final void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
		if(4096 == requestCode) {	// ストレージ読み込み許可ダイアログ
			// An empty result does nothing beyond the call to super at the end.
			if(grantResults.length > 0) {
				boolean isAllGranted = false;
				// On API 33 and above, all three media permissions must be granted: images and
				// video granted with audio denied gives a count of 2, which is treated as denied.
				if (Build.VERSION.SDK_INT >= 33) {
					int count = 0;
					for (int i = 0; i < permissions.length; i++) {
						if (permissions[i].equals(Manifest.permission.READ_MEDIA_AUDIO) || permissions[i].equals(Manifest.permission.READ_MEDIA_IMAGES) || permissions[i].equals(Manifest.permission.READ_MEDIA_VIDEO)) {
							if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
								count++;
							}
						}
					}
					if (count == 3) {
						isAllGranted = true;
					}
				} else if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {	// 許可
						isAllGranted = true;
					}
				}
				else {
					this.showAppDialog(8);
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					return;
				}

				// A grant goes on to initFramework, the same step startApp takes when the
				// permission is already held.
				if(isAllGranted) {
					this.initFramework();
				}
				else {
					// After a denial, no rationale means the system will not ask again, so kind 6
					// offers settings; otherwise kind 5 finishes the activity.
					if(!shouldShowRequestPermissionRationale(Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE)) {	// 「Don't ask again」許可なし
						this.showAppDialog(6);
					}
					else {	// 単純denied
						this.showAppDialog(5);
					}
				}
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected final void onResume() {
		super.onResume();
		if(null != this.m_framework) {
			// The game is resumed whenever a framework exists, while pause below also requires it
			// to be initialized.
			this.m_framework.resumeGame();
		}
	}
	
	@Override
	protected final void onPause() {
		super.onPause();
		if(null != this.m_framework && this.m_framework.initialized) {
			// The GL surface is paused before native code is told.
			this.m_framework.glSurfaceView.onPause();
			Framework.JNIonPause();
		}
	}

	static String getStoragePath(snwActivity activity, boolean isSdCard){
		String ret;
		File dir = null;
		// The second external files dir is taken as the card; with one dir, or a null entry, the
		// primary one is used. Example: a device with only internal storage returns one dir, so
		// the primary path is returned.
		if(isSdCard) {
			File[] dirs = activity.getExternalFilesDirs(null);
			if(2 <= dirs.length) {
				dir = dirs[1];
			}
		}
		if(dir == null){
			dir = activity.getExternalFilesDir(null);
		}
		ret = dir.getAbsolutePath();
		Log.d("snwActivity", "storagePath:" + ret);
		return ret;
	}

	public final void startApp(Bundle savedInstanceState)
	{
		// Runs AppCompatActivity.onCreate itself, so it stands in for that call and must run once
		// from the subclass's onCreate.
		super.onCreate(savedInstanceState);
		// The feature must be requested before any content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Setting the splash id past -1 is what lets initFramework go ahead.
		this.m_splashResId = R.drawable.alert2bg;
		this.m_libraryName = "ps007c";
		this.m_ScaleFlag = true;
		// ストレージ読み込み許可ダイアログ
		if (Build.VERSION.SDK_INT >= 33) {
			// Any of the three media permissions missing leads to a request. When a rationale is
			// due, dialog 7 comes first and its positive button makes the request. Returning
			// leaves the framework uncreated until a grant arrives.
			if (checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED ||
					checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
					checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
				if (shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES)) {
					this.showAppDialog(7);
					return;
				}
				else
				{
					requestPermissions(storagePermissions, 4096);
					return;
				}
			}
		} else if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					this.showAppDialog(7);
					return;
				}
				else
				{
					requestPermissions(storagePermissions, 4096);
					return;
				}
			}
		}
		this.initFramework();
	}

	private void loadAndStartGame() {
		// The native library is loaded only when Framework.instance is initialized; the game view
		// is set up either way.
		if(Framework.instance.initialized) {
			System.loadLibrary(this.m_libraryName);
		}
		
		this.m_framework.setupGameView(this.m_ScaleFlag);

	}
	
	static Framework getFramework(snwActivity activity) {
		// Package-level access for code that holds the activity but not its private framework.
		return activity.m_framework;
	}
	
	static void loadGame(snwActivity act) {
		act.loadAndStartGame();
	}

	/** Hands the activity to Framework.restoreActivity when the portal connects. */
	public static final class SessionCallback implements Framework.ActivityCallback {
		public snwActivity activity;

		SessionCallback(snwActivity activity) {
			this.activity = activity;
		}
	}
}
