package com.ralravel.zalo.zalosdk.payment.direct;

public class ZaloPaymentItem {
	public String itemID;
	public String itemName;
	public long itemPrice;
	public long itemQuantity;
}
