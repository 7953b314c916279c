/*
 * Confirms a payment by posting to a status URL again and again until the server answers with a
 * non-negative "e" and a non-zero "status", or until the timeout runs out. After polling, a status
 * of 0 stores a local Transaction record, a status of 1 queues a SubmitPaymentCompleteTask on the
 * owning adapter, and any other status is returned unchanged. onCompleted then adds resultCode,
 * shouldStop, channel and appTranxID to the response, saves the channel in "zacPref" when the
 * status is positive, and hands the response to owner.onPaymentComplete. The public fields must be
 * set before execute runs, since it reads owner, statusUrl, zacTranxID and from directly.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralravel.zalo.zalosdk.common.DeviceHelper;
import com.ralravel.zalo.zalosdk.common.Transaction;
import com.ralravel.zalo.zalosdk.common.TransactionDataSource;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GetStatusTask implements CommonPaymentAdapter.PaymentTask {

	public String zacTranxID;
	public String from;
	public int channel;
	public long amount;
	public String statusUrl;
	/**
	 * Total polling window in milliseconds; execute replaces it with the "get_status_timeOut"
	 * string resource whenever that value parses as a long.
	 */
	public long timeOut = 30000L;
	public String extraData;
	public CommonPaymentAdapter owner;
	
	@Override
	public JSONObject execute() {
		
		Log.i("debuglog", "GetStatusTask======== execute");
		
		String appTranxID = owner.info.appTranxID;
		// A zero amount falls back first to the payment info and, after polling, to the response's
		// "amount" field.
		if(amount==0) amount = owner.info.amount;

         try {
                timeOut = Long.parseLong(StringResource.getString("get_status_timeOut"));
                Log.i("debuglog", "GetStatusTask======== timeOut: "+timeOut);
                } catch (NumberFormatException e) { }
         JSONObject result = null;
         long timeThread = 1000;
         long currentTime = System.currentTimeMillis();
                try {
                        // The same request object, with the same parameters, is sent on every
                        // poll.
                        HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, URLDecoder.decode(statusUrl, "utf-8"));
                request.addParams("appId", ""+owner.info.appID);
                request.addParams("zacTranxID", zacTranxID);
                request.addParams("UDID", DeviceHelper.getUDID(owner.owner));
                request.addParams("from", from);
                request.addParams("version", ZaloSDK.Instance.getVersion());
                String extraParam = ZaloSDK.Instance.getOAuthCode();
                if (!TextUtils.isEmpty(extraParam)) {
                    request.addParams("code", extraParam);
                }
                extraParam = ZaloSDK.Instance.getDeviceId();
                if (!TextUtils.isEmpty(extraParam)) {
                    request.addParams("zdId", extraParam);
                }
                Log.i("debuglog", "GetStatusTask======== request zacTranxID: "+zacTranxID);
                Log.d("GetStatusTask request: ", String.valueOf(zacTranxID));
                // Elapsed time includes request time, so the default 30000 ms window with 1000 ms
                // sleeps allows at most about thirty-one requests. A status-0 response keeps the
                // loop going, and if the window ends first, that last status-0 response is the one
                // handled below.
                while (System.currentTimeMillis() - currentTime <= timeOut) {
                	result = request.getJSON();
					// getInt throws JSONException when "e" or "status" is missing, so the catch
					// below returns the last response received, or null if no request completed.
					if(result.getInt("e") >= 0 &&(result.getInt("status") != 0))break;
					Thread.sleep(timeThread);
                }
                Log.i("debuglog", "GetStatusTask======== request.getJSON() done: "+result.toString());
                if(amount==0)amount = result.optLong("amount");
                if(result.getInt("status") == 0 ){
        			Log.i("debuglog", "purchase successfull! status 0");
					TransactionDataSource datasource = new TransactionDataSource(owner.owner);
					datasource.open();
					Transaction transaction = new Transaction();
					transaction.amount = amount;
					transaction.appTranxID = appTranxID;
					// The channel is appended to the source, so from "app" with channel 5 is
					// stored as "app,5".
					transaction.from = from + "," + channel;
					transaction.statusUrl = statusUrl;
					transaction.UDID = DeviceHelper.getUDID(owner.owner);
					transaction.zacTranxID = zacTranxID;
					transaction.time = System.currentTimeMillis();
					datasource.addTransaction(transaction);
					datasource.close();
					return result;
        		} else if (result.getInt("status") == 1) {
        			Log.i("debuglog", "purchase successfull! status 1========== run SubmitPaymentCompleteTask.java");
					SubmitPaymentCompleteTask task = new SubmitPaymentCompleteTask(channel, extraData);
					// The follow-up task runs through the owner, while this method still returns
					// the status response to its caller.
					owner.executePaymentTask(task);
					return result;
        		} else {
        			return result;
        		}
		} 
		catch (Exception e) {
			Log.i("debuglog", "GetStatusTask======== exception: "+e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onCompleted(JSONObject result) {
		Log.i("debuglog", "GetStatusTask======== onCompleted");
		boolean isSuccess = false;
		// A null result skips the extra fields but still commits the preferences and is passed to
		// onPaymentComplete as null.
		if(result != null){
			Log.d("GetStatusTask result: ", result.toString());
			try {
				result.put("resultCode", 1);
				result.put("shouldStop", true);
				result.put("channel", channel);
				result.put("appTranxID", owner.info.appTranxID);
				// A missing "status" defaults to 0 and so counts as not successful here.
				int status = result.optInt("status", 0);
				if(status > 0){
					isSuccess = true;
				}else{
					isSuccess = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		SharedPreferences zacPref = owner.owner.getSharedPreferences("zacPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = zacPref.edit();
		if(isSuccess && owner != null && owner.owner != null){
			// Only these four channel values also update the last card channel key; every channel
			// with a positive status updates the general key.
			if(channel == 122 || channel == 121 || channel == 123 || channel == 100){
				editor.putInt("zalosdk_last_success_card_channel", channel);
			}
			editor.putInt("zalosdk_last_success_channel", channel);
		}
		editor.commit();
		Log.i("debuglog", "GetStatusTask.java====onCompleted==owner.onPaymentComplete(result)=");
		owner.onPaymentComplete(result);
		
	}

}
