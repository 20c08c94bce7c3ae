/*
 * Base activity whose onCreate saves the application context in a static field and sets the build
 * type from the launching intent. It also copies user-agent extras into UserAgentProvider and
 * writes an SD-card flag and two key strings to private preferences. getAppContext returns null
 * until some BaseActivity has been created.
 */
package net.dalrivik.portal.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppConfig;
import app.download.UserAgentProvider;
import app.utils.DebugLog;

import java.io.File;

public class BaseActivity extends AppCompatActivity {

    private static volatile Context appContext;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logDebug(" ENV.isGP = true ");
        appContext = getApplicationContext();
        initBuildVariables();
        // Both extras must be present; if only one is sent, neither value is stored.
        if (getIntent() != null && getIntent().hasExtra("extra_uakey") && getIntent().hasExtra("extra_useragent")) {
            UserAgentProvider.getInstance().saveAgentKey(getIntent().getStringExtra("extra_uakey"));
            UserAgentProvider.getInstance().setBaseAgent(getIntent().getStringExtra("extra_useragent"));
        }

        SharedPreferences pref = getSharedPreferences("sd_status_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // a second external files dir means removable storage is present
        File[] externalFilesDirs = getApplicationContext().getExternalFilesDirs(null);
        boolean isSDPresent = false;
        if (externalFilesDirs.length > 1) {
            try {
                DebugLog.logDebug("isSD::true : " + externalFilesDirs[1].getAbsolutePath());
                isSDPresent = true;
            } catch (Exception ex) {
                isSDPresent = false;
            }
        } else {
            // A single entry means only primary storage exists, so the flag stays false.
            DebugLog.logDebug("isSD::true : false : 1");
        }
        // commit writes synchronously, so the flag is saved before onCreate continues.
        editor.putBoolean("sd_card_flag", isSDPresent).commit();

        SharedPreferences prefChiper = getSharedPreferences("chiper_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorChiper = prefChiper.edit();

        // Both strings are rewritten on every onCreate, replacing any earlier values.
        editorChiper.putString("common_chiper_key", "COMMON_CIPHER_KEY_PLACEHOLDER___");
        editorChiper.putString("extra_chiper_key", "EXTRA_CIPHER_KEY_PLACEHOLDER____");
        editorChiper.commit();

    }

    public static Context getAppContext() {
        return appContext;
    }


    protected void initBuildVariables() {
        // build selection
        if (getIntent() != null && getIntent().hasExtra("extra_build")) {
            // A missing extra and an explicit 0 both leave build type 0.
            AppConfig.setBuildType(getIntent().getIntExtra("extra_build", 0));
        } else {
            AppConfig.setBuildType(0);
        }
        DebugLog.logDebug("rebuildVarInit::" + AppConfig.buildType + ":" + "unknown");
    }
}
