/*
 * Fills in and shows the download options dialog, which has two toggle pairs: large and small
 * data, and inner and external storage. Each pair's checked state mirrors the activity's static
 * light and external storage choices, and its backgrounds mark the chosen side as on. The place
 * layout and SD delay notice appear only when sd_card_flag is true in the sd_status_pref
 * preferences and the SD label is not the no-SD text.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity.ActivityHolder;

import androidx.core.content.ContextCompat;
import android.content.SharedPreferences;
import android.view.View;

import net.dalrivik.gp.ps007c.R;

final class UpdateDownloadButtonsRunnable implements Runnable {
    final String text;
    final String leftLabel;
    final String rightLabel;
    final String statusText;
    final ActivityHolder holder;
    /**
     * sdLabel doubles as a state marker: the no-SD string resource switches the external toggle to
     * its no-SD look.
     */
    final String sdLabel;

    @Override
    public final void run() {
        ExtraDataDownloadActivity.getRes2ptDialogText(holder.activity).setText(text);
        ExtraDataDownloadActivity.dismissLoadingDialog(holder.activity);
        // The label is set for both states, so the text stays the same whether the toggle is
        // checked or not.
        ExtraDataDownloadActivity.getRes2ptLargeToggle(holder.activity).setTextOn(leftLabel);
        ExtraDataDownloadActivity.getRes2ptLargeToggle(holder.activity).setTextOff(leftLabel);
        // Large and small read the same light flag, negated and plain, so exactly one of the pair
        // is checked.
        ExtraDataDownloadActivity.getRes2ptLargeToggle(holder.activity).setChecked(!ExtraDataDownloadActivity.isLightSelected());
        ExtraDataDownloadActivity.getRes2ptSmallToggle(holder.activity).setTextOn(rightLabel);
        ExtraDataDownloadActivity.getRes2ptSmallToggle(holder.activity).setTextOff(rightLabel);
        ExtraDataDownloadActivity.getRes2ptSmallToggle(holder.activity).setChecked(ExtraDataDownloadActivity.isLightSelected());
        ExtraDataDownloadActivity.getRes2ptInnerToggle(holder.activity).setText(statusText);
        ExtraDataDownloadActivity.getRes2ptInnerToggle(holder.activity).setTextOn(statusText);
        ExtraDataDownloadActivity.getRes2ptInnerToggle(holder.activity).setTextOff(statusText);
        // Same for storage: inner is checked when external storage is not selected, and external
        // when it is.
        ExtraDataDownloadActivity.getRes2ptInnerToggle(holder.activity).setChecked(!ExtraDataDownloadActivity.isExternalStorageSelected());
        ExtraDataDownloadActivity.getRes2ptExternalToggle(holder.activity).setTextOn(sdLabel);
        ExtraDataDownloadActivity.getRes2ptExternalToggle(holder.activity).setTextOff(sdLabel);
        ExtraDataDownloadActivity.getRes2ptExternalToggle(holder.activity).setChecked(ExtraDataDownloadActivity.isExternalStorageSelected());
        // Mode 0 is Context.MODE_PRIVATE; a missing sd_card_flag reads as false and hides the
        // storage row.
        SharedPreferences prefs = this.holder.activity.getSharedPreferences("sd_status_pref", 0);
        if (prefs.getBoolean("sd_card_flag", false)) {
            ExtraDataDownloadActivity.getRes2ptPlaceLayout(holder.activity).setVisibility(View.VISIBLE);
            ExtraDataDownloadActivity.getRes2ptSdDelayNotice(holder.activity).setVisibility(View.VISIBLE);
        } else {
            ExtraDataDownloadActivity.getRes2ptPlaceLayout(holder.activity).setVisibility(View.GONE);
            ExtraDataDownloadActivity.getRes2ptSdDelayNotice(holder.activity).setVisibility(View.GONE);
        }
        // Backgrounds follow the same light flag: the selected side gets its on drawable and the
        // other its off drawable.
        if (ExtraDataDownloadActivity.isLightSelected()) {
            ExtraDataDownloadActivity.getRes2ptSmallToggle(holder.activity).setBackground(ContextCompat.getDrawable(holder.activity, R.drawable.dialog_btn_right_on));
            ExtraDataDownloadActivity.getRes2ptLargeToggle(holder.activity).setBackgroundDrawable(holder.activity.getResources().getDrawable(R.drawable.dialog_btn_left_off));
        } else {
            ExtraDataDownloadActivity.getRes2ptLargeToggle(holder.activity).setBackground(ContextCompat.getDrawable(holder.activity, R.drawable.dialog_btn_left_on));
            ExtraDataDownloadActivity.getRes2ptSmallToggle(holder.activity).setBackgroundDrawable(holder.activity.getResources().getDrawable(R.drawable.dialog_btn_right_off));
        }
        // Runs after the preference check and wins over it: with sd_card_flag true but sdLabel
        // equal to the no-SD text, the place layout and notice end up GONE. In that case the inner
        // side is drawn on and the external label red (-65536 is opaque red), whatever the
        // external flag says.
        if (sdLabel.equals(holder.activity.getString(R.string.dialog_dl_res_place_btn_sd_none))) {
            ExtraDataDownloadActivity.getRes2ptInnerToggle(holder.activity).setBackground(ContextCompat.getDrawable(holder.activity, R.drawable.dialog_btn_left_on));
            ExtraDataDownloadActivity.getRes2ptExternalToggle(holder.activity).setBackground(ContextCompat.getDrawable(holder.activity, R.drawable.dialog_btn_nosd));
            ExtraDataDownloadActivity.getRes2ptExternalToggle(holder.activity).setTextColor(-65536);
            ExtraDataDownloadActivity.getRes2ptPlaceLayout(holder.activity).setVisibility(View.GONE);
            ExtraDataDownloadActivity.getRes2ptSdDelayNotice(holder.activity).setVisibility(View.GONE);
        } else if (ExtraDataDownloadActivity.isExternalStorageSelected()) {
            ExtraDataDownloadActivity.getRes2ptExternalToggle(holder.activity).setBackground(ContextCompat.getDrawable(holder.activity, R.drawable.dialog_btn_right_on));
            ExtraDataDownloadActivity.getRes2ptExternalToggle(holder.activity).setTextColor(-1);
            ExtraDataDownloadActivity.getRes2ptInnerToggle(holder.activity).setBackground(ContextCompat.getDrawable(holder.activity, R.drawable.dialog_btn_left_off));
        } else {
            ExtraDataDownloadActivity.getRes2ptInnerToggle(holder.activity).setBackground(ContextCompat.getDrawable(holder.activity, R.drawable.dialog_btn_left_on));
            ExtraDataDownloadActivity.getRes2ptExternalToggle(holder.activity).setBackground(ContextCompat.getDrawable(holder.activity, R.drawable.dialog_btn_right_off));
            ExtraDataDownloadActivity.getRes2ptExternalToggle(holder.activity).setTextColor(-1);
        }
        // Shown last, so the dialog appears with every label, state and background already set.
        ExtraDataDownloadActivity.getRes2ptDialog(holder.activity).show();
    }

    UpdateDownloadButtonsRunnable(
            final ActivityHolder holder,
            final String text,
            final String leftLabel,
            final String rightLabel,
            final String statusText,
            final String sdLabel) {
        this.holder = holder;
        this.text = text;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.statusText = statusText;
        this.sdLabel = sdLabel;
    }
}
