/*
 * Static lifecycle hooks for the SDK. Only onCreate does any work; the other hooks are empty.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

public class ZaloWrapper {
	
	public static void onCreate(Activity activity) {
		ZaloSDK.Instance.getDeviceId();
		// Appending an empty string turns the user id into a String. The device id fetched above
		// is discarded.
		ZaloSDK.Instance.submitAppUserData(ZaloSDK.Instance.getZaloId() + "", "gsn",
                "zalo", "appUTMSource", null);
	}
	
	public static void onAcitivityResult(int requestCode, int resultCode, Intent intent) {
		
	}
	
	public static void onResume(Activity activity) {
		
	}
	
	public static void onSaveInstanceState(Bundle outState) {
		
	}
	
	public static void setDialogCallback() {
	}
}
