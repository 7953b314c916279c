package com.ralravel.zalo.zalosdk.common;

import org.json.JSONObject;

public class GiftCodeItem {
	public String code;
	public String title;
	public long amount;
	public String expiredDate;

	public GiftCodeItem(JSONObject obj) {
		code = obj.optString("code");
		title = obj.optString("title");
		amount = obj.optLong("amount");
		expiredDate = obj.optString("expiredDate");
	}
}
