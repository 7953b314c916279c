/*
 * Converts plain int codes and names into the payment SDK's method enum, and the SDK's status and
 * result enums into the int codes declared below. It also reads a numeric app id from the manifest
 * meta-data and checks whether a fixed package is installed. Every member is static and no state
 * is shared, so the calls can come in any order.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentResultCode;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService.PaymentMethodType;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentStatus;

public class ZaloHelper {

	/**
	 * Result codes returned by getPaymentCode. -1 is the fallback for null, unmatched or unknown
	 * SDK codes, and 0 to 11 are distinct values that callers can switch on.
	 */
	static final int PAYMENT_RESULT_CODE_UNKNOWN = -1;
	static final int PAYMENT_RESULT_CODE_SUCCESS = 0;
	static final int PAYMENT_RESULT_CODE_FAIL = 1;
	static final int PAYMENT_RESULT_CODE_AGENT_NOT_SUPPORT = 2;
	static final int PAYMENT_RESULT_CODE_AMOUNT_NOT_VALID = 3;
	static final int PAYMENT_RESULT_CODE_DUPLICATE = 4;
	static final int PAYMENT_RESULT_CODE_INVALID_PARAM = 5;
	static final int PAYMENT_RESULT_CODE_MISS_PARAM = 6;
	static final int PAYMENT_RESULT_CODE_NETWORK_TIMEOUT = 7;
	static final int PAYMENT_RESULT_CODE_PROCESSING = 8;
	static final int PAYMENT_RESULT_CODE_SIGNATURE_NOT_MATCH = 9;
	static final int PAYMENT_RESULT_CODE_SMS_TIMEOUT = 10;
	static final int PAYMENT_RESULT_CODE_ZALO_CREDITS_ERROR = 11;
	
	/**
	 * Status codes returned by getPaymentStatus. They are a separate set from the result codes, so
	 * processing is 2 here but 8 above.
	 */
	static final int TRANXSTATUS_SUCCESS = 0;
	static final int TRANXSTATUS_FAIL = 1;
	static final int TRANXSTATUS_PROCESSING = 2;
	static final int TRANXSTATUS_UNKNOWN = -1;
	
	/**
	 * Input ids for getZaloPaymentMethod, in the range 0 to 9.
	 */
	static final int METHOD_ID_SMS = 0;
	static final int METHOD_ID_ATM = 1;
	static final int METHOD_ID_MERGE_CARD = 2;
	static final int METHOD_ID_REDEEM_CODE = 3;
	static final int METHOD_ID_ZING_CARD = 4;
	static final int METHOD_ID_ZING_XU = 5;
	static final int METHOD_ID_TELCO = 6;
	static final int METHOD_ID_TELCO_MOBI = 7;
	static final int METHOD_ID_TELCO_VIETTEL = 8;
	static final int METHOD_ID_TELCO_VINAPHONE = 9;
	
	/**
	 * Switches on the id to pick the matching enum. An id with no case, such as 3 or -1, leaves
	 * retVal null, so callers must check for null.
	 */
	static public ZaloPaymentService.PaymentMethodType getZaloPaymentMethod(int method) {
		PaymentMethodType retVal = null;
		switch (method) {
			case METHOD_ID_SMS:
				retVal = PaymentMethodType.SMS;
				break;
			case METHOD_ID_ATM:
				retVal = PaymentMethodType.ATM;
				break;
			case METHOD_ID_MERGE_CARD:
				retVal = PaymentMethodType.MERGE_CARD;
				break;
			case METHOD_ID_ZING_CARD:
				retVal = PaymentMethodType.ZING_CARD;
				break;
			case METHOD_ID_ZING_XU:
				retVal = PaymentMethodType.ZING_XU;
				break;
			case METHOD_ID_TELCO:
				retVal = PaymentMethodType.TELCO;
				break;
			case METHOD_ID_TELCO_MOBI:
				retVal = PaymentMethodType.TELCO_MOBI;
				break;
			case METHOD_ID_TELCO_VIETTEL:
				retVal = PaymentMethodType.TELCO_VIETTEL;
				break;
			case METHOD_ID_TELCO_VINAPHONE:
				retVal = PaymentMethodType.TELCO_VINAPHONE;
				break;
		}
		return retVal;
	}
	
	/**
	 * Names are compared ignoring case, so "sms" and "Sms" both give SMS. GOOGLE_WALLET can be
	 * reached only by name, and the three TELCO_ operator types only by id. An unmatched name
	 * gives null, and a null name throws NullPointerException on the first comparison.
	 */
	static public ZaloPaymentService.PaymentMethodType getZaloPaymentMethodByName(String method) {
		PaymentMethodType retVal = null;
		if (method.equalsIgnoreCase("SMS") == true) {
			retVal = PaymentMethodType.SMS;
		} else if (method.equalsIgnoreCase("ATM") == true) {
			retVal = PaymentMethodType.ATM;
		} else if (method.equalsIgnoreCase("ZING_CARD") == true) {
			retVal = PaymentMethodType.ZING_CARD;
		} else if (method.equalsIgnoreCase("ZING_XU") == true) {
			retVal = PaymentMethodType.ZING_XU;
		} else if (method.equalsIgnoreCase("GOOGLE_WALLET") == true) {
			retVal = PaymentMethodType.GOOGLE_WALLET;
		} else if (method.equalsIgnoreCase("TELCO") == true) {
			retVal = PaymentMethodType.TELCO;
		} else if (method.equalsIgnoreCase("MERGE_CARD") == true) {
			retVal = PaymentMethodType.MERGE_CARD;
		}
		return retVal;
	}
	
	/**
	 * Any value other than the three known statuses, null included, stays at TRANXSTATUS_UNKNOWN
	 * (-1).
	 */
	static public int getPaymentStatus(ZaloPaymentStatus status) {
		int retVal = TRANXSTATUS_UNKNOWN;
		if (status == ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS) {
			retVal = TRANXSTATUS_SUCCESS;
		} else if (status == ZaloPaymentStatus.ZAC_TRANXSTATUS_PROCESSING) {
			retVal = TRANXSTATUS_PROCESSING;
		} else if (status == ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL) {
			retVal = TRANXSTATUS_FAIL;
		}
		return retVal;
	}
	
	/**
	 * Each SDK code maps to the constant with the same suffix, so ZAC_RESULTCODE_DUPLICATE gives
	 * 4. Null, an unlisted code and ZAC_RESULTCODE_UNKNOWN all give -1.
	 */
	static public int getPaymentCode(ZaloPaymentResultCode code) {
		int retVal = PAYMENT_RESULT_CODE_UNKNOWN;
		if (code == ZaloPaymentResultCode.ZAC_RESULTCODE_AGENT_NOT_SUPPORT) {
			retVal = PAYMENT_RESULT_CODE_AGENT_NOT_SUPPORT;
		} else if (code == ZaloPaymentResultCode.ZAC_RESULTCODE_AMOUNT_NOT_VALID) {
			retVal = PAYMENT_RESULT_CODE_AMOUNT_NOT_VALID;
		} else if (code == ZaloPaymentResultCode.ZAC_RESULTCODE_DUPLICATE) {
			retVal = PAYMENT_RESULT_CODE_DUPLICATE;
		} else if (code == ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL) {
			retVal = PAYMENT_RESULT_CODE_FAIL;
		} else if (code == ZaloPaymentResultCode.ZAC_RESULTCODE_INVALID_PARAM) {
			retVal = PAYMENT_RESULT_CODE_INVALID_PARAM;
		} else if (code == ZaloPaymentResultCode.ZAC_RESULTCODE_MISS_PARAM) {
			retVal = PAYMENT_RESULT_CODE_MISS_PARAM;
		} else if (code == ZaloPaymentResultCode.ZAC_RESULTCODE_NETWORK_TIMEOUT) {
			retVal = PAYMENT_RESULT_CODE_NETWORK_TIMEOUT;
		} else if (code == ZaloPaymentResultCode.ZAC_RESULTCODE_PROCESSING) {
			retVal = PAYMENT_RESULT_CODE_PROCESSING;
		} else if (code == ZaloPaymentResultCode.ZAC_RESULTCODE_SIGNATURE_NOT_MATCH) {
			retVal = PAYMENT_RESULT_CODE_SIGNATURE_NOT_MATCH;
		} else if (code == ZaloPaymentResultCode.ZAC_RESULTCODE_SMS_TIMEOUT) {
			retVal = PAYMENT_RESULT_CODE_SMS_TIMEOUT;
		} else if (code == ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS) {
			retVal = PAYMENT_RESULT_CODE_SUCCESS;
		} else if (code == ZaloPaymentResultCode.ZAC_RESULTCODE_UNKNOWN) {
			retVal = PAYMENT_RESULT_CODE_UNKNOWN;
		} else if (code == ZaloPaymentResultCode.ZAC_RESULTCODE_ZALO_CREDITS_ERROR) {
			retVal = PAYMENT_RESULT_CODE_ZALO_CREDITS_ERROR;
		}
		return retVal;
	}
	
	/**
	 * Reads the string meta-data entry appID from this app's own package and parses it as a long,
	 * so "12345" gives 12345. Only NameNotFoundException is caught, and that case returns 0. A
	 * missing or non-numeric entry makes parseLong throw NumberFormatException to the caller. An
	 * app with no meta-data leaves bundle null, so getString throws NullPointerException.
	 */
	public static long getZaloAppId(Activity activity) {
		long retVal = 0;
		try {
		    ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
		            PackageManager.GET_META_DATA);
		    Bundle bundle=ai.metaData;
		    String zaloAppId = bundle.getString("appID");
		    retVal = Long.parseLong(zaloAppId);
		} catch (NameNotFoundException e) {
		    e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * The lookup throws NameNotFoundException when the package is absent, and that becomes false.
	 * The returned info, including the GET_ACTIVITIES part, is discarded.
	 */
	public static boolean isAppInstalled(Context ctx) {
	    PackageManager pm = ctx.getPackageManager();
	    try {
	        pm.getPackageInfo("com.ralravel.zalo", PackageManager.GET_ACTIVITIES);
	    } catch (NameNotFoundException e) {
	        return false;
	    }
	    return true;
	}
}
