/*
 * Holds one payment transaction record, built either empty or from a database cursor row. Its
 * status uses the FAILED, PROCESSING and SUCCESS codes, and the cursor constructor splits a
 * combined "from,channel" column back into two fields.
 */
package com.ralravel.zalo.zalosdk.common;

import android.database.Cursor;

public class Transaction {
	public static final int FAILED = -1;
	public static final int PROCESSING = 0;
	public static final int SUCCESS = 1;
	
	public String channel;
	
	public String appTranxID;
	public long amount;
	public String zacTranxID;
	public String statusUrl;
	public String UDID;
	public String from;
	
	public int retry;
	public int status;
	public long time;
	
	public Transaction() {
		appTranxID = "";
		
		amount = 0;
		zacTranxID = "";
		statusUrl = "";
		UDID = "";
		from = "";
		retry = 0;
		// 0 equals PROCESSING, so a new empty transaction starts in the processing state.
		status = 0;
		time=0;
		
		channel = "";
	}
	
	/**
	 * Reads columns 1 to 9 by position, skipping column 0. Numeric columns are stored as strings
	 * and parsed, so a non-numeric value throws NumberFormatException.
	 */
	public Transaction(Cursor cursor) {
		appTranxID = cursor.getString(1);
		zacTranxID = cursor.getString(2);
		statusUrl = cursor.getString(3);
		UDID = cursor.getString(4);
		from = cursor.getString(5);
		amount = Long.parseLong(cursor.getString(6));
		retry = Integer.parseInt(cursor.getString(7));
		status = Integer.parseInt(cursor.getString(8));
		time = Long.parseLong(cursor.getString(9));
		String[] fromParts = from.split(",");
		// The value is split only when there are exactly two comma parts: "sdk,atm" gives from
		// "sdk" and channel "atm". Otherwise from stays whole and this constructor leaves channel
		// null.
		if(fromParts.length == 2) {
			from = fromParts[0];
			channel = fromParts[1];
		}
		
	}
	


}
