/*
 * Builds a dialog entirely from its arguments bundle and reports the user's choices to a
 * DialogCallback that is also kept in that bundle. onCreateDialog picks one of two forms. With a
 * nonzero image resource it assembles a custom Dialog of text, image and two buttons, whose clicks
 * go through the positive and negative click listeners. Otherwise it builds an AlertDialog and
 * handles button clicks itself. The cancelable flag and the callback are written into the
 * arguments, so setArguments must come before setCancelable, setCallback or showing, and every
 * callback lookup reads the bundle anew.
 */
package net.zaldetix.snwLibs;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.io.Serializable;

public final class SnwDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	/**
	 * Receives the user's choice; it is Serializable so it can be put into the arguments bundle.
	 */
	public interface DialogCallback extends Serializable {
		public void onPositive();
		public void onNegative();
		public void onCancel();
		public void onDismiss();
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		// A zero image id selects the plain AlertDialog branch below.
		int imageResId = getArguments().getInt("SNWLIBS_IMAGERESID");

		if (imageResId != 0) {
			LinearLayout outerLayout = new LinearLayout(getActivity());
			outerLayout.setOrientation(LinearLayout.VERTICAL);
			outerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			// The three children below take weights 0.2, 0.68 and 0.12 of the content height,
			// which add up to this sum of 1; on a 1458-pixel-high window that is about 292, 991
			// and 175 pixels.
			outerLayout.setWeightSum(1);

			TextView textView = new TextView(getActivity());
			String message = getArguments().getString("SNWLIBS_DIALOG_MESSAGE");
			// An empty message leaves the text view blank, but it still keeps its share of the
			// height.
			if (!"".equals(message)) {
				textView.setText(message);
			}
			TextViewCompat.setTextAppearance(textView, android.R.style.TextAppearance_Holo_Medium);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			layoutParams.weight = 0.2f;
			textView.setLayoutParams(layoutParams);
			outerLayout.addView(textView);

			ImageView imageView = new ImageView(getActivity());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			layoutParams.weight = 0.68f;
			imageView.setLayoutParams(layoutParams);
			imageView.setImageResource(imageResId);
			outerLayout.addView(imageView);

			LinearLayout horizontalLayout = new LinearLayout(getActivity());
			horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
			horizontalLayout.setBackgroundColor(Color.parseColor("#a9a9a9"));
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			layoutParams.weight = 0.12f;
			horizontalLayout.setLayoutParams(layoutParams);
			horizontalLayout.setWeightSum(1);
			outerLayout.addView(horizontalLayout);

			// Unlike the AlertDialog branch, both buttons are always added here, even with empty
			// text, and each takes half the row width.
			Button button = new Button(getActivity());
			String btnTxt = getArguments().getString("SNWLIBS_DIALOG_POSITIVE_TEXT");
			if (!"".equals(btnTxt)) {
				button.setText(btnTxt);
			}
			layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			layoutParams.weight = 0.5f;
			button.setLayoutParams(layoutParams);
			button.setOnClickListener(new PositiveClickListener(this));
			horizontalLayout.addView(button);

			button = new Button(getActivity());
			btnTxt = getArguments().getString("SNWLIBS_DIALOG_NEGATIVE_TEXT");
			if (!"".equals(btnTxt)) {
				button.setText(btnTxt);
			}
			layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			layoutParams.weight = 0.5f;
			button.setLayoutParams(layoutParams);
			button.setOnClickListener(new NegativeClickListener(this));
			horizontalLayout.addView(button);

			Dialog dialog = new Dialog(getActivity());
			// The left icon feature is requested before setContentView, because window features
			// must be requested before content is added.
			int iconResId = getArguments().getInt("SNWLIBS_DIALOG_ICON");
			if (iconResId != 0) {
				dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
				dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconResId);
			}
			String titleText = getArguments().getString("SNWLIBS_DIALOG_TITLE");
			if (!"".equals(titleText)) {
				dialog.setTitle(titleText);
			}
			// Back-key cancelling and outside-touch cancelling both follow the same argument flag.
			setCancelable(getArguments().getBoolean("SNWLIBS_DIALOG_CANCELABLE"));
			dialog.setCanceledOnTouchOutside(getArguments().getBoolean("SNWLIBS_DIALOG_CANCELABLE"));
			dialog.setContentView(outerLayout);
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point point = new Point();
			display.getSize(point);
			// The window is 90% of the display width and 1.5 times that high, so a 1080-pixel-wide
			// display gives 972 by 1458 pixels.
			int dialogWidth = (int) (point.x * 0.9f);
			int dialogHeight = (int) (dialogWidth * 1.5f);
			dialog.getWindow().setLayout(dialogWidth, dialogHeight);

			return dialog;
		}
		else {
			// In this form an empty title, message or button text simply leaves that part out, and
			// button clicks arrive at this fragment's onClick.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			int iconResId = getArguments().getInt("SNWLIBS_DIALOG_ICON");
			if (iconResId != 0) {
				builder.setIcon(iconResId);
			}
			String titleText = getArguments().getString("SNWLIBS_DIALOG_TITLE");
			if (!"".equals(titleText)) {
				builder.setTitle(titleText);
			}
			String message = getArguments().getString("SNWLIBS_DIALOG_MESSAGE");
			if (!"".equals(message)) {
				builder.setMessage(message);
			}
			String text = getArguments().getString("SNWLIBS_DIALOG_POSITIVE_TEXT");
			if (!"".equals(text)) {
				builder.setPositiveButton(text, this);
			}
			text = getArguments().getString("SNWLIBS_DIALOG_NEGATIVE_TEXT");
			if (!"".equals(text)) {
				builder.setNegativeButton(text, this);
			}
			setCancelable(getArguments().getBoolean("SNWLIBS_DIALOG_CANCELABLE"));
			// setCanceledOnTouchOutside is applied after create because it is a Dialog method, not
			// a Builder one.
			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(getArguments().getBoolean("SNWLIBS_DIALOG_CANCELABLE"));

			return dialog;
		}
	}

	/**
	 * Reads the callback from the arguments on each call, and returns null when none was stored,
	 * including when null was stored explicitly.
	 */
	final DialogCallback getCallback() {
		Object obj = getArguments().getSerializable("SNWLIBS_CALLBACK");
		return obj != null ? (DialogCallback)obj : null;
	}
	
	@Override
	public final void setCancelable(boolean cancelable) {
		super.setCancelable(cancelable);
		// Writes the flag back into the arguments, so a later onCreateDialog reads the value that
		// was last set.
		getArguments().putBoolean("SNWLIBS_DIALOG_CANCELABLE",cancelable);
	}

	/**
	 * Keeps the callback in the arguments rather than in a field, so every listener sees the
	 * latest one.
	 */
	public final void setCallback(DialogCallback callback) {
		getArguments().putSerializable("SNWLIBS_CALLBACK",callback);
	}

	/**
	 * Reports cancellation; the back key or an outside touch can cause it only while cancelable is
	 * set.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		DialogCallback callback = getCallback();
		if (callback != null) {
			callback.onCancel();
		}
	}

	@Override
	public final void onClick(DialogInterface dialog, int button) {
		DialogCallback callback;

		switch (button) {
		case AlertDialog.BUTTON_POSITIVE:
			callback = getCallback();
			if (callback != null) {
				callback.onPositive();
			}
		break;

		case AlertDialog.BUTTON_NEGATIVE:
			callback = getCallback();
			if (callback != null) {
				callback.onNegative();
			}
		break;
		}
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		// The callback's onDismiss follows any dismissal, including those that come after
		// onPositive, onNegative or onCancel.
		super.onDismiss(dialog);
		DialogCallback callback = getCallback();
		if (callback != null) {
			callback.onDismiss();
		}
	}
}
