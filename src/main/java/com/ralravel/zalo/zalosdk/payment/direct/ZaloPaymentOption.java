package com.ralravel.zalo.zalosdk.payment.direct;

import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService.PaymentMethodType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZaloPaymentOption {
	private PaymentMethodType includePaymentMethodType;
	private List<PaymentMethodType> excludePaymentMethodTypes;

	public ZaloPaymentOption(PaymentMethodType include, List<PaymentMethodType> exclude) {
		includePaymentMethodType = include;
		excludePaymentMethodTypes = exclude;
	}

	public PaymentMethodType getIncludePaymentMethodType() {
		return includePaymentMethodType;
	}

	public List<PaymentMethodType> getExcludePaymentMethodTypes() {
		return excludePaymentMethodTypes;
	}

	public String toJSONString() {
		JSONObject obj = new JSONObject();
		try {
			if (includePaymentMethodType != null) {
				obj.put("includePaymentMethodType", includePaymentMethodType.name());
			}
			if (excludePaymentMethodTypes != null) {
				JSONArray array = new JSONArray();
				for (PaymentMethodType type : excludePaymentMethodTypes) {
					array.put(type.name());
				}
				obj.put("excludePaymentMethodTypes", array);
			}
		} catch (JSONException e) {
		}
		return obj.toString();
	}

	/** Option from its JSON; null for no or bad JSON. Unknown method names are skipped. */
	public static ZaloPaymentOption fromJSONString(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(json);
			PaymentMethodType include = toType(obj.optString("includePaymentMethodType", null));
			List<PaymentMethodType> exclude = null;
			JSONArray array = obj.optJSONArray("excludePaymentMethodTypes");
			if (array != null) {
				exclude = new ArrayList<PaymentMethodType>();
				for (int i = 0; i < array.length(); i++) {
					PaymentMethodType type = toType(array.getString(i));
					if (type != null) {
						exclude.add(type);
					}
				}
			}
			return new ZaloPaymentOption(include, exclude);
		} catch (JSONException e) {
			return null;
		}
	}

	private static PaymentMethodType toType(String name) {
		for (PaymentMethodType type : PaymentMethodType.values()) {
			if (type.equalsName(name)) {
				return type;
			}
		}
		return null;
	}
}
