/*
 * Builds the dialog for a progress-dialog fragment from its argument bundle, keyed by
 * SNWCOMM_PROGRESS_DIALOG_* names. The style argument picks either a circle layout or a bar
 * layout; the bar layout shows the max and current values as numbers. The host activity or
 * context, when it implements CancelListener, is captured on attach. The optional positive button
 * then forwards to that listener through onClick. The dialog cannot be cancelled by the back key
 * or an outside touch, so it closes only through dismissDialog.
 */
package app.progress;

import android.os.Bundle;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import util.EnumValues;

import java.util.Locale;

import net.dalrivik.gp.ps007c.R;

public final class ProgressDialogFragment extends androidx.fragment.app.DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Stays null when the host does not implement CancelListener, and the cancel button then does
     * nothing.
     */
    private CancelListener listener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The style is used as an index into the returned array, so a value outside its bounds
        // throws ArrayIndexOutOfBoundsException. A missing key reads as 0.
        int style = getArguments().getInt("SNWCOMM_PROGRESS_DIALOG_STYLE");
        // type 1 shows a spinner, any other type a progress bar
        int type = EnumValues.values(2)[style];
        FragmentActivity activity = getActivity();
        View layout;
        if (type != 1) {
            layout = View.inflate(activity, R.layout.progress_bar_dialog, null);
            int pbid = R.id.progress_bar;
            View pb = layout.findViewById(pbid);
            int wdp = (getActivity().getResources()).getDisplayMetrics().widthPixels;
            ViewGroup.LayoutParams params = pb.getLayoutParams();
            // The bar takes 80 percent of the screen width; for example, a 1080 px screen gives
            // (int)(1080 * 0.8) = 864 px.
            params.width = (int) (wdp * 0.8F);
            pb.setLayoutParams(params);
            int max = getArguments().getInt("SNWCOMM_PROGRESS_DIALOG_MAX");
            ProgressBar pbInstance = ((ProgressBar) pb);
            pbInstance.setMax(max);
            pbid = R.id.text_view_max_progress;
            pb = layout.findViewById(pbid);
            // The instanceof check also covers a missing view, because findViewById then returns
            // null and null is never an instance.
            if (pb instanceof TextView) {
                ((TextView) pb).setText(String.format(Locale.US, "%d", max));
            }
            int prog = getArguments().getInt("SNWCOMM_PROGRESS_DIALOG_CURRENT");
            pbInstance.setProgress(prog);
            pbid = R.id.text_view_cur_progress;
            pb = layout.findViewById(pbid);
            if (pb instanceof TextView) {
                ((TextView) pb).setText(String.format(Locale.US, "%d", prog));
            }
        } else {
            layout = View.inflate(activity, R.layout.progress_circle_dialog, null);
        }
        builder.setView(layout);
        String title = getArguments().getString("SNWCOMM_PROGRESS_DIALOG_TITLE");
        // Only an exact empty string skips the title. A missing key returns null, which is not
        // equal to "", so setTitle still gets called.
        if (!"".equals(title)) {
            builder.setTitle(title);
        }
        String message = getArguments().getString("SNWCOMM_PROGRESS_DIALOG_MESSAGE");
        if (!"".equals(message)) {
            // The message goes into whichever text view belongs to the layout inflated above.
            int id = (type == 1) ? R.id.text_view_circle : R.id.text_view_bar;
            View v = layout.findViewById(id);
            if (v instanceof TextView) {
                ((TextView) v).setText(message);
            }
        }
        if (getArguments().getBoolean("SNWCOMM_PROGRESS_DIALOG_CANCEL_BUTTON")) {
            builder.setPositiveButton("キャンセル", this);
        }
        setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // An alpha of 0 makes the window background fully transparent.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        return dialog;
    }

    public void dismissDialog() {
        dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            CancelListener listener = this.listener;
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and above this returns early, which leaves the listener lookup to
        // onAttach(Context).
        if (Build.VERSION.SDK_INT >= 23) {
            return;
        }
        if (activity instanceof CancelListener) {
            this.listener = ((CancelListener) activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CancelListener) {
            this.listener = ((CancelListener) context);
        }
    }

    public interface CancelListener {
        void onCancel();
    }
}
