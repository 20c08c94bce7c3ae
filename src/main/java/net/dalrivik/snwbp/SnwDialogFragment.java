/*
 * A DialogFragment whose AlertDialog is built from its arguments Bundle. newInstance fills
 * defaults: no icon, empty texts, cancelable. The setters overwrite those keys, and onCreateDialog
 * adds only the parts that differ from the defaults. Button clicks, cancel and dismiss go to a
 * DialogListener taken from the host on attach, passed the fragment's tag, or "" when it has none.
 */
package net.dalrivik.snwbp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

public final class SnwDialogFragment extends
		DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Implemented by the host; each call gets the tag so one host can tell several dialogs apart.
	 */
	public static interface DialogListener {
		public void onCancel(final String tag);
		public void onDismiss(final String tag);
		public void onNegative(final String tag);
		public void onPositive(final String tag);
	}

	/**
	 * Stays null when the host does not implement DialogListener, and then every callback is
	 * skipped.
	 */
	private DialogListener listener = null;
	
	/**
	 * Starts at the button's current pixel size and lowers it 1 px at a time until the text fits
	 * the width inside the padding, or the size reaches 10. Example: 200 px wide with 20 px
	 * padding each side leaves 160; text measuring 180 at 30 px drops to 29, 28 and so on until it
	 * measures 160 or less. Unit 0 is pixels. Before layout the width is 0, so the size runs down
	 * to 10.
	 */
	static void fitButtonText(final SnwDialogFragment self, final Button button) {
		final float buttonWidth = (float)(button.getWidth() - (button.getPaddingLeft() + button.getPaddingRight()));
		float textSize = button.getTextSize();
		final Paint paint = new Paint();
		
		for(;;) {
			if(textSize <= 10.0f) {
				break;
			}
			paint.setTextSize(textSize);
			if(buttonWidth >= paint.measureText(button.getText().toString())) {
				break;
			}
			--textSize;
		}
		button.setSingleLine();
		button.setTextSize(0, textSize);
	}
	
	private String getSafeTag() {
		// Listeners call equals on the tag, so a fragment shown without a tag passes "" rather
		// than null.
		return (this.getTag() == null) ? "" : this.getTag();
	}

	/**
	 * Icon 0 and "" mean leave that part out. There is no title setter, so callers write the title
	 * key directly.
	 */
	public static SnwDialogFragment newInstance() {
		SnwDialogFragment df = new SnwDialogFragment();
		Bundle args = new Bundle();
		args.putInt("SNW_DIALOG_ICON", 0);
		args.putString("SNW_DIALOG_TITLE", "");
		args.putString("SNW_DIALOG_MESSAGE", "");
		args.putString("SNW_DIALOG_POSITIVE_TEXT", "");
		args.putString("SNW_DIALOG_NEGATIVE_TEXT", "");
		args.putBoolean("SNW_DIALOG_CANCELABLE", true);
		df.setArguments(args);
		return df;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int icon;
		String title;
		String message;
		String positiveText;
		String negativeText;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Each part is added only when it differs from its default, so an empty title or message
		// gives a dialog without one.
		if(0 != (icon = getArguments().getInt("SNW_DIALOG_ICON"))) {
			builder.setIcon(icon);
		}
		if(!"".equals((title = getArguments().getString("SNW_DIALOG_TITLE")))) {
			builder.setTitle(title);
		}
		if(!"".equals((message = getArguments().getString("SNW_DIALOG_MESSAGE")))) {
			builder.setMessage(message);
		}
		if(!"".equals((positiveText = getArguments().getString("SNW_DIALOG_POSITIVE_TEXT")))) {
			// Both buttons report to this fragment's onClick, which maps them to the listener.
			builder.setPositiveButton(positiveText, this);
		}
		if(!"".equals((negativeText = getArguments().getString("SNW_DIALOG_NEGATIVE_TEXT")))) {
			builder.setNegativeButton(negativeText, this);
		}
		// Goes through the override below, which writes the same value back into the arguments.
		this.setCancelable(getArguments().getBoolean("SNW_DIALOG_CANCELABLE"));

		Dialog dialog = builder.create();
		// The same flag controls whether a touch outside the dialog cancels it.
		dialog.setCanceledOnTouchOutside(getArguments().getBoolean("SNW_DIALOG_CANCELABLE"));
		dialog.setOnShowListener(new DialogShowListener(this));
		return dialog;
	}

	/**
	 * Applies the flag to the fragment and stores it in the arguments, which the next build of
	 * the dialog reads for touch-outside cancel.
	 */
	@Override
	public void setCancelable(boolean cancelable) {
		super.setCancelable(cancelable);
		// getArguments must not be null here, so the fragment must come from newInstance or have
		// arguments set.
		getArguments().putBoolean("SNW_DIALOG_CANCELABLE", cancelable);
	}

	public void dismissDialog() {
		dismiss();
	}

	public void setMessage(final String message) {
		// Read only in onCreateDialog, so text must be set before the dialog is built.
		getArguments().putString("SNW_DIALOG_MESSAGE", message);
	}

	public void setPositiveText(final String text) {
		getArguments().putString("SNW_DIALOG_POSITIVE_TEXT", text);
	}

	public void setNegativeText(final String text) {
		getArguments().putString("SNW_DIALOG_NEGATIVE_TEXT", text);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(null != this.listener) {
			// Runs after super's dismissal handling, and for every dismissal, including those
			// after a button or a cancel.
			this.listener.onDismiss(getSafeTag());
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
			case Dialog.BUTTON_POSITIVE:
				if(null != this.listener) {
					this.listener.onPositive(this.getSafeTag());
				}
				break;
			case Dialog.BUTTON_NEGATIVE:
				if(null != this.listener) {
					this.listener.onNegative(this.getSafeTag());
				}
				break;
			// Any button other than positive or negative is ignored.
			default:
				break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// API 23以降は onAttach(Context) でリスナーを設定する
		if(Build.VERSION.SDK_INT >= 23) {
			return;
		}
		
		if(activity instanceof DialogListener) {
			this.listener = (DialogListener)activity;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The listener is taken from the host only when it implements DialogListener; otherwise it
		// stays as it was.
		if(context instanceof DialogListener) {
			this.listener = (DialogListener)context;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if(null != this.listener) {
			// A cancel is followed by the dialog's dismissal, so the listener then also gets
			// onDismiss.
			this.listener.onCancel(getSafeTag());
		}
	}
}
