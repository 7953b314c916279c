/*
 * Gathers device facts for the SDK: a persistent device identifier, screen shape and size, OS and
 * build strings, carrier and connection type, root and emulator hints, and hashing helpers. Most
 * methods are independent static reads of Android system services, Build fields or resources.
 * getUDID and wrapperGetUDID share one preference entry, "zalosdk_payment_uuid" in "zacPref". Once
 * a random UUID is stored there, later calls return it whenever the telephony id is unavailable.
 * Root detection chains three checks, and the last one starts a process through the nested
 * ExecShell.
 */
package com.ralravel.zalo.zalosdk.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.ralravel.zalo.devicetrackingsdk.ZPermissionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class DeviceHelper {

	/**
	 * Returns the telephony device id when it can be read. Otherwise it returns the stored random
	 * UUID, creating and committing one on first use so that later calls get the same value.
	 */
	private static String wrapperGetUDID(Context context) {
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		String udid = null;
		try {
			udid = telephonyManager == null ? null : telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			// recent Android keeps the device id from apps: the generated one is used
		}
		// A null id covers three cases here: there is no telephony service, a SecurityException
		// was thrown, or the service itself returned null.
		if(udid == null) {
			String payment_udid = null;
			SharedPreferences pref = context.getSharedPreferences("zacPref", Context.MODE_PRIVATE);
			payment_udid = pref.getString("zalosdk_payment_uuid", null);
			// isEmpty also treats a stored empty string as missing, so that value is replaced by a
			// fresh UUID.
			if(TextUtils.isEmpty(payment_udid)) {
				//Random generate
	    		payment_udid = UUID.randomUUID().toString();
				
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("zalosdk_payment_uuid", payment_udid);
				// commit writes synchronously, so the new UUID is persisted before it is returned.
				edit.commit();
			}
			udid = payment_udid;
		}
		
		return udid;
	}
	
	/**
	 * Get device uuid/udid
	 * 
	 * @param context
	 * @return
	 */
	public static String getUDID(Context context) {

		String udid = "";
			
		// From Android M on, the phone-state permission is checked first. Without it, the
		// telephony call is skipped and only the stored UUID is used. Before M, permissions are
		// granted at install time, so wrapperGetUDID is called directly.
		if(ZPermissionManager.isAndroidMOrHigher()) {
			if(ZPermissionManager.isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
				udid = wrapperGetUDID(context);
			} else {
				String payment_udid = null;
				SharedPreferences pref = context.getSharedPreferences("zacPref", Context.MODE_PRIVATE);
				payment_udid = pref.getString("zalosdk_payment_uuid", null);
				if(TextUtils.isEmpty(payment_udid)) {
					//Random generate
					payment_udid = UUID.randomUUID().toString();
					
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("zalosdk_payment_uuid", payment_udid);
					edit.commit();
				}
				udid = payment_udid;
			}
			return udid;
			
		} else { // pre-M lay deviceId
	        udid = wrapperGetUDID(context);
			return udid;
		}
		
		
	}
	
	/**
	 * Check activity fullscreen or not
	 * @param activity
	 * @return
	 */
	public static boolean isFullScreen(Activity activity) {
		
		// FLAG_FULLSCREEN is a single bit in the window's layout flags; the mask ignores every
		// other flag that is set.
		return ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}
	
	/**
	 * Check app run on tablet or not
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isTablet(Context context) {
		// The mask keeps only the size bits. The size constants ascend from small through normal
		// and large to xlarge, so ">= LARGE" accepts both large and xlarge screens.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Convert pixel to dp
	 * 
	 * @param context
	 * @param px
	 * @return
	 */
	public static float dpFromPx(Context context, float px) {
	    // density is the pixels-per-dp factor, so 300 px at density 2.0 gives 150 dp.
	    return px / context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Convert dp to pixel
	 * 
	 * @param context
	 * @param dp
	 * @return
	 */
	public static float pxFromDp(Context context, float dp) {
		// This is the inverse of dpFromPx: 150 dp at density 2.0 gives 300 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Check if current screen orientation is portrait or not
	 * 
	 * @param activity
	 * @return
	 */
	public static boolean isScreenPortrait(Activity activity) {
		
		// Rotation alone does not give the orientation. It is compared with the current width and
		// height below to infer whether the device's natural orientation is portrait.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
		
		boolean isPortrait;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
            (rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) && width > height) {
            // Natural portrait: rotations 0 and 180 are portrait, and 90 and 270 are landscape.
            // For example, rotation 0 with 1080 wide by 1920 high enters this branch and returns
            // true.
            switch(rotation) {
                case Surface.ROTATION_0:
                    isPortrait = true;
                    break;
                case Surface.ROTATION_90:
                    isPortrait = false;
                    break;
                case Surface.ROTATION_180:
                    isPortrait = true;
                    break;
                case Surface.ROTATION_270:
                    isPortrait = false;
                    break;
                default:
                	isPortrait = true;
                	break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            // Natural landscape or a square screen flips the mapping. For example, rotation 90
            // with 800 wide by 1280 high lands here and returns true. A square screen always comes
            // here, because neither dimension is larger.
            switch(rotation) {
                case Surface.ROTATION_0:
                    isPortrait = false;
                    break;
                case Surface.ROTATION_90:
                    isPortrait = true;
                    break;
                case Surface.ROTATION_180:
                    isPortrait = false;
                    break;
                case Surface.ROTATION_270:
                    isPortrait = true;
                    break;
                default:
                	isPortrait = false;
                	break;
            }
        }
		
		
		return isPortrait;
	}
	
	/**
	 * Get device current screen size 
	 * Small/Normal/Large/Xlarge
	 * 
	 * @param context
	 * @return
	 */
	public static String getScreenSize(Context context) {
		String size;
		
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		// After masking, only the size bits remain, so the switch compares against the size
		// constants alone. A value matching none of them reports "unknown".
		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
		
		switch (screenLayout) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				size = "small";
				break;
		    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		    	size = "normal";
		        break;
		    case Configuration.SCREENLAYOUT_SIZE_LARGE:
		    	size = "large";
		        break;
		    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
		        size = "xlarge";
		        break;
		    default:
		    	size = "unknown";
		        break;
		}
		
		return size;
	}
	
	private static String getDisplayWidth(DisplayMetrics displayMetrics) {
		
		// The pixel count becomes a plain decimal string such as "1080". It is sanitized like
		// every other reported value.
		String display_width = String.valueOf(displayMetrics.widthPixels);
		return sanitizeString(display_width);
	}
	
	private static String getDisplayHeight(DisplayMetrics displayMetrics) {
		
	    String display_height = String.valueOf(displayMetrics.heightPixels);
		return sanitizeString(display_height);
	}
	
	private static String sanitizeString(String string) {
		return sanitizeString(string, "unknown");
	}
	
	/**
	 * The fallback is applied both before and after whitespace is stripped. So null, "" and
	 * all-whitespace input all yield the fallback: " 12 0 " becomes "120", while "   " becomes
	 * "unknown".
	 */
	private static String sanitizeString(String string, String fallback) {
		String rtn = string;
		if(TextUtils.isEmpty(rtn)) {
			rtn = fallback;
		}
		rtn = rtn.replaceAll("\\s","");
		if(TextUtils.isEmpty(rtn)) {
			rtn = fallback;
		}
		return rtn;
	}

	/**
	 * Reads the whole text of the interface's sysfs address file and returns it unmodified, so any
	 * trailing newline stays. It returns null when the file cannot be opened or read.
	 */
	protected static String loadAddress(String interfaceName) {  
	        BufferedReader reader = null;
	        try {  
	            // pathname
	            String filename = "/sys/class/net/" + interfaceName + "/address";
	            // Read file content
	            StringBuilder fileData = new StringBuilder(1000);
	            reader = new BufferedReader(new FileReader(
	                    filename),
	                    1024);
	            char[] buf = new char[1024];
	            int numRead;

	            while ((numRead = reader.read(buf)) != -1) {
	                String readData = String.valueOf(buf, 0, numRead);

	                fileData.append(readData);
	            }
	            return fileData.toString();
	        } catch (IOException e) {
	        } finally {
	            // The reader is closed in finally on both the success and the failure path, and an
	            // error during close is ignored.
	            if (reader != null) {
	                try {
	                    reader.close();
	                } catch (IOException e) {
	                }
	            }
	        }

	        // default
	        return null;
	}
	
	protected static String getAndroidId(Context context) {
		// Android ID (change on factory reset)
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * The result takes three forms: the telephony id, "" when there is no telephony service, or
	 * null. It is null when the permission is missing on M or later, or when a SecurityException
	 * is thrown.
	 */
	protected static String getDeviceId(Context context) {
		// IMEI
	    String deviceId;
		
		if(ZPermissionManager.isAndroidMOrHigher()) {
			if(ZPermissionManager.isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				
		        if (tm == null) {
		        	deviceId = "";
		        } else {
		        	try {
		        		deviceId = tm.getDeviceId();
		        	} catch (SecurityException e) {
		        		deviceId = null;
		        	}
		        }
			} else {
				deviceId = null;
			}
		} else {
			//IMEI or MEID for CDMA
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			
	        if (tm == null) {
	        	deviceId = "";
	        } else {
	        	deviceId = tm.getDeviceId();
	        }
		}
    	
    	    	
        return deviceId;
	}
	
	protected static String getModel() {
		return android.os.Build.MODEL;
	}
	
	/**
	 * Uses reflection to find the VERSION_CODES constant whose value equals SDK_INT; for SDK_INT
	 * 23 this yields "M". It stops at the first match and returns null if none matches.
	 */
	protected static String getOSName() { // Android name as string
		String fieldName = null;
		for (Field field : android.os.Build.VERSION_CODES.class.getFields()) {
            try {
                // The fields are static, so the object passed to getInt is ignored.
                int fieldValue = field.getInt(new Object());
                if (fieldValue == android.os.Build.VERSION.SDK_INT) {
                    fieldName = field.getName();
                    break;
                }
            } catch (IllegalArgumentException | IllegalAccessException | NullPointerException ignore) {
            }
        }
        
        return fieldName;
	}
	
	protected static String getOSVersion() {
		return android.os.Build.VERSION.RELEASE; // OS version (6.0)
	}
	
	protected static String getBrand() {
		return android.os.Build.BRAND; // Brand
	}
	
	protected static String getManufacturer() {
		return android.os.Build.MANUFACTURER; // Manufacturer
	}
	
	protected static String getProduct() {
		return android.os.Build.PRODUCT; // Product
	}
	
	/**
	 * Reports the width from the resources' display metrics, in pixels, as a string.
	 */
	protected static String getScreenWidth(Context context) { // Screen width
		String width = "";
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		width = getDisplayWidth(dm);
		return width;
	}
	
	protected static String getScreenHeight(Context context) { // Screen height
		String height = "";
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		height = getDisplayHeight(dm);
		
		return height;
	}
	
	/**
	 * Returns the network operator code, which is the MCC followed by the MNC. It returns null
	 * when there is no telephony service, or on M and later when the phone-state permission is not
	 * granted.
	 */
	public static String getCarrierCode(Context context) {
		
		String carrierCode = null; // Carrier code
		
		if(ZPermissionManager.isAndroidMOrHigher()) {
			if(ZPermissionManager.isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			    
	            if (tm != null) {
	                carrierCode = tm.getNetworkOperator();
	            }
			}
			
		} else {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		    
            if (tm != null) {
                carrierCode = tm.getNetworkOperator();
            }
		}
		
		return carrierCode;
	}
	
	public static String getConnection(Context context) {
        // The result stays null when there is no manager, no active network, or an active network
        // of a type other than Wi-Fi or mobile, such as Ethernet.
        String connection = null; // Connection type: wifi/carrier
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                // Do networkInfo != null before calling getType() else you get
                // NullPointerException when no connectivity
                int type = info.getType();
                if (type == ConnectivityManager.TYPE_WIFI)
                    connection = "wifi";
                else if (type == ConnectivityManager.TYPE_MOBILE)
                    connection = "carrier";
            }
        }
        
		return connection;
	}
	
	protected static String sha1(String input) {
	    return hash(input, "sha1");
	}
	
	protected static String md5(String input) {
	    return hash(input, "md5");
	}
	
	/**
	 * Any failure, such as an unknown algorithm name or an encoding error, is swallowed, and the
	 * method returns "". Before Gingerbread, the charset is looked up by its name string instead
	 * of a Charset object.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static String hash(String input, String method) {
	    
	    String result = "";
	    try {
	        byte[] bytes;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	            bytes = input.getBytes(Charset.forName("UTF-8"));
	        } else {
	            bytes = input.getBytes("UTF-8");
	        }
	        MessageDigest messageDigest = MessageDigest.getInstance(method);
	        messageDigest.update(bytes, 0, bytes.length);
	        bytes = messageDigest.digest();
	        result = convertToHex(bytes);
	    } catch (Exception ex) {

	    }

	    return result;
	}
	
	private static String convertToHex(byte[] bytes) {
	    // Signum 1 makes BigInteger read the bytes as unsigned. The format width is two hex digits
	    // per byte, so leading zeros survive: a 16-byte MD5 digest uses "%032x" and always gives
	    // 32 characters.
	    BigInteger bigInt = new BigInteger(1, bytes);
	    String formatString = "%0" + (bytes.length << 1) + "x";
	    return String.format(formatString, bigInt);
	}
	
	public static boolean isDeviceRooted() {
		// The checks short-circuit, so the process-spawning third check runs only when the first
		// two both return false.
		return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
	}
	
	private static boolean checkRootMethod1() {
		boolean result = false;
		
		String buildTags = Build.TAGS;
        // A "test-keys" tag marks a build signed with test keys rather than release keys.
        if (buildTags != null && buildTags.contains("test-keys")) {
        	result = true;
        }
        
        return result;
	}
	
	private static boolean checkRootMethod2() {
		boolean result = false;
		try {
            // This check only looks for the presence of that APK file; any exception counts as not
            // found.
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
            	result = true;
            }
        } catch (Exception e) {
        	result = false;
        }
		
		return result;
	}
	
	private static boolean checkRootMethod3() {
        // Any output line from "which su" counts as a hit. A null result, meaning the process
        // could not start, counts as not found.
        ArrayList<String> found = new ExecShell().executeCommand(ExecShell.SHELL_CMD.check_su_binary);
        return found != null && !found.isEmpty();
    }
	
	/**
	 * Runs one fixed command and collects its standard output line by line.
	 */
	private static class ExecShell {
		
		public enum SHELL_CMD {
	        /**
	         * The array is passed straight to exec as the program and its arguments, without a
	         * shell interpreting it.
	         */
	        check_su_binary(new String[] { "/system/xbin/which", "su" });
	        

	        String[] command;

	        SHELL_CMD(String[] command) {
	            this.command = command;
	        }
	    }
 
		public ArrayList<String> executeCommand(SHELL_CMD shellCmd) {
	        String line = null;
	        ArrayList<String> fullResponse = new ArrayList<String>();
	        Process localProcess = null;
	        try {
	            localProcess = Runtime.getRuntime().exec(shellCmd.command);
	        } catch (Exception e) {
	            return null;
	        }
	        BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
	        try {
	            while ((line = in.readLine()) != null) {
	                fullResponse.add(line);
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            try {
	                in.close();
	            } catch (IOException e) {
	            }
	            // The process is destroyed after reading. If a read fails, the lines collected so
	            // far are still returned.
	            localProcess.destroy();
	        }
	        return fullResponse;
	    }
	}
	
	/**
	 * Returns def for null or non-numeric input, so parseInt("12a", 5) gives 5.
	 */
	protected static int parseInt(String str, int def) {
		int res = def;
		try {
			res = Integer.parseInt(str);
		}
		catch (Exception e) {
			
		}
		
		return res;
	}
	
	protected static String randString128() {
		SecureRandom random = new SecureRandom();
		// BigInteger(128, random) is uniform over 0 to 2^128 - 1. toString(16) drops leading
		// zeros, so the length varies, with at most 32 hex digits.
		return new BigInteger(128, random).toString(16);
	}
	protected static boolean isRunningOnEmulator() {
		// Returns true if any of the listed build fields matches one of the emulator markers.
		if (
				 (Build.PRODUCT != null && (Build.PRODUCT.contains("sdk")
						 || Build.PRODUCT.contains("vbox86p")))
				 || (Build.MODEL != null && Build.MODEL.contains("sdk"))
				 || (Build.HARDWARE != null && (Build.HARDWARE.equalsIgnoreCase("goldfish")
						 || Build.HARDWARE.equalsIgnoreCase("goldfish")))
				 || (Build.FINGERPRINT != null && (Build.FINGERPRINT.startsWith("generic")))

						) return true;
		
		return false;
	}

	/**
	 * Truncates down to the start of the hour in the default time zone, never rounding up:
	 * 10:47:13.500 becomes 10:00:00.000 on the same day.
	 */
	protected static long clampTimestampToNearestHour(long timestamp) {
    	Date date = new Date(timestamp);
    	Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        Calendar newCal = Calendar.getInstance();
        newCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 
        		cal.get(Calendar.HOUR_OF_DAY), 0, 0);
        // The six-argument set leaves the milliseconds from getInstance's current time in place,
        // so they are cleared here.
        newCal.set(Calendar.MILLISECOND, 0);
        
        return newCal.getTimeInMillis();
    }
}
