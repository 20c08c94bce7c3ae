/*
 * Builds the HTTP User-Agent string from a lazily created process-wide instance. setBaseAgent must
 * run first, because until then getUserAgent returns null. An optional key, kept in memory and in
 * the app-private file exua, is appended as " gpua_" plus the key.
 */
package app.download;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import app.utils.DebugLog;
import net.dalrivik.portal.activity.BaseActivity;

public final class UserAgentProvider {
	private static UserAgentProvider instance;
	private String baseAgent = null;
	private String agentKey = null;
	
	public final String getUserAgent() {
		if (this.baseAgent == null)
			return null;
		// The key is read lazily from the first line of exua. If the file is missing or empty, the
		// key stays null and the read is retried on the next call.
		if (this.agentKey == null) {
			DebugLog.logDebug("getUaKeyFromFile");

			try {
				DebugLog.logDebug("exua");
				FileInputStream fis = BaseActivity.getAppContext().openFileInput("exua");
				InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
				try (BufferedReader buffreader = new BufferedReader(isr)) {
					String key = buffreader.readLine();
					this.agentKey = key;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}		
		// For example, base "App/1 Model" and key "abc123def456" give "App/1 Model
		// gpua_abc123def456".
		return this.baseAgent + (this.agentKey != null ? " gpua_" + this.agentKey : "");
	}
	
	public final void saveAgentKey(String agentKey) {
		this.agentKey = agentKey;
		// The key is kept in memory whatever its form, but only a key of exactly 12 ASCII letters
		// or digits is written to the file. A null key throws a NullPointerException here.
		if (this.agentKey.matches("^[a-zA-Z0-9]{12}$")) {
			String key = this.agentKey;
			DebugLog.logDebug("setUaKeyToFile:" + key);

			try {
				DebugLog.logDebug("exua");
				try (FileOutputStream fos = BaseActivity.getAppContext().openFileOutput("exua", Context.MODE_PRIVATE)) {
					fos.write(key.getBytes());
					fos.flush();
					// sync forces the bytes to storage before the stream closes.
					fos.getFD().sync();
				}
				DebugLog.logDebug( "UserAgent setUaKeyToFile exua : " + key);
			} catch (IOException ex) {
				ex.printStackTrace();
				DebugLog.logDebug("UserAgent setUaKeyToFile : false");
			}
		}
	}
	
	private UserAgentProvider() {
	}
	
	public static UserAgentProvider getInstance() {
		if (instance == null)
			instance = new UserAgentProvider();
		return instance;
	}
	
	public final void setBaseAgent(String baseAgent) {
		// The device model is appended, so "App/1" becomes "App/1 " followed by Build.MODEL.
		this.baseAgent = baseAgent+ " " + Build.MODEL;
	}
}
