/*
 * Obtains and remembers persistent read-write access to the root of a removable storage volume
 * through the system's document-tree picker. requestAccess shows an explanatory dialog when no
 * stored tree is still usable, and its OK button launches the picker. The host activity must pass
 * the picker's result into onActivityResult, which either persists the grant and records the tree
 * URI in shared preferences or shows a retry dialog. All state is static and tied to the activity
 * given to initialize, so initialize must come before the other calls, and Terminate ends use.
 * Other code, such as snwFile, finds the granted tree through getPermittedUri.
 */
package net.zaldetix.snwLibs;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.zaldetix.snwLibs.SnwDialogFragment.DialogCallback;
import net.dalrivik.gp.ps007c.R;

public class snwExternalStorageManager {
	/**
	 * Request code used for the picker; initialize resets it to 0x8000, so a custom code must be
	 * set after initialize.
	 */
	private static int requestCode = 0x8000;
	/**
	 * Told when the user declines a dialog or backs out of the picker; requestAccess sets it.
	 */
	private static ICancelCallback cancelCallback = null;
	private static AppCompatActivity activity = null;
	/**
	 * Drives the first dialog: OK opens the picker, while Cancel reports to cancelCallback and
	 * closes the dialog.
	 */
	private static DialogCallback accessCallback = new DialogCallback() {
		public void onPositive() {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			activity.startActivityForResult(intent, requestCode);
			// The picker is started before the dialog is dismissed, and onDismiss does nothing,
			// so dismissal itself reports nothing.
			dismissDialog();
		}

		public void onNegative() {
			if (cancelCallback != null) {
				cancelCallback.onCancel();
			}
			dismissDialog();
		}

		public void onCancel() {
			if (cancelCallback != null) {
				cancelCallback.onCancel();
			}
		}

		public void onDismiss() {
		}
	};

	/**
	 * Takes the same actions as accessCallback and serves the retry dialog shown after a non-root
	 * directory was picked.
	 */
	private static DialogCallback invalidDirCallback = new DialogCallback() {
		public void onPositive() {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			activity.startActivityForResult(intent, requestCode);
			dismissDialog();
		}

		public void onNegative() {
			if (cancelCallback != null) {
				cancelCallback.onCancel();
			}
			dismissDialog();
		}

		public void onCancel() {
			if (cancelCallback != null) {
				cancelCallback.onCancel();
			}
		}

		public void onDismiss() {
		}
	};

	public interface ICancelCallback {
		public void onCancel();
	}

	/**
	 * Dismisses the shown permission dialog, if there is one, by looking it up through its fixed
	 * tag rather than holding a reference.
	 */
	static void dismissDialog() {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("ExternalStorageManager");
		if (fragment != null && fragment.isAdded() && fragment instanceof SnwDialogFragment) {
			((SnwDialogFragment)fragment).dismiss();
		}
	}

	// mode 1: ask for access, mode 2: the chosen directory was not the SD card root
	@TargetApi(21)
	private static void showPermissionDialog(int mode) {
		if (mode != 1 && mode != 2) {
			return;
		}

		// Only one permission dialog is shown at a time, so nothing new appears while a fragment
		// with this tag still exists.
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("ExternalStorageManager");
		if (fragment != null) {
			return;
		}

		SnwDialogFragment dialog = new SnwDialogFragment();
		Bundle bundle = new Bundle();
		// Sets defaults for every key onCreateDialog reads so none is missing, and the image id
		// added next routes the dialog to the custom layout.
		bundle.putInt("SNWLIBS_DIALOG_ICON", 0);
		bundle.putString("SNWLIBS_DIALOG_TITLE", "");
		bundle.putString("SNWLIBS_DIALOG_MESSAGE", "");
		bundle.putString("SNWLIBS_DIALOG_POSITIVE_TEXT", "");
		bundle.putString("SNWLIBS_DIALOG_NEGATIVE_TEXT", "");
		bundle.putBoolean("SNWLIBS_DIALOG_CANCELABLE", true);
		bundle.putSerializable("SNWLIBS_CALLBACK", null);
		dialog.setArguments(bundle);
		dialog.getArguments().putInt("SNWLIBS_IMAGERESID", R.drawable.storage_permit);

		switch (mode) {
		case 1:
			dialog.getArguments().putString("SNWLIBS_DIALOG_TITLE", "アクセス許可が必要です");
			dialog.getArguments().putString("SNWLIBS_DIALOG_MESSAGE", "SDカードのデータを使用するため以下の手順でSDカードのルートディレクトリを指定して下さい");
			dialog.getArguments().putString("SNWLIBS_DIALOG_POSITIVE_TEXT", "OK");
			dialog.getArguments().putString("SNWLIBS_DIALOG_NEGATIVE_TEXT", "Cancel");
			dialog.setCallback(accessCallback);
			// The dialog is not cancelable, so the back key and outside touches do not close it
			// and the user must choose a button.
			dialog.setCancelable(false);
			break;

		case 2:
			dialog.getArguments().putString("SNWLIBS_DIALOG_TITLE", "ディレクトリ選択エラー");
			dialog.getArguments().putString("SNWLIBS_DIALOG_MESSAGE", "選択されたディレクトリがSDカードのルートディレクトリではありません。再度選択しますか？");
			dialog.getArguments().putString("SNWLIBS_DIALOG_POSITIVE_TEXT", "OK");
			dialog.getArguments().putString("SNWLIBS_DIALOG_NEGATIVE_TEXT", "Cancel");
			dialog.setCallback(invalidDirCallback);
			dialog.setCancelable(false);
			break;
		}

		dialog.show(activity.getSupportFragmentManager(), "ExternalStorageManager");
	}

