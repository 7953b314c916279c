package com.ralravel.zalo.zalosdk.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Card transactions still processing; columns in the order Transaction(Cursor) reads them.
 */
public class TransactionSQLiteHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "zalosdk_transactions.db";
	private static final int DATABASE_VERSION = 1;

	public TransactionSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table transactions (_id integer primary key autoincrement, appTranxID text not null, "
				+ "zacTranxID text, statusUrl text, UDID text, fromCode text, amount integer, retry integer, "
				+ "status integer, timestamp integer);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists transactions");
		onCreate(db);
	}
}
