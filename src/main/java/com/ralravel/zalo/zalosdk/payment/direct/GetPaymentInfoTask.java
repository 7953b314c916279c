package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.ralravel.zalo.zalosdk.common.DeviceHelper;
import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.resource.GlobalData;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the app's payment info from the payment server and keeps it in "zacPref": the channels that are on, their
 * promotions and amount limits, the channel order, the SMS service phones, app name and logo, and the config
 * (config.xml with js/ and img/) unzipped where CommonXMLParser reads it.
 */
public class GetPaymentInfoTask {
	public interface GetPaymentInfoListener {
		void onSuccess();

		/** errorObject is null when the server could not be reached. */
		void onError(JSONObject errorObject);

		void onLoading();
	}

	/** Meta-data key of the payment server address. */
	public static final String URL_KEY = "zalosdk_payment_url";
	static final String DEFAULT_URL = "https://payment.zaloapp.com";
	static final String[] CHANNEL_KEYS = { "zingcardChannel", "telcoChannel", "atmChannel", "redeemcodeChannel",
			"smsChannel", "zingwalletChannel", "googlewalletChannel", "creditcardChannel" };
	private static final String TAG = "GetPaymentInfoTask";
	private static final GetPaymentInfoTask instance = new GetPaymentInfoTask();

	public static GetPaymentInfoTask getInstance() {
		return instance;
	}

	public static String getServerUrl(Context context) {
		return Utils.getMetaData(context, URL_KEY, DEFAULT_URL);
	}

	public void execute(final Context context, final GetPaymentInfoListener listener) {
		new AsyncTask<Void, Void, JSONObject>() {
			boolean newConfig;

			@Override
			protected void onPreExecute() {
				if (listener != null) {
					listener.onLoading();
				}
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				if (!Utils.isOnline(context)) {
					return null;
				}
				HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST,
						getServerUrl(context) + "/info");
				request.addParams("appID", Utils.getMetaData(context, "appID", "0"));
				request.addParams("UDID", DeviceHelper.getUDID(context));
				request.addParams("version", ZaloSDK.Instance.getVersion());
				JSONObject result = request.getJSON();
				if (result == null || result.optInt("errorCode", 0) < 0) {
					return result;
				}
				try {
					save(context, result);
					newConfig = saveConfig(context, result.optString("configVersion"), result.optString("configUrl"));
					return result;
				} catch (Exception e) {
					Log.e(e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				if (newConfig) {
					GlobalData.cachedXmlViews.clear();
					GlobalData.cachedDynamicViews.clear();
					StringResource.mapStringResource.clear();
					StringResource.bankSupport.clear();
				}
				if (listener == null) {
					return;
				}
				if (result == null || result.optInt("errorCode", 0) < 0) {
					listener.onError(result);
				} else {
					listener.onSuccess();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static void save(Context context, JSONObject info) throws IOException {
		SharedPreferences.Editor editor = context.getSharedPreferences("zacPref", Context.MODE_PRIVATE).edit();
		JSONObject channels = info.optJSONObject("channels");
		for (String key : CHANNEL_KEYS) {
			editor.putBoolean(key, channels != null && channels.optBoolean(key, false));
		}
		JSONObject promotion = info.optJSONObject("promotion");
		JSONArray order = info.optJSONArray("paymentChannel");
		JSONArray phones = info.optJSONArray("smsServicePhones");
		editor.putString("promotion", promotion == null ? "{}" : promotion.toString());
		editor.putString("paymentChannel", order == null ? "[]" : order.toString());
		editor.putString("smsServicePhones", phones == null ? "[]" : phones.toString());
		editor.putString("appName", info.optString("appName"));
		editor.commit();

		String logo = info.optString("logo");
		if (logo.length() > 0) {
			byte[] bytes = new HttpClientRequest(HttpClientRequest.Type.GET, logo).getBytes();
			if (bytes != null) {
				OutputStream out = context.openFileOutput("appLogo.png", Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}
		} else {
			context.deleteFile("appLogo.png");
		}
	}

	/** Unzips a new config version into its own folder; false when the kept one is current. */
	private static boolean saveConfig(Context context, String version, String url) throws IOException {
		if (url.length() == 0) {
			return false;
		}
		SharedPreferences prefs = context.getSharedPreferences("zacPref", Context.MODE_PRIVATE);
		File folder = new File(context.getDir("zac", Context.MODE_PRIVATE), version.replaceAll("[^\\w.-]", "_"));
		File target = new File(folder, "ConfigUnzip");
		if (version.equals(prefs.getString("configVersion", null)) && new File(target, "config.xml").exists()
				&& folder.getAbsolutePath().equals(prefs.getString("unzipFolder", null))) {
			return false;
		}
		byte[] zip = new HttpClientRequest(HttpClientRequest.Type.GET, url).getBytes();
		if (zip == null) {
			throw new IOException("config not downloaded");
		}
		String root = target.getCanonicalPath() + File.separator;
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		try {
			ZipEntry entry;
			byte[] chunk = new byte[8192];
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(target, entry.getName());
				if (!file.getCanonicalPath().startsWith(root)) {
					throw new IOException("bad entry " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					int n;
					while ((n = in.read(chunk)) > 0) {
						out.write(chunk, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
		prefs.edit().putString("unzipFolder", folder.getAbsolutePath()).putString("configVersion", version).commit();
		return true;
	}
}