	/**
	 * Returns true when getExternalFilesDirs reports a second volume with a usable path, which is
	 * taken here to mean a removable card is present, and false when there is no activity.
	 */
	public static boolean isExternalStorageEnabled() {
		if (activity == null) {
			return false;
		}

		boolean ret = false;

		File[] externalFilesDirs = activity.getExternalFilesDirs(null);
		if (externalFilesDirs.length >= 2 && externalFilesDirs[1] != null
				&& externalFilesDirs[1].getAbsolutePath().length() > 0) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Returns the first stored tree URI that still has a persisted read and write grant and whose
	 * children can be queried, or null when there is none.
	 */
	public static Uri getPermittedUri() {
		if (activity == null) {
			return null;
		}

		ArrayList<String> uriList = getPermittedUriList();
		if (uriList != null) {
			for (String uriText : uriList) {
				Uri uri = Uri.parse(uriText);

				boolean isPermitted = false;
				if (uri != null) {
					List<UriPermission> listUriPermission = activity.getContentResolver().getPersistedUriPermissions();
					if (listUriPermission != null && listUriPermission.size() > 0) {
						int size = listUriPermission.size();
						for (int i = 0; i < size; i++) {
							UriPermission permission = listUriPermission.get(i);
							// A grant counts only if it covers both reading and writing.
							if (uri.equals(permission.getUri()) && permission.isReadPermission() && permission.isWritePermission()) {
								isPermitted = true;
								break;
							}
						}
					}
				}

				if (isPermitted) {
					// the tree must still be readable, not only listed as permitted
					Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
					Cursor cursor = activity.getContentResolver().query(childrenUri, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
					if (cursor != null) {
						cursor.close();
						return uri;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns true whenever the result carries this class's request code, whether or not access
	 * was granted, so the caller can stop handling it.
	 */
	public static boolean onActivityResult(int reqCode, int resultCode, Intent intent) {
		if (activity == null) {
			return false;
		}

		if (reqCode == requestCode) {
			if (resultCode == AppCompatActivity.RESULT_OK) {
				// only the root of a non-primary volume (e.g. "1234-ABCD:") is accepted
				boolean isRoot = false;
				Uri treeUri = intent.getData();
				String rootDirName = Uri.decode(intent.getData().toString());
				if (rootDirName.contains("primary:") == false) {
					// A last segment of 1234-ABCD:Music gives the prefix 1234-ABCD:, which
					// differs, so the choice is rejected, while 1234-ABCD: matches itself; primary
					// trees skip this check and are always rejected.
					rootDirName = treeUri.getLastPathSegment();
					String primaryName = treeUri.getLastPathSegment();
					int pos = primaryName.indexOf(":");
					primaryName = primaryName.substring(0, pos + 1);
					if (rootDirName.equals(primaryName)) {
						isRoot = true;
					}
				}

				if (isRoot) {
					Uri uri = intent.getData();
					// The grant is persisted so that it outlasts restarts, and getPermittedUri
					// checks it later.
					activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					ArrayList<String> arraList = snwExternalStorageManager.getPermittedUriList();
					if (arraList == null) {
						arraList = new ArrayList<String>();
					}
					arraList.add(intent.getData().toString());
					// Duplicates are dropped through a HashSet, which also loses the stored order,
					// so getPermittedUri may test the URIs in any order.
					HashSet<String> hs = new HashSet<String>(arraList);
					arraList = new ArrayList<String>(hs);
					// The list is joined with commas and the trailing comma is cut off, and
					// getPermittedUriList splits it again.
					String uriList = "";
					for (String s : arraList) {
						uriList += s + ",";
					}
					uriList = uriList.substring(0, uriList.length() - 1);
					SharedPreferences prefs = activity.getSharedPreferences("ExternalStrageInfo", android.content.Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("PermittedUriArray", uriList);
					editor.apply();
				}
				else {
					// A rejected directory brings up the retry dialog, whose OK reopens the
					// picker.
					showPermissionDialog(2);
				}
			}
			else {
				// Any result other than OK, such as backing out of the picker, counts as a cancel.
				if (cancelCallback != null) {
					cancelCallback.onCancel();
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Returns null, not an empty list, when nothing has been stored yet.
	 */
	private static ArrayList<String> getPermittedUriList() {
		String s = "";
		SharedPreferences prefs = activity.getSharedPreferences("ExternalStrageInfo", android.content.Context.MODE_PRIVATE);
		s = prefs.getString("PermittedUriArray", s);
		if (s.length() != 0) {
			return new ArrayList<String>(Arrays.asList(s.split(",")));
		}
		else {
			return null;
		}
	}

	/**
	 * Clears any earlier cancel callback and custom request code as well as setting the activity.
	 */
	public static void initialize(AppCompatActivity ac) {
		activity = ac;
		requestCode = 0x8000;
		cancelCallback = null;
	}

	/**
	 * Only the activity is cleared, and afterwards the methods that check for an activity return
	 * early.
	 */
	public static void Terminate() {
		activity = null;
	}

	/**
	 * Stores the cancel callback even when access already exists, and shows the dialog only when
	 * no usable tree is found.
	 */
	public static void requestAccess(ICancelCallback callback) {
		if (activity == null) {
			return;
		}

		cancelCallback = callback;
		if (snwExternalStorageManager.getPermittedUri() == null) {
			showPermissionDialog(1);
		}
	}

	public static void setAccessPermissionActivityRequestCode(int reqCode) {
		requestCode = reqCode;
	}
}
