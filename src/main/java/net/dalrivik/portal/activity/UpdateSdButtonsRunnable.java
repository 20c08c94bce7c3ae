/*
 * Fills in and shows the storage confirmation dialog: an inner and an external toggle whose
 * checked states and backgrounds follow the activity's static external storage choice. rightLabel
 * labels the external toggle and also marks the no-SD case when it equals the no-SD string. That
 * case forces the inner side on and the external side red, and hides the place layout and SD delay
 * notice. Otherwise those two views follow sd_card_flag in the sd_status_pref preferences.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity.ActivityHolder;

import androidx.core.content.ContextCompat;
import android.content.SharedPreferences;
import android.view.View;

import net.dalrivik.gp.ps007c.R;

final class UpdateSdButtonsRunnable implements Runnable {
    final ActivityHolder holder;
    final String text;
    final String leftLabel;
    final String rightLabel;

    @Override
    public final void run() {
        // The loading dialog is closed before the confirmation dialog is filled and then shown at
        // the end.
        ExtraDataDownloadActivity.dismissLoadingDialog(holder.activity);
        ExtraDataDownloadActivity.getConfirmDialogText(holder.activity).setText(text);
        // The label is set for both states, so the text is the same whether the toggle is checked
        // or not.
        ExtraDataDownloadActivity.getConfirmInnerToggle(holder.activity).setTextOn(leftLabel);
        ExtraDataDownloadActivity.getConfirmInnerToggle(holder.activity).setTextOff(leftLabel);
        // Both toggles read one flag, negated and plain, so exactly one is checked.
        ExtraDataDownloadActivity.getConfirmInnerToggle(holder.activity).setChecked(!ExtraDataDownloadActivity.isExternalStorageSelected());
        ExtraDataDownloadActivity.getConfirmExternalToggle(holder.activity).setTextOn(rightLabel);
        ExtraDataDownloadActivity.getConfirmExternalToggle(holder.activity).setTextOff(rightLabel);
        ExtraDataDownloadActivity.getConfirmExternalToggle(holder.activity).setChecked(ExtraDataDownloadActivity.isExternalStorageSelected());
        // Mode 0 is Context.MODE_PRIVATE; without a stored sd_card_flag the row stays hidden.
        SharedPreferences prefs = this.holder.activity.getSharedPreferences("sd_status_pref", 0);
        if (prefs.getBoolean("sd_card_flag", false)) {
            ExtraDataDownloadActivity.getConfirmPlaceLayout(holder.activity).setVisibility(View.VISIBLE);
            ExtraDataDownloadActivity.getSdDelayNotice(holder.activity).setVisibility(View.VISIBLE);
        } else {
            ExtraDataDownloadActivity.getConfirmPlaceLayout(holder.activity).setVisibility(View.GONE);
            ExtraDataDownloadActivity.getSdDelayNotice(holder.activity).setVisibility(View.GONE);
        }
        // Checked after the preference lookup and overrides it: sd_card_flag true with a no-SD
        // rightLabel still ends with both views GONE. 0xffff0000 is opaque red text on the no-SD
        // background.
        if (rightLabel.equals(holder.activity.getString(R.string.dialog_dl_res_place_btn_sd_none))) {
            ExtraDataDownloadActivity.getConfirmInnerToggle(holder.activity).setBackground(ContextCompat.getDrawable(holder.activity, R.drawable.dialog_btn_left_on));
            ExtraDataDownloadActivity.getConfirmExternalToggle(holder.activity).setBackground(ContextCompat.getDrawable(holder.activity, R.drawable.dialog_btn_nosd));
            ExtraDataDownloadActivity.getConfirmExternalToggle(holder.activity).setTextColor(0xffff0000);
            ExtraDataDownloadActivity.getConfirmPlaceLayout(holder.activity).setVisibility(View.GONE);
            ExtraDataDownloadActivity.getSdDelayNotice(holder.activity).setVisibility(View.GONE);
        } else if (ExtraDataDownloadActivity.isExternalStorageSelected()) {
            ExtraDataDownloadActivity.getConfirmExternalToggle(holder.activity).setBackground(ContextCompat.getDrawable(holder.activity, R.drawable.dialog_btn_right_on));
            ExtraDataDownloadActivity.getConfirmExternalToggle(holder.activity).setTextColor(0xffffffff);
            ExtraDataDownloadActivity.getConfirmInnerToggle(holder.activity).setBackground(ContextCompat.getDrawable(holder.activity, R.drawable.dialog_btn_left_off));
        } else {
            ExtraDataDownloadActivity.getConfirmInnerToggle(holder.activity).setBackground(ContextCompat.getDrawable(holder.activity, R.drawable.dialog_btn_left_on));
            ExtraDataDownloadActivity.getConfirmExternalToggle(holder.activity).setBackground(ContextCompat.getDrawable(holder.activity, R.drawable.dialog_btn_right_off));
            ExtraDataDownloadActivity.getConfirmExternalToggle(holder.activity).setTextColor(0xffffffff);
        }
        ExtraDataDownloadActivity.getConfirmDialog(holder.activity).show();
    }

    UpdateSdButtonsRunnable(
            final ActivityHolder holder,
            final String text,
            final String leftLabel,
            final String rightLabel) {
        this.holder = holder;
        this.text = text;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
    }
}
