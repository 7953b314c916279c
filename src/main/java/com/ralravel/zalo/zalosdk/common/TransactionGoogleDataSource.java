package com.ralravel.zalo.zalosdk.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class TransactionGoogleDataSource {

	private static final String TABLE = "transactions_google";
	private SQLiteOpenHelper dbHelper;
	private Context context;

	public TransactionGoogleDataSource(Context context) {
		this.context = context.getApplicationContext();
		dbHelper = new SQLiteOpenHelper(context, "zalosdk_google.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table " + TABLE + " (zacTranxID text primary key, oauthCode text, receipt text,"
						+ " developerPayload text, sig text, version text, time text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public Context getContext() {
		return context;
	}

	public synchronized boolean addTransactionGoogle(TransactionGoogle trans) {
		try {
			ContentValues values = new ContentValues();
			values.put("zacTranxID", trans.getZacTranxID());
			values.put("oauthCode", trans.getOauthCode());
			values.put("receipt", trans.getReceipt());
			values.put("developerPayload", trans.getDeveloperPayload());
			values.put("sig", trans.getSig());
			values.put("version", trans.getVersion());
			values.put("time", trans.getTime());
			return dbHelper.getWritableDatabase().replace(TABLE, null, values) != -1;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return false;
	}

	public synchronized int deleteTransaction(String zacTranxID) {
		try {
			return dbHelper.getWritableDatabase().delete(TABLE, "zacTranxID=?", new String[] { zacTranxID });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return 0;
	}

	public synchronized List<TransactionGoogle> getListTransaction() {
		List<TransactionGoogle> list = new ArrayList<TransactionGoogle>();
		Cursor cursor = null;
		try {
			cursor = dbHelper.getReadableDatabase().query(TABLE, null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				list.add(new TransactionGoogle(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbHelper.close();
		}
		return list;
	}
}
