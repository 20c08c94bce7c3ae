/*
 * Static entry point for the exchange, and it must be initialised with init before any other call.
 * sendSync stores the request and starts snwCommActivity for a result, while sendASync hands the
 * data straight to the portal service. The public static fields carry shared state: the request,
 * the error code, message and target, and the cancel flag. snwCommActivity and CommResultTask read
 * and reset these fields.
 */
package net.dalrivik.snwComm;

import android.app.Activity;
import android.content.Intent;

import net.dalrivik.snwbp.snwPortalService;

public class snwComm {
	private static Activity activity;
	private static snwPortalService portalService;

	public native static int snwCommCheckResponse(int status, byte[] data, boolean isASync);
	public native static int snwCommGetAppID();
	public native static void snwCommSetToken(byte[] in);

	public static void init(Activity parentActivity, snwPortalService service) {
		activity = parentActivity;
		portalService = service;
		appId = snwCommGetAppID();
	}
	
	public static int getAppID() {
		return appId;
	}

	/**
	 * When a target is set, this opens that screen in the portal package with the app id and
	 * package name, finishes the caller and clears the target. A non-null errorMessage also
	 * finishes the caller.
	 */
	public static void onActivityResult() {
		if (targetActivity != null && !"".equals(targetActivity)) {
			Intent intent = new Intent();
			intent.putExtra("app_id", appId);
			intent.putExtra("package_name", activity.getPackageName());
			// The class name is formed by appending targetActivity to a fixed package prefix.
			intent.setClassName("net.dalrivik.gp.portal", "net.dalrivik.gp.portal.activity." + targetActivity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			activity.finish();
			targetActivity = null;
		}
		if (errorMessage != null) {
			activity.finish();
		}
	}

	public static void sendASync(int appId, byte[] inData) {
		cancelled = false;
		portalService.send(inData);	
	}

	public static void sendSync(int appId, byte[] inData) {
		// snwCommActivity.onCreate reads this: null means it shows the error dialog at once
		// instead of binding.
		requestData = inData;
		cancelled = false;
		Intent intent = new Intent(activity.getApplicationContext(), snwCommActivity.class);
		// The appId parameter, not the stored appId, becomes the request code.
		activity.startActivityForResult(intent, appId);
	}

	public static void setErrorMessage(int errorCode, String message, String targetActivity) {
		snwComm.errorCode = errorCode;
		snwComm.errorMessage = message;
		snwComm.targetActivity = targetActivity;
	}

	public static byte[] requestData = null;

	public static String errorMessage = null;
	public static int errorCode = 0;
	public static String targetActivity = null;
	private static int appId = 0;
	/**
	 * The activity and CommResultTask check this flag; both send methods reset it.
	 */
	public static boolean cancelled = false;
	public static boolean skipResponseCheck = false;
}
