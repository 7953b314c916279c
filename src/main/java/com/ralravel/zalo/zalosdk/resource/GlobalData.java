package com.ralravel.zalo.zalosdk.resource;

import com.ralravel.zalo.zalosdk.model.DynamicNode;
import com.ralravel.zalo.zalosdk.payment.direct.WebPaymentBridge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalData {
	public static Map<String, List<?>> cachedXmlViews = new HashMap<String, List<?>>();
	public static Map<String, DynamicNode> cachedDynamicViews = new HashMap<String, DynamicNode>();

	public static boolean isChooseAnotherChanelClicked;
	public static long transactionTimeOut;

	public static WebPaymentBridge paymentBridge;

	public static String cardName;
	public static String cardNumber;
	public static String cardMonth;
	public static String cardYear;
	public static String bankCode;
}
