package com.ralravel.zalo.zalosdk.payment.direct;

import com.ralravel.zalo.zalosdk.googlebilling.IabResult;
import com.ralravel.zalo.zalosdk.googlebilling.Purchase;

/** Outcome of a payment handed to the listener. */
public class ZaloPaymentWraper {
	public final ZaloPaymentResultCode code;
	public final ZaloPaymentStatus status;
	public final long amount;
	public final String appTranxID;
	public final int channel;
	public final IabResult result;
	public final Purchase purchase;

	public ZaloPaymentWraper(ZaloPaymentResultCode code, ZaloPaymentStatus status, long amount, String appTranxID,
			int channel, IabResult result, Purchase purchase) {
		this.code = code;
		this.status = status;
		this.amount = amount;
		this.appTranxID = appTranxID;
		this.channel = channel;
		this.result = result;
		this.purchase = purchase;
	}
}
