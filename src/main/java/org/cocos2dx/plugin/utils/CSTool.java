/*
 * Opens a fixed helper app with a caller's message plus device details, or that app's store page
 * when the app cannot be found or launched. startApplication scans the launcher activities, hands
 * the first match to launchComponent, and otherwise falls back to showInMarket.
 */
package org.cocos2dx.plugin.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.cocos2dx.plugin.Platform;

public class CSTool {

  private final String packageHotro = "vng.cs.td.hotro";
  private final String keyContent = "HoTroInterContent";
  private final String keyMyPackage = "PackageName";
  private Context mContext = null;
  private Platform mPlatform = null;
  
  /**
   * Takes the Context from the platform's mContext field, so that field must be set before
   * construction.
   */
  public CSTool(Platform platform) {
      mContext = platform.mContext;
      mPlatform = platform;
  }

  public void startApplication(String content) {
      try {
          Intent intent = new Intent(Intent.ACTION_MAIN);
          intent.addCategory(Intent.CATEGORY_LAUNCHER);
          intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          List<ResolveInfo> resolveInfoList = mContext.getPackageManager().queryIntentActivities(intent, 0);

          // The first launcher activity whose package matches, ignoring case, is launched, and
          // then the method returns.
          for (ResolveInfo rf : resolveInfoList) {
              if (rf.activityInfo.packageName
                      .equalsIgnoreCase(packageHotro)) {
            	  launchComponent(rf.activityInfo.packageName, rf.activityInfo.name, content);
                  return;
              }
          }

          showInMarket(packageHotro);
      } catch (Exception e) {
          // Any exception during the lookup or the launch also opens the store page. An exception
          // thrown by showInMarket here propagates to the caller.
          showInMarket(packageHotro);
      }
  }

  private void launchComponent(String packageName, String className, String sValue) {
	  String DeviceType = mPlatform.getDeviceModel();
      String DeviceOS = "Android";
      String DeviceVersion = mPlatform.getOSVersion();
      String DeviceMemory = String.valueOf(mPlatform.getAvailableRAM());
      
      // sValue is joined directly to the device lines, so "Hi" gives "HiDeviceType: ...". End
      // sValue with a newline to keep them apart.
      String Content = sValue
              + "DeviceType: " + DeviceType + "\n"
              + "DeviceOS:  " + DeviceOS + "\n"
              + "DeviceVersion: " + DeviceVersion + "\n"
              + "DeviceMemory: " + DeviceMemory + "\n";
      
      String myPackage = mContext.getApplicationContext().getPackageName();
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.setComponent(new ComponentName(packageName, className));
      // NEW_TASK is required when mContext is not an Activity.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra(keyContent, Content);
      intent.putExtra(keyMyPackage, myPackage);
      mContext.startActivity(intent);
  }

  private void showInMarket(String packageName) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mContext.startActivity(intent);
  }

}
