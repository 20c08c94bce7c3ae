/*
 * Builds an AlertDialog from values stored in the fragment's argument Bundle and reports button
 * presses, cancellation and dismissal to the host, passing the fragment's tag so the host can tell
 * its dialogs apart. The host receives these callbacks only if it implements DialogResultListener;
 * onAttach picks it up. Arguments must be set before onCreateDialog, setCancelable or
 * setNegativeText runs, because each of them reads or writes getArguments(). An empty string for
 * title, message or button text leaves that part out of the dialog.
 */
package net.dalrivik.snwComm;

import android.os.Bundle;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.fragment.app.DialogFragment;

public final class CommDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public interface DialogResultListener {
        void onPositiveClick(String tag);
        void onNegativeClick(String tag);
        void onCancelled(String tag);
        void onDismissed(String tag);
    }

    private DialogResultListener listener = null;

    /**
     * Callbacks get "" when the fragment was shown without a tag, so a listener can call equals on
     * the tag without a null check.
     */
    private String tagOrEmpty() {
        return (getTag() != null) ? getTag() : "";
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A resource id of 0 means no icon is set.
        int iconResId = getArguments().getInt("SNWCOMM_DIALOG_ICON");
        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }

        String title = getArguments().getString("SNWCOMM_DIALOG_TITLE");
        // Only an exact "" skips the title; a null string is not equal to "" and still reaches the
        // builder.
        if (!"".equals(title)) {
            builder.setTitle(title);
        }

        String message = getArguments().getString("SNWCOMM_DIALOG_MESSAGE");
        if (!"".equals(message)) {
            builder.setMessage(message);
        }

        String positiveText = getArguments().getString("SNWCOMM_DIALOG_POSITIVE_TEXT");
        if (!"".equals(positiveText)) {
            // The fragment is the click listener for both buttons, so every press is routed
            // through onClick.
            builder.setPositiveButton(positiveText, this);
        }

        String negativeText = getArguments().getString("SNWCOMM_DIALOG_NEGATIVE_TEXT");
        if (!"".equals(negativeText)) {
            builder.setNegativeButton(negativeText, this);
        }

        // The same stored flag controls both the back key and touches outside the dialog, so the
        // two behave alike.
        setCancelable(getArguments().getBoolean("SNWCOMM_DIALOG_CANCELABLE"));

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(getArguments().getBoolean("SNWCOMM_DIALOG_CANCELABLE"));
        return dialog;
    }

    @Override
    public final void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        getArguments().putBoolean("SNWCOMM_DIALOG_CANCELABLE", cancelable);
    }

    /**
     * Passing "" removes the negative button, because onCreateDialog skips empty texts.
     */
    public final void setNegativeText(String text) {
        getArguments().putString("SNWCOMM_DIALOG_NEGATIVE_TEXT", text);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // from API 23 on the listener is picked up in onAttach(Context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }

        if (activity instanceof DialogResultListener) {
            this.listener = (DialogResultListener)activity;
        }
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (listener != null) {
            listener.onCancelled(tagOrEmpty());
        }
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Only the positive and negative buttons are handled; no neutral button is ever added, so
        // other values do nothing.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null) {
                    listener.onPositiveClick(tagOrEmpty());
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (listener != null) {
                    listener.onNegativeClick(tagOrEmpty());
                }
                break;
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (listener != null) {
            listener.onDismissed(tagOrEmpty());
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DialogResultListener) {
            this.listener = (DialogResultListener)context;
        }
    }
}
