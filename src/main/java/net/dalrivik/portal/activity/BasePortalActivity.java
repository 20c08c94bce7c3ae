package net.dalrivik.portal.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import app.download.PreferenceRouter;
import app.utils.ContentPaddingHelper;

public abstract class BasePortalActivity extends BaseActivity {
    private boolean lastStatus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity.onCreate runs first, so build type, user agent and preferences are ready
        // before initViews.
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // portrait only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Remove title bar
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //one time initializers
        initViews();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // key events are passed through unchanged
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            }
        } else {
            event.getAction();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Every plain finish() ends with RESULT_CANCELED, which skips onSuccess and onCleanup.
     */
    @Override
    public final void finish() {
        finishWithResult(RESULT_CANCELED);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshStatus();
    }

    /*
     * Sets the result and finishes; on RESULT_OK runs onSuccess and onCleanup first.
     */
    public final void finishWithResult(int resultCode) {
        // The result is set before the callbacks run, so they cannot be cut short by it, and it
        // always carries null data.
        setResult(resultCode, null);

        if (resultCode == RESULT_OK) {
            onSuccess();
            onCleanup();
        }
        super.finish();
    }

    /**
     * Padding is applied again only when the full-scale flag changes; lastStatus starts false, so
     * a first value of false applies nothing.
     */
    protected final void refreshStatus() {
        PreferenceRouter pref = new PreferenceRouter(this);
        boolean status = pref.isFullScale();
        if (lastStatus != status) {
            // Nothing needs to run after the padding is applied.
            ContentPaddingHelper.applyPadding(status, this, new NoOpRunnable());
        }
        lastStatus = status;
    }

    /*
     * Called once from onCreate.
     */
    protected abstract void initViews();

    /*
     * Called from finishWithResult on RESULT_OK, before onCleanup().
     */
    protected abstract void onSuccess();

    /*
     * Called from finishWithResult on RESULT_OK, after onSuccess().
     */
    protected abstract void onCleanup();
}
