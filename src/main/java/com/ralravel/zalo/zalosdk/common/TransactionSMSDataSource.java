package com.ralravel.zalo.zalosdk.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class TransactionSMSDataSource {

	private static final String TABLE = "transactions_sms";
	private SQLiteOpenHelper dbHelper;

	public TransactionSMSDataSource(Context context) {
		dbHelper = new SQLiteOpenHelper(context, "zalosdk_sms.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table " + TABLE + " (appTranxID text primary key, zacTranxID text, fromCode text,"
						+ " statusUrl text, expiredTime integer, status integer, amount integer)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public synchronized boolean addTransactionSMS(TransactionSMS trans) {
		try {
			ContentValues values = new ContentValues();
			values.put("appTranxID", trans.appTranxID);
			values.put("zacTranxID", trans.zacTranxID);
			values.put("fromCode", trans.from);
			values.put("statusUrl", trans.statusUrl);
			values.put("expiredTime", trans.expiredTime);
			values.put("status", trans.status);
			values.put("amount", trans.amount);
			return dbHelper.getWritableDatabase().insert(TABLE, null, values) != -1;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return false;
	}

	public synchronized void updateTransactionSMS(TransactionSMS trans) {
		try {
			ContentValues values = new ContentValues();
			values.put("status", trans.status);
			values.put("amount", trans.amount);
			dbHelper.getWritableDatabase().update(TABLE, values, "appTranxID=?", new String[] { trans.appTranxID });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
	}

	public synchronized int deleteTransaction(String appTranxID) {
		try {
			return dbHelper.getWritableDatabase().delete(TABLE, "appTranxID=?", new String[] { appTranxID });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return 0;
	}

	public synchronized List<TransactionSMS> getListTransaction() {
		List<TransactionSMS> list = new ArrayList<TransactionSMS>();
		Cursor cursor = null;
		try {
			cursor = dbHelper.getReadableDatabase().query(TABLE, null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				list.add(new TransactionSMS(cursor));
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
