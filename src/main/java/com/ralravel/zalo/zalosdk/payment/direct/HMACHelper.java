package com.ralravel.zalo.zalosdk.payment.direct;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMACHelper {
	/** HMAC algorithm by security mode. */
	public static final Map<Integer, String> HMACS = new HashMap<Integer, String>();

	static {
		HMACS.put(1, "HmacMD5");
		HMACS.put(2, "HmacSHA1");
		HMACS.put(3, "HmacSHA256");
		HMACS.put(4, "HmacSHA512");
	}

	/** Lower-case hex HMAC of data with key; null if the algorithm is unknown. */
	public static String HMacHexStringEncode(String algorithm, String key, String data) {
		try {
			Charset utf8 = Charset.forName("UTF-8");
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key.getBytes(utf8), algorithm));
			byte[] raw = mac.doFinal(data.getBytes(utf8));
			StringBuilder sb = new StringBuilder(raw.length * 2);
			for (byte b : raw) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
