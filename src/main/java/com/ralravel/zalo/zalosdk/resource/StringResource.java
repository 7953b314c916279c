package com.ralravel.zalo.zalosdk.resource;

import com.ralravel.zalo.zalosdk.model.BankInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringResource {
	/** Strings of the payment config (config.xml resources), by name. */
	public static Map<String, String> mapStringResource = new HashMap<String, String>();
	public static List<BankInfo> bankSupport = new ArrayList<BankInfo>();

	private static final Object[][] CHANNELS = {
			{ "ZING_CARD", "zingcardChannel", 100 },
			{ "ZING_XU", "zingwalletChannel", 101 },
			{ "TELCO_VIETTEL", "telcoChannel", 121 },
			{ "TELCO_MOBI", "telcoChannel", 122 },
			{ "TELCO_VINAPHONE", "telcoChannel", 123 },
			{ "SMS", "smsChannel", 160 },
			{ "ATM", "atmChannel", 181 },
			{ "CREDIT_CARD", "creditcardChannel", 191 },
			{ "GIFT_CODE", "redeemcodeChannel", 200 },
			{ "GOOGLE_WALLET", "googlewalletChannel", 220 } };

	public static String getString(String name) {
		String value = mapStringResource.get(name);
		return value == null ? "" : value;
	}

	/** Channel code of a payment method name ("ATM") or channel key ("atmChannel"); 0 if unknown. */
	public static int getChannel(String name) {
		for (Object[] channel : CHANNELS) {
			if (channel[0].equals(name) || channel[1].equals(name)) {
				return (Integer) channel[2];
			}
		}
		return 0;
	}

	/** Channel key ("atmChannel") of a channel code; null if unknown. */
	public static String convertCodeToStringChannel(int code) {
		for (Object[] channel : CHANNELS) {
			if ((Integer) channel[2] == code) {
				return (String) channel[1];
			}
		}
		return null;
	}
}
