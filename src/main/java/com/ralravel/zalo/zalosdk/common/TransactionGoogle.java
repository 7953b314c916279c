package com.ralravel.zalo.zalosdk.common;

import android.database.Cursor;

/**
 * A Google receipt kept until the payment server has verified it.
 */
public class TransactionGoogle {
	private String zacTranxID;
	private String oauthCode;
	private String receipt;
	private String developerPayload;
	private String sig;
	private String version;
	private String time;

	public TransactionGoogle(String zacTranxID, String oauthCode, String receipt, String developerPayload, String sig,
			String version, String time) {
		this.zacTranxID = zacTranxID;
		this.oauthCode = oauthCode;
		this.receipt = receipt;
		this.developerPayload = developerPayload;
		this.sig = sig;
		this.version = version;
		this.time = time;
	}

	public TransactionGoogle(Cursor cursor) {
		this(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
				cursor.getString(5), cursor.getString(6));
	}

	public String getZacTranxID() {
		return zacTranxID;
	}

	public String getOauthCode() {
		return oauthCode;
	}

	public String getReceipt() {
		return receipt;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getSig() {
		return sig;
	}

	public String getVersion() {
		return version;
	}

	public String getTime() {
		return time;
	}
}
