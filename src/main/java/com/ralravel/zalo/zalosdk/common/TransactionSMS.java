package com.ralravel.zalo.zalosdk.common;

import android.database.Cursor;

public class TransactionSMS {
	public String appTranxID;
	public String zacTranxID;
	public String from;
	public String statusUrl;
	public long expiredTime;
	public int status;
	public long amount;

	public TransactionSMS(String appTranxID, String zacTranxID, String from, String statusUrl, long expiredTime) {
		this.appTranxID = appTranxID;
		this.zacTranxID = zacTranxID;
		this.from = from;
		this.statusUrl = statusUrl;
		this.expiredTime = expiredTime;
	}

	public TransactionSMS(Cursor cursor) {
		this(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4));
		status = cursor.getInt(5);
		amount = cursor.getLong(6);
	}
}
