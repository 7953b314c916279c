/*
 * Stores transactions in the SQLite table "transactions" through TransactionSQLiteHelper and
 * matches rows by appTranxID. Each data method opens the writable database, does its work and
 * closes the helper in a finally block, so callers need not call open or close around these
 * methods. Exceptions inside these methods are caught: writes then silently do nothing, and reads
 * return null or the rows read so far. addTransaction calls getTransaction first to reject an
 * appTranxID that is already stored.
 */
package com.ralravel.zalo.zalosdk.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TransactionDataSource {

	// Database fields
	private SQLiteDatabase database;
	/**
	 * Closing the helper closes the connection, so `database` is usable only between an open() and
	 * the close() of the same method.
	 */
	private TransactionSQLiteHelper dbHelper;

	public TransactionDataSource(Context context) {
		dbHelper = new TransactionSQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns true only if no row with this appTranxID was found and the insert succeeded. It
	 * returns false for a duplicate, for an insert result of -1 or for any exception. The lookup
	 * runs before open() because getTransaction opens and closes the database itself.
	 */
	public boolean addTransaction(Transaction trans) {
		Transaction temp = getTransaction(trans.appTranxID);
		try {
			open();
			if(temp != null) {
				//Exist Transaction in db
				return false;
			}  
			else {
				// Not exist Transaction in db
				ContentValues values = new ContentValues();
		    	values.put("amount", trans.amount);
		    	values.put("appTranxID", trans.appTranxID);
		    	values.put("fromCode", trans.from);
		    	values.put("retry", trans.retry);
		    	values.put("statusUrl", trans.statusUrl);
		    	values.put("UDID", trans.UDID);
		    	values.put("zacTranxID", trans.zacTranxID);
		    	values.put("status", trans.status);
		    	values.put("timestamp", trans.time);
		    	
		      long insertId = database.insert("transactions",
		          null, values);
		      if(insertId == -1) {
		    	  return false;
		      }
		      
		      return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
		
		return false;
	}
	
	/**
	 * Only retry and status change, and every row matching appTranxID is updated; if no row
	 * matches, nothing changes and no error is reported.
	 */
	public void updateTransaction(Transaction trans) {
		try {
			open();
			String strFilter = "appTranxID=?";
			ContentValues args = new ContentValues();
			args.put("retry", trans.retry);
			args.put("status", trans.status);
			database.update("transactions", args, strFilter, new String[] { trans.appTranxID });
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
	}
	
	public void deleteAllTransaction() {
		try {
			open();
			
			// A null where clause removes every row in the table.
			database.delete("transactions", null, null);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
	}
	

	
	public void deleteTransaction(String appTranxId) {
		try {
			open();
			
			String whereClause = "appTranxID=?";
			database.delete("transactions", whereClause, new String[] { appTranxId});
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
	}
	
	/**
	 * Returns the first matching row, or null when none matches or the query throws, since the
	 * catch block is empty.
	 */
	public Transaction getTransaction(String appTranxID) {
		Transaction trans = null;
		Cursor cursor = null;
				
		try {
			open();
			cursor = database.query("transactions",
			        null, "appTranxID=?",
			        new String[] { appTranxID}, null, null, null);
	
			if (cursor != null) {
				if(cursor.moveToFirst()) {
					 trans = new Transaction(cursor);
				}
			} 
		} catch(Exception e) {
		} finally {
			// The cursor is closed before the helper, because a cursor is read from the connection
			// the helper owns.
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			close();
		}
		
		
		return trans;		
	}
	
	/**
	 * Always returns a list, never null; a failure partway through yields the transactions built
	 * before it.
	 */
	public List<Transaction> getListTransaction() {
		Cursor cursor = null;
		List<Transaction> listTransactions = new ArrayList<Transaction>();
		
		try {
			open();
			cursor = database.query("transactions",
					null, null, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				
				// On an empty result, moveToFirst leaves the cursor after the last row, so the
				// loop body never runs and the list stays empty.
				while (!cursor.isAfterLast()) {
					Transaction tranx = new Transaction(cursor);
					listTransactions.add(tranx);
					cursor.moveToNext();
				}
			}
		} catch(Exception e) {
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			close();
		}

		return listTransactions;
	}

}
