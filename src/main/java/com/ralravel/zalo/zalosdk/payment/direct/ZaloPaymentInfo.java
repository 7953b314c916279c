package com.ralravel.zalo.zalosdk.payment.direct;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZaloPaymentInfo {
	public enum OCROffChannel {
		ZING_CARD, TELCO_VIETTEL, TELCO_MOBI, TELCO_VINAPHONE
	}

	public long appID;
	public String appTranxID = "";
	public long appTime;
	public String appUser = "";
	public long amount;
	public long suggestAmount;
	public String description = "";
	public String displayInfo = "";
	public String displayName = "";
	public String embedData = "";
	public String skuID;
	public String payType;
	public String mac;
	public List<ZaloPaymentItem> items;
	public List<OCROffChannel> ocrOffChannels;

	public String toJSONString() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("appID", appID);
		obj.put("appTranxID", appTranxID);
		obj.put("appTime", appTime);
		obj.put("appUser", appUser);
		obj.put("amount", amount);
		obj.put("suggestAmount", suggestAmount);
		obj.put("description", description);
		obj.put("displayInfo", displayInfo);
		obj.put("displayName", displayName);
		obj.put("embedData", embedData);
		obj.put("skuID", skuID);
		obj.put("payType", payType);
		obj.put("mac", mac);
		if (items != null) {
			JSONArray array = new JSONArray();
			for (ZaloPaymentItem item : items) {
				JSONObject json = new JSONObject();
				json.put("itemID", item.itemID);
				json.put("itemName", item.itemName);
				json.put("itemPrice", item.itemPrice);
				json.put("itemQuantity", item.itemQuantity);
				array.put(json);
			}
			obj.put("items", array);
		}
		if (ocrOffChannels != null) {
			JSONArray array = new JSONArray();
			for (OCROffChannel channel : ocrOffChannels) {
				array.put(channel.name());
			}
			obj.put("ocrOffChannels", array);
		}
		return obj.toString();
	}

	public static ZaloPaymentInfo parse(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		ZaloPaymentInfo info = new ZaloPaymentInfo();
		info.appID = obj.optLong("appID");
		info.appTranxID = obj.optString("appTranxID");
		info.appTime = obj.optLong("appTime");
		info.appUser = obj.optString("appUser");
		info.amount = obj.optLong("amount");
		info.suggestAmount = obj.optLong("suggestAmount");
		info.description = obj.optString("description");
		info.displayInfo = obj.optString("displayInfo");
		info.displayName = obj.optString("displayName");
		info.embedData = obj.optString("embedData");
		info.skuID = obj.optString("skuID", null);
		info.payType = obj.optString("payType", null);
		info.mac = obj.optString("mac", null);
		JSONArray array = obj.optJSONArray("items");
		if (array != null) {
			info.items = new ArrayList<ZaloPaymentItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject itemJson = array.getJSONObject(i);
				ZaloPaymentItem item = new ZaloPaymentItem();
				item.itemID = itemJson.getString("itemID");
				item.itemName = itemJson.getString("itemName");
				item.itemPrice = itemJson.getLong("itemPrice");
				item.itemQuantity = itemJson.getLong("itemQuantity");
				info.items.add(item);
			}
		}
		array = obj.optJSONArray("ocrOffChannels");
		if (array != null) {
			info.ocrOffChannels = new ArrayList<OCROffChannel>();
			for (int i = 0; i < array.length(); i++) {
				info.ocrOffChannels.add(OCROffChannel.valueOf(array.getString(i)));
			}
		}
		return info;
	}

	/** Google wallet needs the store item (skuID) and its type (payType "inapp" or "subs"). */
	public static boolean verifyGooglePaymentInfo(ZaloPaymentInfo info) {
		return info != null && !TextUtils.isEmpty(info.skuID)
				&& ("inapp".equals(info.payType) || "subs".equals(info.payType));
	}
}
