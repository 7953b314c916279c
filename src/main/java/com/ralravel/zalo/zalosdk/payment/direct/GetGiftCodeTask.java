package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ralravel.zalo.zalosdk.common.DeviceHelper;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the Zalo user's gift codes usable for the payment and keeps them in zacPref (count, list, cache expiry);
 * then the gateway shows the count, or the redeem page the list.
 */
public class GetGiftCodeTask implements CommonPaymentAdapter.PaymentTask {
	Activity owner;
	ZaloPaymentInfo info;
	RedeemCodePaymentAdapter adapter;

	public GetGiftCodeTask(Activity owner, ZaloPaymentInfo info) {
		this.owner = owner;
		this.info = info;
	}

	@Override
	public JSONObject execute() {
		HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST,
				GetPaymentInfoTask.getServerUrl(owner) + "/giftcodes");
		request.addParams("appID", "" + info.appID);
		request.addParams("appUser", info.appUser);
		request.addParams("amount", "" + info.amount);
		request.addParams("zaloId", "" + ZaloSDK.Instance.getZaloId());
		request.addParams("UDID", DeviceHelper.getUDID(owner));
		request.addParams("version", ZaloSDK.Instance.getVersion());
		return request.getJSON();
	}

	@Override
	public void onCompleted(JSONObject result) {
		if (result != null && result.optInt("e", -1) >= 0) {
			long uid = ZaloSDK.Instance.getZaloId();
			JSONArray codes = result.optJSONArray("codes");
			SharedPreferences.Editor editor = owner.getSharedPreferences("zacPref", 0).edit();
			editor.putInt("TOTAL_CODE" + uid, result.optInt("total", codes == null ? 0 : codes.length()));
			editor.putString("CACHE_CODE_LIST" + uid, codes == null ? "[]" : codes.toString());
			editor.putLong("GIFTCODE_EXPIRED_TIME" + uid, System.currentTimeMillis() + result.optLong("cacheTime"));
			editor.commit();
		}
		if (owner.isFinishing())
			return;
		if (owner instanceof PaymentGatewayActivity)
			((PaymentGatewayActivity) owner).showGiftCodeTotal();
		else if (adapter != null)
			adapter.showGiftCodes();
	}
}
