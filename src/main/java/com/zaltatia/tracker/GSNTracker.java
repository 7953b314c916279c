/*
 * Collects device and app details once at start-up, then reports install or active, login,
 * install-source, periodic alive and optional debug events as HTTP GET query strings sent to a
 * configurable endpoint. The static entry points forward to one instance created by initTracker,
 * which must run before any other static method. Each send method builds its URL on the UI thread,
 * a TrackerServices task fetches it in the background, and onResponseService acts on the JSON
 * "Result" field. The activity's SharedPreferences keep the install acknowledgement and the
 * pending source across launches, while actionTime, actionType and signature are scratch fields
 * that every URL builder overwrites.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

import com.ralravel.zalo.zalosdk.common.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GSNTracker {

	/**
	 * The full string doubles as the log tag; the short form is sent as the SDKVersion parameter
	 * of alive reports.
	 */
	public static final String SDK_VERSION = "GSNTracker 3.2.1";
	public static final String SDK_VERSION_SHORT = "3.2.1";
	
	/** Log Title */
	private static final String TAG = SDK_VERSION;
	
	/** App Information */
	private static final String APP_OS = "Android";
	private static final String DEFAULT_PARTNER = "GSN";
	
	/** Action Type For Log */
	private static final String ACTION_INSTALL = "INSTALL";
	/**
	 * Each ACTION_* value is sent as actiontype, hashed into the signature, and handed back by
	 * TrackerServices so onResponseService can choose how to treat the reply.
	 */
	private static final String ACTION_LOGIN = "LOGIN";
	private static final String ACTION_ACTIVE_APP = "ACTIVE";
	private static final String ACTION_ALIVE = "ALIVE";
	private static final String ACTION_SOURCE = "SOURCE";
	/**
	 * LOG_* types go only to the debug endpoint through sendLogDebug, and none of them has its own
	 * response handling.
	 */
	public static final String LOG_LOAD_START = "LOAD_START";
	public static final String LOG_LOAD_SUCCESS = "LOAD_SUCCESS";
	public static final String LOG_UPDATE_ERROR = "UPDATE_ERROR";
	public static final String LOG_JS_ERROR = "JS_ERROR";
	public static final String LOG_IMAGE_LOADFAIL = "IMAGE_LOADFAIL";
	public static final String LOG_LOGIN_FAIL = "LOGIN_FAIL";
	
	/** URL */
	private static final String URL_PRODUCT = "https://log-primary.example/TrackClickInstall/log_directclient.php?";
	/**
	 * Every base URL ends in "?" so builders can append "partnerid=..." directly. URL_TEST and
	 * URL_DEBUG_TEST are not final because initApp reassigns them through Utils.getMetaData,
	 * passing the current value as the last argument.
	 */
	private static final String URL_SEA = "https://log-regional.example/TrackClickInstall/log_directclient.php?";
	private static String URL_TEST = "https://203.0.113.28/TrackClickInstall/log_directclient.php?";
	private static final String URL_DEBUG_PRODUCT = "https://log-primary.example/TrackClickInstall/log_direct_debug.php?";
	private static final String URL_DEBUG_SEA = "https://log-primary.example/TrackClickInstall/log_direct_debug.php?";
	private static String URL_DEBUG_TEST = "https://203.0.113.28/TrackClickInstall/log_direct_debug.php?";
	
	/** KEY For Cache */
	private static final String KEY_SOURCE = "gsn_tracker_source_download";
	/**
	 * KEY_SOURCE holds the encoded source until the server acknowledges it, KEY_FIRST_OPEN reads
	 * as true until an INSTALL reply carries Result 1, and KEY_SOURCE_LOG becomes true once the
	 * source is acknowledged.
	 */
	private static final String KEY_FIRST_OPEN = "gsn_tracker_first_time_open";
	private static final String KEY_SOURCE_LOG = "gsn_tracker_source_send_log";
	
	/** Time Alive Log */
	private static final int TIME_REPEAT_LOG_ALIVE_LONG = 120000;
	/**
	 * Delay in milliseconds between alive reports; clear() makes the 30000 value the default.
	 */
	private static final int TIME_REPEAT_LOG_ALIVE_SHORT = 30000;
	
	/** Filter String */
	private static final String FILTER_REPLACE = "";
	/**
	 * Removed from JSON payloads and formatted values: raw carriage return, line feed and pipe,
	 * plus the percent-encoded sequences that follow them in the array.
	 */
	private static final String[] FILTER_STRING = new String[]{"\r", "\n", "|", "%5Cr", "%5Cn", "%7C"};
	
	/** Singleton */
	private static GSNTracker _inst = null;
	
	/** Member */
	protected Activity _activity;
	/**
	 * Application context, used for the content resolver, the Wi-Fi service and meta-data lookups,
	 * so these calls do not depend on the activity.
	 */
	protected Context _context;
	/**
	 * When true, the test URLs are active and clearCache is allowed to wipe the stored keys.
	 */
	protected boolean _testSDK;
	protected boolean _isEnableAliveLog;
	protected boolean _isCacheSource;
	/**
	 * Guards the alive loop so that repeated LOGIN replies start at most one repeating runnable;
	 * it is reset when the loop sees the activity finishing.
	 */
	protected boolean _isStartAliveLog;
	protected Handler _handlerAlive;
	protected Runnable _runnableAlive;
	/**
	 * Read again at each reschedule, so a change takes effect on the next alive tick even while
	 * the loop is running.
	 */
	protected int _timeAliveInterval;
	protected String uniqueId;
	protected String urlRequest;
	protected String urlLog;
	protected String partnerId;
	protected String appName;
	protected String appOS;
	protected String appVersion;
	protected String zName;
	protected String zId;
	/**
	 * Shared scratch fields: each builder sets actionTime and actionType, then computes signature
	 * from them, so the URL and its signature must be produced in one pass.
	 */
	protected String actionTime;
	protected String actionType;
	protected String signature;
	/**
	 * deviceInfo, sourceInfo and accountInfo hold JSON that is already filtered and URL-encoded,
	 * so builders append them without further encoding.
	 */
	protected String deviceInfo;
	protected String sourceInfo;
	protected String accountInfo;
	protected String osVersion;
	protected String deviceModel;
	/**
	 * Off by default; it gates every debug report, both in the builders and again in sendLogDebug.
	 */
	protected boolean isEnableLog;
	
	/** Listener */
	private IGSNListener listener;
	
	/**
	 * params[0] is the URL and params[1] the action type; a missing type becomes "". Any network
	 * failure yields "{}", which has no "Result" key, so onResponseService hits a JSONException
	 * and ignores the reply.
	 */
	private class TrackerServices extends AsyncTask<String, Void, String> {
		/**
		 * Per-task copy of the action type, saved in doInBackground so onPostExecute can pass it
		 * on without reading the outer class's shared actionType.
		 */
		private String actionType = "";
        protected String doInBackground(String... params) {
        	String url = "";
        	String result = "{}";
        	try {
        		url = params[0];
        	} catch(Exception ex) {}
        	try {
        		actionType = params[1];
        	} catch(Exception ex) {
        		actionType = "";
        	}
        	Log.i(TAG, "TrackerService URL : " + url);
        	HttpGet request = new HttpGet(url);
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpResponse response = httpClient.execute(request);
                result = EntityUtils.toString(response.getEntity());
            } catch (Exception ex) {
            	Log.i(TAG, "TrackerServices Error : " + ex.getMessage());
            	result = "{}";
            } finally {
            	// A new DefaultHttpClient is created for every request, so its connection manager
            	// is shut down each time, whether the request succeeded or failed.
            	httpClient.getConnectionManager().shutdown();
            }
            return result;
        }
        
        protected void onPostExecute(String resultText) {
            super.onPostExecute(resultText);
            // Runs on the UI thread and routes the reply through the static _inst, so it reaches
            // whichever instance is current when the task finishes.
            _inst.onResponseService(actionType, resultText);
        }
	}
	
	/** Constructor */
	public GSNTracker() {
		// Sets every field to its default so a new instance starts with production URLs and empty
		// app and device data.
		clear();
	}
	
	
	/** PUBLIC STATIC FUNCTION */
	public static void initTracker(Activity activity) {
		// Each call builds a fresh instance, which drops any earlier setter values, so
		// configuration calls belong after this one. initApp must run before loadCache because
		// loadCache reads preferences through _activity.
		try {
			Log.i(TAG, "SDK Version " + SDK_VERSION_SHORT);
			_inst = new GSNTracker();
			_inst.initApp(activity);
			_inst.loadCache();
		} catch (Exception e) {
			Log.i(TAG, "initTracker error " + e.getMessage());
		}
	}
	
	/**
	 * Switches only between the test and production pairs; changeLocalURL also covers the regional
	 * pair. Calling it before initTracker throws on the null _inst, and that exception is logged
	 * and swallowed.
	 */
	public static void setTestSDK(boolean enable) {
		try {
			_inst._testSDK = enable;
			_inst.urlRequest = (_inst._testSDK ? URL_TEST : URL_PRODUCT);
			_inst.urlLog = (_inst._testSDK ? URL_DEBUG_TEST : URL_DEBUG_PRODUCT);
			Log.i(TAG, "setTestSDK " + _inst.urlRequest);
		} catch(Exception ex) {
			Log.i(TAG, "setTestSDK Error");
		}
	}
	
	/**
	 * For example, local = 2 (LOCAL_AMAZON) sets _testSDK false and selects the regional request
	 * and debug URLs. An unknown value such as 5 still clears _testSDK but leaves both URLs
	 * unchanged.
	 */
	public static void changeLocalURL(int local) {
		try {
			_inst._testSDK = (local == GSNTracker.LOCAL_TEST);
			switch(local) {
				case GSNTracker.LOCAL_TEST:
					_inst.urlRequest = URL_TEST;
					_inst.urlLog = URL_DEBUG_TEST;
					break;
				case GSNTracker.LOCAL_VIETNAM:
					_inst.urlRequest = URL_PRODUCT;
					_inst.urlLog = URL_DEBUG_PRODUCT;
					break;
				case GSNTracker.LOCAL_AMAZON:
					_inst.urlRequest = URL_SEA;
					_inst.urlLog = URL_DEBUG_SEA;
					break;
			}
			Log.i(TAG, "changeLocalURL " + local + " -> " + _inst.urlRequest);
		} catch(Exception ex) {
			Log.i(TAG, "changeLocalURL Error");
		}
	}
	
	public static void setTimeAliveInterval(int miliseconds) {
		try {
			_inst._timeAliveInterval = miliseconds;
			Log.i(TAG, "setTimeAliveInterval " + _inst._timeAliveInterval);
		} catch (Exception e) {
			Log.i(TAG, "setTimeAliveInterval Error");
		}
	}
	
	/**
	 * Enables LOAD_START, LOAD_SUCCESS and the error reports; while it is false those calls do
	 * nothing.
	 */
	public static void setEnableLog (boolean isEnable) {
		try {
			_inst.isEnableLog = isEnable;
			Log.i(TAG, "setEnableLog " + _inst.isEnableLog);
		} catch(Exception ex) {
			Log.i(TAG, "setEnableLog Error");
		}
	} 
	
	public static void setListener(IGSNListener newListener) {
		try {
			_inst.listener = newListener;
		} catch (Exception ex) {
			Log.i(TAG, "setListener Error");
		}
	}
	
	public static void setPartnerID(String pId) {
		try {
			_inst.partnerId = pId;
		} catch (Exception ex) {
			Log.i(TAG, "setPartnerId Error");
		}
	}
	
	/**
	 * appOS is assigned only here, so until this is called (or activeGame) every URL carries an
	 * empty appOS. appName feeds every signature.
	 */
	public static void setAppInfo(String aName, String aVersion) {
		try {
			_inst.appName = aName;
			_inst.appVersion = aVersion;
			_inst.appOS = APP_OS;
		} catch (Exception ex) {
			Log.i(TAG, "setAppInfo Error");
		}
	}
	
	/**
	 * Checked at each alive tick inside sendLogAlive; disabling stops the requests, but the
	 * handler keeps rescheduling until the activity finishes.
	 */
	public static void setEnableAlive(boolean _enable) {
		try {
			_inst._isEnableAliveLog = _enable;
			Log.i(TAG, "setEnableAlive " + _inst._isEnableAliveLog);
		} catch (Exception e) {
			Log.i(TAG, "setEnableAlive Error");
		}
	}
	
	/**
	 * Sends ACTIVE whatever the first-open flag says. Unlike the other entry points it has no
	 * try/catch, so exceptions reach the caller.
	 */
	public static void activeGame(String aName, String aVersion) {
		setAppInfo(aName, aVersion);
		_inst.sendLogActiveApp();
	}
	
	/**
	 * The first-open flag decides between INSTALL and ACTIVE. A source left cached by an earlier
	 * unacknowledged run is retried here.
	 */
	public static void sendTracking() {
		try {
			_inst.sendLogOpenApp();
			if (_inst._isCacheSource) {
				_inst.sendLogSource();
			}
		} catch (Exception e) {
			Log.i(TAG, "sendTracking Error");
		}
	}
	
	/**
	 * Null arguments become "". For example, login("42", "G", "", "abc") builds
	 * {"AccountID":"42","AccountType":"G","OpenAccount":"","ZingName":"abc"}, strips filtered
	 * characters and URL-encodes the result into accountInfo. zName is stored separately, already
	 * encoded, for alive reports.
	 */
	public static void login(String aId, String aType, String oId, String zName) {
		try {
			if (aId == null) {
				aId = "";
			}
			if (aType == null) {
				aType = "";
			}
			if (oId == null) {
				oId = "";
			}
			if (zName == null) {
				zName = "";
			}
			_inst.zName = URLEncoder.encode(zName, "utf-8");
			_inst.zId = aId;
			String aInfo = "";
			aInfo += "{";
			aInfo += "\"AccountID\":\"" + aId + "\",";
			aInfo += "\"AccountType\":\"" + aType + "\",";
			aInfo += "\"OpenAccount\":\"" + oId + "\",";
			aInfo += "\"ZingName\":\"" + zName + "\"";
			aInfo += "}";
			aInfo = GSNTracker.filterString(aInfo);
			// UTF-8 is always supported by the JVM, so the fallback to an empty accountInfo is
			// only defensive.
			try { _inst.accountInfo = URLEncoder.encode(aInfo, "utf-8"); }
			catch (UnsupportedEncodingException e) { _inst.accountInfo = ""; }
			// A parsable reply to this request starts the alive loop in onResponseService.
			_inst.sendLogLogin();
		} catch(Exception ex) {
			Log.i(TAG, "login Error");
		}
	}
	
	
	/**
	 * Null or empty sources are ignored. The listener is notified before the network send, and the
	 * source is sent only if it has not yet been acknowledged.
	 */
	public static void install(String source) {
		try {
			if (source != null && !source.equals("")) {
				_inst.callListener(source);
				String sInfo = "";
				sInfo += "{";
				sInfo += "\"Source\":\"" + source + "\"";
				sInfo += "}";
				sInfo = GSNTracker.filterString(sInfo);
				try { _inst.sourceInfo = URLEncoder.encode(sInfo, "utf-8"); }
				catch (UnsupportedEncodingException e) { _inst.sourceInfo = ""; }
				_inst.sendLogSource();
			}
		} catch (Exception ex) {
			Log.i(TAG, "install error");
		}
	}

	/** LOG FOR DEBUG */
	public final static int LOCAL_TEST = 0;
	/**
	 * Values accepted by changeLocalURL; LOCAL_TEST also turns test mode on.
	 */
	public final static int LOCAL_VIETNAM = 1;
	public final static int LOCAL_AMAZON = 2;
	
	/**
	 * Only acts in test mode. Removing all three keys makes the next launch behave as a fresh
	 * install with no cached or logged source.
	 */
	public static void clearCache() {
		if (_inst._testSDK) {
			SharedPreferences sharedPref = _inst._activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.remove(KEY_SOURCE);
			editor.remove(KEY_FIRST_OPEN);
			editor.remove(KEY_SOURCE_LOG);
			editor.commit();
		}
	}
	
	/**
	 * The log* wrappers catch and log any exception so a reporting failure never reaches the
	 * caller.
	 */
	public static void logLoadStart() {
		try {
			_inst.sendLoadStart();
		} catch(Exception ex) {
			Log.i(TAG, "logLoadStartError");
		}
	}
	
	public static void logLoadSuccess(boolean skipUpdate) {
		try {
			_inst.sendLoadSuccess(skipUpdate);
		} catch(Exception ex) {
			Log.i(TAG, "logLoadSuccessError");
		}
	}
	
	public static void logUpdateError(String message) {
		try {
			_inst.sendUpdateError(message);
		} catch(Exception ex) {
			Log.i(TAG, "logLoadSuccessError");
		}
	}
	
	public static void logJSError(String fileName, String lineNo, String message, String jsVersion) {
		try {
			_inst.sendLogJSError(fileName, lineNo, message, jsVersion);
		} catch(Exception ex) {
			Log.i(TAG, "logLoadSuccessError");
		}
	}
	
	public static void logImageLoadFail(String filename) {
		try {
			_inst.sendLogImageLoadFail(filename);
		} catch(Exception ex) {
			Log.i(TAG, "logLoadSuccessError");
		}
	}
	
	public static void logLoginFail(String loginType, String errorType, String accountName, String message) {
		try {
			_inst.sendLogLoginFail(loginType, errorType, accountName, message);
		} catch(Exception ex) {
			Log.i(TAG, "logLoadSuccessError");
		}
	}
	
	
	/** INITIALIZE */
	protected void clear() {
		// Alive reports are enabled and debug reports disabled by default. _isCacheSource is left
		// alone here because loadCache sets it from preferences.
		_activity = null;
		_context = null;
		_testSDK = false;
		isEnableLog = false;
		_isEnableAliveLog = true;
		_isStartAliveLog = false;
		urlRequest = URL_PRODUCT;
		urlLog = URL_DEBUG_PRODUCT;
		partnerId = DEFAULT_PARTNER;
		appName = "";
		appOS = "";
		appVersion = "";
		uniqueId = "";
		zName = "";
		zId = "";
		actionTime = "";
		actionType = "";
		deviceInfo = "";
		sourceInfo = "";
		accountInfo = "";
		signature = "";
		_timeAliveInterval = TIME_REPEAT_LOG_ALIVE_SHORT;
	}
	
	/** INITIALIZE */
	protected void loadCache() {
		// KEY_SOURCE exists only between saveSource and an acknowledged SOURCE reply, because
		// removeSource deletes it; its presence therefore means a pending source that sendTracking
		// should resend.
		SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
		_isCacheSource = sharedPref.contains(KEY_SOURCE);
		if (_isCacheSource) {
			sourceInfo = sharedPref.getString(KEY_SOURCE, "");
		}
	}
	
	/**
	 * Must run before any send, because it sets _activity, uniqueId and deviceInfo, which every
	 * builder reads.
	 */
	protected void initApp(Activity activity) {
		_activity = activity;
		_context = activity.getApplicationContext();
		URL_TEST = Utils.getMetaData(_context, "gsnTrackerTestUrl", URL_TEST);
		URL_DEBUG_TEST = Utils.getMetaData(_context, "gsnTrackerDebugTestUrl", URL_DEBUG_TEST);
		
		// Get Unique ID
		String deviceId = "uniqueId_error";
		// If the lookup throws, the id stays at the "uniqueId_error" placeholder, which is then
		// used as uniqueId and in every signature.
		try {
			deviceId = Settings.Secure.getString(_context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
		} 
		catch(Exception ex) {
			
		}
        
        // Device Model
        String modelName = "model_error";
        try {
        	modelName = Build.MANUFACTURER + "_" + Build.MODEL;
        } catch (Exception ex) {
        	
        }
        
        // Get Address
        String macAddress = "";
        String ipAddress = "";
        // Formatter.formatIpAddress turns the integer address into dotted form. If anything in
        // this block throws, both MAC and IP fall back to error placeholders and the rest of
        // initialisation continues.
        try {
        	WifiManager wifiManager = (WifiManager)_context.getSystemService(Context.WIFI_SERVICE);
        	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        	macAddress = wifiInfo.getMacAddress();
        	ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());	
        } catch (Exception ex){
			macAddress = "mac_error";
			ipAddress = "ip_error";
			Log.e("GSNTracker", "Network Error " + ex.getMessage());
		}
        
        // OS Version
        String osVersionName = Build.VERSION.RELEASE;
        
        // JSON is assembled by concatenation, so values are inserted exactly as the platform
        // returns them.
        String dInfo = "";
        dInfo += "{";
        dInfo += "\"IP\":\"" + ipAddress + "\",";
        dInfo += "\"DeviceModel\":\"" + modelName + "\",";
        dInfo += "\"DeviceID\":\"" + deviceId + "\",";
        dInfo += "\"MAC\":\"" + macAddress + "\",";
        dInfo += "\"OSVersion\":\"" + osVersionName + "\"";
        dInfo += "}";
        // Stored filtered and URL-encoded for the debug URLs, while the raw values go into the
        // device JSON.
        osVersion = formatString(osVersionName);
        deviceModel = formatString(modelName);
        
        // The whole JSON is filtered and then encoded as one value so it can be appended as a
        // single query parameter.
        dInfo = GSNTracker.filterString(dInfo);
        try { deviceInfo = URLEncoder.encode(dInfo, "utf-8"); }
        catch (Exception ex) { deviceInfo = ""; }
        uniqueId = deviceId;
	}
	
	/**
	 * Uses only the last six characters of actionTime. For example, a 13-digit time ending in
	 * 654321 gives aTime "654321", and the string partnerId + appName + uniqueId + "654321" +
	 * actionType is hashed with MD5 into 32 lowercase hex characters.
	 */
	protected void initSignature() {
		String aTime;
		if (actionTime.length() > 6) {
			aTime = actionTime.substring(actionTime.length() - 6, actionTime.length());
		} else {
			aTime = actionTime;
		}
		String md5 = partnerId + appName + uniqueId + aTime + actionType;
		String result;
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(md5.getBytes("UTF-8"));
			byte[] messageDigest = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
			// Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes "ff" and
			// byte 10 becomes "a", which the loop pads to "0a".
			String h = Integer.toHexString(0xFF & aMessageDigest);
			while (h.length() < 2) {
				h = "0" + h;
			}
			hexString.append(h);
			}
			result = hexString.toString();
		} catch (Exception ex) {
			// On a digest failure the request still goes out, carrying this fixed text as its
			// signature.
			result = "md5_error_encrypt";
			Log.i(TAG, "String-MD5 encrypt error");
		}
		signature = result;
	}
	
	/**
	 * Same scheme as initSignature but without partnerId; the debug builders use it.
	 */
	protected void initSignatureLog() {
		String aTime;
		if (actionTime.length() > 6) {
			aTime = actionTime.substring(actionTime.length() - 6, actionTime.length());
		} else {
			aTime = actionTime;
		}
		String md5 = appName + uniqueId + aTime + actionType;
		String result;
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(md5.getBytes("UTF-8"));
			byte[] messageDigest = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
			String h = Integer.toHexString(0xFF & aMessageDigest);
			while (h.length() < 2) {
				h = "0" + h;
			}
			hexString.append(h);
			}
			result = hexString.toString();
		} catch (Exception ex) {
			result = "md5_error_encrypt";
			Log.i(TAG, "String-MD5 encrypt error");
		}
		signature = result;
	}
	
	protected void callListener(String referrer) {
		if (listener != null)
			listener.onInstallReferrer(referrer);
	}
	
	/** REQUEST TO SERVER - PROTECTED */
	protected void sendLogOpenApp() {
		// KEY_FIRST_OPEN stays true until an INSTALL reply carries Result 1, so every launch
		// resends INSTALL until the server acknowledges it.
		if (checkFirstOpenApp()) {
			sendLogInstall();
		} 
		else {
			sendLogActiveApp();
		}
	}
	
	protected void sendLogInstall() {
		try {
			if (checkFirstOpenApp()) {
				if (_activity != null) {
					// AsyncTask must be created and executed on the UI thread. The URL is built
					// inside run, so actionTime and the signature reflect when the task actually
					// starts.
					_activity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								TrackerServices tServices = new TrackerServices();
								tServices.execute(generateInstallURL(), ACTION_INSTALL);
							} catch (Exception ex) {
								Log.i(TAG, "SendLogInstall Thread Exception " + ex.getMessage());
							}
						}
					});
				}
			}
		} catch (Exception ex) {
			Log.i(TAG, "SendLogInstall Exception " + ex.getMessage());
		}
	}
	
	protected void sendLogSource() {
		try {
			// The source is persisted before sending, so if the request fails it remains under
			// KEY_SOURCE and is retried on a later sendTracking.
			if (!checkSourceLogged()) {
				saveSource();
				if (_activity != null) {
					_activity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								TrackerServices tServices = new TrackerServices();
								tServices.execute(generateSourceURL(), ACTION_SOURCE);
							} catch (Exception ex) {
								Log.i(TAG, "SendLogSource Thread Exception " + ex.getMessage());
							}
						}

					});
				}
			}
		} catch (Exception ex) {
			Log.i(TAG, "SendLogSource Exception " + ex.getMessage());
		}
	}
	
	/**
	 * Sent on every login call; there is no local once-only guard as there is for INSTALL and
	 * SOURCE.
	 */
	protected void sendLogLogin() {
		try {
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							TrackerServices tServices = new TrackerServices();
							tServices.execute(generateLoginURL(), ACTION_LOGIN);
						} catch (Exception ex) {
							Log.i(TAG, "SendLogLogin Thread Exception " + ex.getMessage());
						}
					}

				});
			}
		} catch (Exception ex) {
			Log.i(TAG, "SendLogLogin Exception " + ex.getMessage());
		}
	}
	
	protected void sendLogActiveApp() {
		try {
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							TrackerServices tServices = new TrackerServices();
							tServices.execute(generateActiveAppURL(), ACTION_ACTIVE_APP);
						} catch (Exception ex) {
							Log.i(TAG, "sendLogActiveApp Thread Exception " + ex.getMessage());
						}
					}
				});
			}
		} catch (Exception ex) {
			Log.i(TAG, "sendLogActiveApp Exception " + ex.getMessage());
		}
	}
	
	/**
	 * Called by the alive runnable on each tick, so this flag can pause reporting without stopping
	 * the loop.
	 */
	protected void sendLogAlive() {
		if (_isEnableAliveLog) {
			try {
				if (_activity != null) {
					_activity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								TrackerServices tServices = new TrackerServices();
								tServices.execute(generateAliveURL(), ACTION_ALIVE);
							} catch (Exception ex) {
								Log.i(TAG, "sendLogAlive Thread Exception " + ex.getMessage());
							}
						}
					});
				}
			} catch (Exception ex) {
				Log.i(TAG, "sendLogAlive Exception " + ex.getMessage());
			}
		}
	}
	
	/**
	 * The debug endpoint receives the formatted OS version and model in addition to the common
	 * fields; the signature omits partnerId.
	 */
	protected void sendLoadStart() {
		if (isEnableLog) {
			try {
				actionTime = String
						.valueOf(System.currentTimeMillis());
				actionType = LOG_LOAD_START;
				initSignatureLog();
				
				// urlLog is the debug base chosen by clear, setTestSDK or changeLocalURL.
				String url = urlLog;
				url += "partnerid=" + partnerId;
				url += "&appname=" + formatString(appName);
				url += "&appOS=" + appOS;
				url += "&appVersion=" + formatString(appVersion);
				url += "&uniqueid=" + uniqueId;
				url += "&actiontype=" + actionType;
				url += "&actiontime=" + actionTime;
				url += "&OSVersion=" + osVersion;
				url += "&DeviceModel=" + deviceModel;
				url += "&sig=" + signature;
			
				sendLogDebug(actionType, url);
			} catch (Exception ex) {
				Log.i(TAG, "sendLoadStart Exception " + ex.getMessage());
			}
		}
	}
	
	protected void sendLoadSuccess(boolean skipUpdate) {
		if (isEnableLog) {
			try {
				actionTime = String
						.valueOf(System.currentTimeMillis());
				actionType = LOG_LOAD_SUCCESS;
				initSignatureLog();
				
				// For example, skipUpdate = true sends Message=SKIP_UPDATE; otherwise the
				// parameter is present but empty.
				String message = skipUpdate ? "SKIP_UPDATE" : "";
				String url = urlLog;
				url += "partnerid=" + partnerId;
				url += "&appname=" + formatString(appName);
				url += "&appOS=" + appOS;
				url += "&appVersion=" + formatString(appVersion);
				url += "&uniqueid=" + uniqueId;
				url += "&actiontype=" + actionType;
				url += "&actiontime=" + actionTime;
				url += "&OSVersion=" + osVersion;
				url += "&DeviceModel=" + deviceModel;
				url += "&Message=" + formatString(message);
				url += "&sig=" + signature;
			
				sendLogDebug(actionType, url);
			} catch (Exception ex) {
				Log.i(TAG, "sendLoadSuccess Exception " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Same layout as LOAD_START, with the caller's message filtered and encoded as ErrorMessage.
	 */
	protected void sendUpdateError(String message) {
		if (isEnableLog) {
			try {
				actionTime = String
						.valueOf(System.currentTimeMillis());
				actionType = LOG_UPDATE_ERROR;
				initSignatureLog();
				
				String url = urlLog;
				url += "partnerid=" + partnerId;
				url += "&appname=" + formatString(appName);
				url += "&appOS=" + appOS;
				url += "&appVersion=" + formatString(appVersion);
				url += "&uniqueid=" + uniqueId;
				url += "&actiontype=" + actionType;
				url += "&actiontime=" + actionTime;
				url += "&OSVersion=" + osVersion;
				url += "&DeviceModel=" + deviceModel;
				url += "&ErrorMessage=" + formatString(message);
				url += "&sig=" + signature;
			
				sendLogDebug(actionType, url);
			} catch (Exception ex) {
				Log.i(TAG, "sendUpdateError Exception " + ex.getMessage());
			}
		}
	}
	
	/**
	 * File name, line number, script version and message are each filtered and encoded; the
	 * version goes out as versionCode.
	 */
	protected void sendLogJSError(String fileName, String lineNo, String message, String jsVersion) {
		if (isEnableLog) {
			try {
				actionTime = String
						.valueOf(System.currentTimeMillis());
				actionType = LOG_JS_ERROR;
				initSignatureLog();
				
				String url = urlLog;
				url += "partnerid=" + partnerId;
				url += "&appname=" + formatString(appName);
				url += "&appOS=" + appOS;
				url += "&appVersion=" + formatString(appVersion);
				url += "&uniqueid=" + uniqueId;
				url += "&actiontype=" + actionType;
				url += "&actiontime=" + actionTime;
				url += "&OSVersion=" + osVersion;
				url += "&DeviceModel=" + deviceModel;
				url += "&FileName=" + formatString(fileName);
				url += "&LineNo=" + formatString(lineNo);
				url += "&versionCode=" + formatString(jsVersion);
				url += "&ErrorMessage=" + formatString(message);
				url += "&sig=" + signature;
			
				sendLogDebug(actionType, url);
			} catch (Exception ex) {
				Log.i(TAG, "sendLogJSError Exception " + ex.getMessage());
			}
		}
	}
	
	/**
	 * The failed image name is sent in the ErrorMessage parameter.
	 */
	protected void sendLogImageLoadFail(String fileName) {
		if (isEnableLog) {
			try {
				actionTime = String
						.valueOf(System.currentTimeMillis());
				actionType = LOG_IMAGE_LOADFAIL;
				initSignatureLog();
				
				String url = urlLog;
				url += "partnerid=" + partnerId;
				url += "&appname=" + formatString(appName);
				url += "&appOS=" + appOS;
				url += "&appVersion=" + formatString(appVersion);
				url += "&uniqueid=" + uniqueId;
				url += "&actiontype=" + actionType;
				url += "&actiontime=" + actionTime;
				url += "&OSVersion=" + osVersion;
				url += "&DeviceModel=" + deviceModel;
				url += "&ErrorMessage=" + formatString(fileName);
				url += "&sig=" + signature;
			
				sendLogDebug(actionType, url);
			} catch (Exception ex) {
				Log.i(TAG, "sendLogLoadFail Exception " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Each caller-supplied field is passed through formatString, so null values go out as empty
	 * parameters.
	 */
	protected void sendLogLoginFail(String loginType, String errorType, String accountName, String message) {
		if (isEnableLog) {
			try {
				actionTime = String
						.valueOf(System.currentTimeMillis());
				actionType = LOG_LOGIN_FAIL;
				initSignatureLog();
				
				String url = urlLog;
				url += "partnerid=" + partnerId;
				url += "&appname=" + formatString(appName);
				url += "&appOS=" + appOS;
				url += "&appVersion=" + formatString(appVersion);
				url += "&uniqueid=" + uniqueId;
				url += "&actiontype=" + actionType;
				url += "&actiontime=" + actionTime;
				url += "&OSVersion=" + osVersion;
				url += "&DeviceModel=" + deviceModel;
				url += "&LoginType=" + formatString(loginType);
				url += "&ErrorType=" + formatString(errorType);
				url += "&AccountName=" + formatString(accountName);
				url += "&ErrorMessage=" + formatString(message);
				url += "&sig=" + signature;
			
				sendLogDebug(actionType, url);
			} catch (Exception ex) {
				Log.i(TAG, "sendLogLoginFail Exception " + ex.getMessage());
			}
		}
	}
	
	/**
	 * The actionType parameter shadows the field and is handed to the task. Because LOG_* types
	 * match no branch in onResponseService, their replies are only logged.
	 */
	protected void sendLogDebug(final String actionType, final String url) {
		if (isEnableLog) {
			try {
				if (_activity != null) {
					_activity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								TrackerServices tServices = new TrackerServices();
								tServices.execute(url, actionType);
							} catch (Exception ex) {
								Log.i(TAG, "sendLogDebug Thread Exception " + ex.getMessage());
							}
						}

					});
				}
			} catch (Exception ex) {
				Log.i(TAG, "sendLogDebug Exception " + ex.getMessage());
			}
		}
	}
	
	/**
	 * sourceInfo is already encoded, so it is appended as is, while appName and appVersion pass
	 * through formatString. The base URL is prepended last.
	 */
	protected String generateSourceURL() {
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_SOURCE;
		initSignature();
		String url = "";
		url += "partnerid=" + partnerId;
		url += "&appname=" + formatString(appName);
		url += "&appOS=" + appOS;
		url += "&appVersion=" + formatString(appVersion);
		url += "&uniqueid=" + uniqueId;
		url += "&actiontype=" + actionType;
		url += "&actiontime=" + actionTime;
		url += "&sourceinfo=" + sourceInfo;
		url += "&sig=" + signature;
		url = urlRequest + url;
		return url;
	}
	
	/**
	 * Identical to generateActiveAppURL apart from the action type, which also changes the
	 * signature.
	 */
	protected String generateInstallURL() {
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_INSTALL;
		initSignature();
		String url = "";
		url += "partnerid=" + partnerId;
		url += "&appname=" + formatString(appName);
		url += "&appOS=" + appOS;
		url += "&appVersion=" + formatString(appVersion);
		url += "&uniqueid=" + uniqueId;
		url += "&actiontype=" + actionType;
		url += "&actiontime=" + actionTime;
		url += "&deviceinfo=" + deviceInfo;
		url += "&sig=" + signature;
		url = urlRequest + url;
		return url;
	}
	
	protected String generateActiveAppURL() {
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_ACTIVE_APP;
		initSignature();
		String url = "";
		url += "partnerid=" + partnerId;
		url += "&appname=" + formatString(appName);
		url += "&appOS=" + appOS;
		url += "&appVersion=" + formatString(appVersion);
		url += "&uniqueid=" + uniqueId;
		url += "&actiontype=" + actionType;
		url += "&actiontime=" + actionTime;
		url += "&deviceinfo=" + deviceInfo;
		url += "&sig=" + signature;
		url = urlRequest + url;
		return url;
	}
	
	/**
	 * Signs inline with partnerId + appName + last six time digits + "ALIVE" and no uniqueId, so
	 * the backend can check it without the device id. zName arrives already encoded from login,
	 * zId is appended raw, and fps is always "60".
	 */
	protected String generateAliveURL() {
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_ALIVE;
		String aTime;
		if (actionTime.length() > 6) {
			aTime = actionTime.substring(actionTime.length() - 6, actionTime.length());
		} else {
			aTime = actionTime;
		}
		String md5 = partnerId + appName + aTime + actionType;
		String result;
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(md5.getBytes("UTF-8"));
			byte[] messageDigest = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
			String h = Integer.toHexString(0xFF & aMessageDigest);
			while (h.length() < 2) {
				h = "0" + h;
			}
			hexString.append(h);
			}
			result = hexString.toString();
			signature = result;
		} catch (Exception ex) {
			result = "md5_error_encrypt";
			signature = result;
			Log.i(TAG, "String-MD5 encrypt error");
		}
		String url = "";
		url += "partnerid=" + partnerId;
		url += "&appname=" + formatString(appName);
		url += "&appOS=" + appOS;
		url += "&appVersion=" + formatString(appVersion);
		url += "&uniqueid=" + uniqueId;
		url += "&actiontype=" + actionType;
		url += "&actiontime=" + actionTime;
		url += "&ZingName=" + zName;
		url += "&ZingID=" + zId;
		url += "&SDKVersion=" + SDK_VERSION_SHORT;
		url += "&fps=" + "60";
		url += "&sig=" + signature;
		url = urlRequest + url;
		return url;
	}
	 
	/**
	 * Carries both deviceinfo and accountinfo; accountInfo is empty unless login() has run.
	 */
	protected String generateLoginURL() {
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_LOGIN;
		initSignature();
		String url = "";
		url += "partnerid=" + partnerId;
		url += "&appname=" + formatString(appName);
		url += "&appOS=" + appOS;
		url += "&appVersion=" + formatString(appVersion);
		url += "&uniqueid=" + uniqueId;
		url += "&actiontype=" + actionType;
		url += "&actiontime=" + actionTime;
		url += "&deviceinfo=" + deviceInfo;
		url += "&accountinfo=" + accountInfo;
		url += "&sig=" + signature;
		url = urlRequest + url;
		return url;
	}
	
	/**
	 * Null is returned unchanged. String.replace removes every occurrence at once, so each while
	 * loop runs its body at most once; for example "a|b\n" becomes "ab".
	 */
	protected static String filterString(String str) {
		String result = str;
		if (result != null) {
			try {
				for (int i = 0; i < FILTER_STRING.length; i++) {
					String sFilter = FILTER_STRING[i];
					while (result.indexOf(sFilter) > -1) {
						result = result.replace(sFilter, FILTER_REPLACE);
					}
				}
			}
			catch (Exception ex) {
				result = str;
				Log.i(TAG, "FilterString error !");
			}
		}
		return result;
	}
	
	/**
	 * Null becomes "", then the value is filtered and URL-encoded; for example "My Game|1" becomes
	 * "My+Game1", since URLEncoder encodes spaces as "+".
	 */
	protected static String formatString(String str) {
		String result;
		if (str == null) {
			str = "";
		}
		try {
			result = filterString(str);
		} catch (Exception ex) {
			result = "filter_" + str;
		}
		try {
			result = URLEncoder.encode(result, "utf-8");
		} catch (Exception ex) {
			result = "exception_" + result;
		}
		return result;
	}
	
	/**
	 * Writes the current, already encoded sourceInfo, which loadCache reads back on the next
	 * launch.
	 */
	protected void saveSource() {
		SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(KEY_SOURCE, sourceInfo);
		editor.commit();
	}
	
	/**
	 * Removing the pending source and setting the logged flag in one commit means later launches
	 * neither resend it nor build a new send for it.
	 */
	protected void removeSource() {
		SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(KEY_SOURCE);
		editor.putBoolean(KEY_SOURCE_LOG, true);
		editor.commit();
	}
	
	protected boolean checkSourceLogged() {
		SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_SOURCE_LOG, false);
	}
	
	/**
	 * An absent key reads as true, so a fresh install, or one after clearCache, counts as a first
	 * open.
	 */
	protected boolean checkFirstOpenApp() {
		SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_FIRST_OPEN, true);
	}
	
	/**
	 * Called only on an INSTALL reply with Result 1; from then on sendLogOpenApp sends ACTIVE
	 * instead.
	 */
	protected void firstOpenSuccess() {
		SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_FIRST_OPEN, false);
		editor.commit();
	}
	
	/**
	 * Result is read as a string and converted to int, and 999 marks "no usable result". For
	 * example, {"Result":"1"} on INSTALL records the first open and on SOURCE clears the pending
	 * source. LOGIN starts the alive loop for any parsed Result, including 0.
	 */
	protected void onResponseService(String actType, String resultText) {
		Log.i(TAG, "onResponseService with action " + actType + " : " + resultText);
		JSONObject obj = null;
		int result = 999;
		try {
			obj = new JSONObject(resultText);
			result = Integer.valueOf(obj.getString("Result"));
		} catch (JSONException e) {
			obj = null;
		}
		if (obj != null && result != 999) {
			if (actType.equalsIgnoreCase(ACTION_INSTALL)) {
				if (result == 1) {
					firstOpenSuccess();
				}
			}
			else if (actType.equalsIgnoreCase(ACTION_LOGIN)) {
				// new Handler() binds to the looper of the thread that creates it, so creating it
				// inside this runnable ties the alive loop to the UI thread.
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						if (!_isStartAliveLog) {
							Log.i(TAG, "start log alive");
							_runnableAlive = new Runnable() {
							    public void run() {
							    	// isDestroyed exists only from API 17, so the version check
							    	// comes before that call. Resetting the flag lets a later
							    	// login start a fresh loop.
							    	if (_activity.isFinishing() || Build.VERSION.SDK_INT >= 17 && _activity.isDestroyed()) {
							    		_isStartAliveLog = false;
							    		return;
							    	}
							    	sendLogAlive();
							        // The runnable reschedules itself after each report, reading
							        // the current interval each time.
							        _handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
							    }
							};
							_handlerAlive = new Handler();
							// The flag is set before the first post, so a second LOGIN reply
							// arriving later finds it true and does not start another loop.
							_isStartAliveLog = true;
							_handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
						}
					}
				});
			}
			else if (actType.equalsIgnoreCase(ACTION_SOURCE)) {
				if (result == 1) 
					removeSource();
			}
		}
	}

	/**
	 * Returns the numeric "Result", or 0 when the key is absent or the text is not a JSON object.
	 */
	protected int resultCodeResponse(String resultText) {
		try {
			JSONObject obj = new JSONObject(resultText);
			if (obj.has("Result")) {
				return Integer.valueOf(obj.getString("Result"));
			}
		}
		catch (JSONException e) {
			
		}
		return 0;
	}
}
