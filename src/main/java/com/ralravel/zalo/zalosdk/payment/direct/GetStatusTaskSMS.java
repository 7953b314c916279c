/*
 * Polls an SMS payment's status URL, with its parameters appended to the URL as a query string,
 * for up to 20 seconds at one-second intervals. Polling stops early once the response has a
 * non-negative "e" and a non-zero "status". After the loop one more request is sent, and that
 * response is the one returned. onCompleted hides the SMS progress view on the UI thread and
 * reports to the owner only when the status is 1; any other status, or a null result, reports
 * nothing.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.view.View;

import com.ralravel.zalo.zalosdk.common.DeviceHelper;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.resource.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class GetStatusTaskSMS implements CommonPaymentAdapter.PaymentTask {

	public String zacTranxID;
	public String from;
	public int channel;
	public long amount;
	public String statusUrl;
	public long timeOut = 20000L;
	
	public CommonPaymentAdapter owner;
	
	@Override
	public JSONObject execute() {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(URLDecoder.decode(statusUrl, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// A zero amount is taken from the payment info, and if still zero, from the final
		// response's "amount".
		if(amount==0) amount = owner.info.amount;
		sb.append("?zacTranxID=").append(zacTranxID);
		sb.append("&UDID=").append(DeviceHelper.getUDID(owner.owner));
		sb.append("&from=").append(from);
		sb.append("&version=").append(ZaloSDK.Instance.getVersion());
		String zdid = ZaloSDK.Instance.getDeviceId();
		if(zdid != null && zdid.length()>0)
			sb.append("&zdId=").append(zdid);
		HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, sb.toString());
		JSONObject result = null;
		try {
			long timeThread = 1000;
			long currentTime = System.currentTimeMillis();
			while (System.currentTimeMillis() - currentTime <= timeOut) {
					result = request.getJSON();
					if(result.getInt("e") >= 0 &&(result.getInt("status") != 0))break;
					Thread.sleep(timeThread);
			}
			result = request.getJSON();
			
			if(amount==0)amount = result.optLong("amount");
		} 
		catch (Exception e) {
			// An exception during polling leaves result holding the last response received, or
			// null if none arrived.
			e.printStackTrace();
		}
		if(result !=null)
		Log.d(this.getClass().getSimpleName(), result.toString());
		return result;
	}

	@Override
	public void onCompleted(JSONObject result) {
		Log.d(this.getClass().getSimpleName(), "LOADING 3S TIME OUT");
		try {
			// The progress view is hidden whatever the result, including null.
			owner.owner.runOnUiThread(new Runnable() {
				public void run() {
					owner.owner.findViewById(R.id.progress_loading_sms).setVisibility(View.GONE);
				}
			});
			if(result !=null && result.getInt("status") == 1){
				result.put("resultCode", 1);
				result.put("shouldStop", true);
				result.put("channel", channel);
				result.put("appTranxID", owner.info.appTranxID);
				owner.onPaymentComplete(result);
			} 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
