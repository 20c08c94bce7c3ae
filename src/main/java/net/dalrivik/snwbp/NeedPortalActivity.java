/*
 * Shows one non-cancelable dialog whose only action opens the store page of a required companion
 * app; pressing it starts that store intent, dismisses the dialog and finishes the activity.
 * Activity results are forwarded to native code with no extras.
 */
package net.dalrivik.snwbp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class NeedPortalActivity extends AppCompatActivity implements SnwDialogFragment.DialogListener {

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected final void onResume() {
		super.onResume();
	}

	@Override
	protected final void onPause() {
		super.onPause();
	}

	@Override
	protected final void onStart() {
		super.onStart();
		
		// The layout is looked up by resource name at run time in the app's own package.
		setContentView(getResources().getIdentifier("need_portal", "layout", getPackageName()));

		// onStart runs each time the activity returns to the foreground, so the tag check keeps a
		// second dialog from being stacked; a fragment restored after recreation also counts.
		if (getSupportFragmentManager().findFragmentByTag("NEED_PORTAL_DIALOG") == null) {
			SnwDialogFragment needPortalDialog = SnwDialogFragment.newInstance();
			needPortalDialog.setMessage("\u3053\u306e\u30a2\u30d7\u30ea\u3092\u904a\u3076\u306b\u306fPlayHub\u30a2\u30d7\u30ea\u304c\u5fc5\u8981\u3067\u3059\u3002" +
					"\n\nGoogle Play\u30b9\u30c8\u30a2\u306b\u79fb\u52d5\u3057\u307e\u3059\u3002");
	        needPortalDialog.setCancelable(false);
	        needPortalDialog.setPositiveText("GooglePlay\u30B9\u30C8\u30A2\u3078");
	        needPortalDialog.show(getSupportFragmentManager(), "NEED_PORTAL_DIALOG");
		}
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		JNIonActivityResult(requestCode, resultCode, null);
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onPositive(String tag) {
		// Only the dialog tagged NEED_PORTAL_DIALOG is handled; other tags do nothing.
		if (tag.equals("NEED_PORTAL_DIALOG")) {
			Uri uri = Uri.parse("market://details?id=net.dalrivik.gp.portal");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK starts the store in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No store app: the activity still closes.
			}
			Fragment dialog_fragment = getSupportFragmentManager().findFragmentByTag("NEED_PORTAL_DIALOG");
			if (dialog_fragment != null && dialog_fragment.isAdded() && 
					dialog_fragment instanceof SnwDialogFragment) {
				((SnwDialogFragment)dialog_fragment).dismissDialog();
			}
			finish();
		}
	}
	/**
	 * Cancel, dismiss and negative are ignored; the dialog is not cancelable and sets no negative
	 * text.
	 */
	@Override
	public final void onCancel(String tag) {
	}
	@Override
	public final void onDismiss(String tag) {
	}
	@Override
	public final void onNegative(String tag) {
	}

	public static native void JNIonActivityResult(int requestCode, int resultCode, String[] b);
}
