package com.ralravel.zalo.zalosdk.common;

import android.content.Context;

import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The kept card transactions that are still processing, and their recheck.
 */
public class TransactionHelper {
	private final TransactionDataSource dataSource;

	public TransactionHelper(Context context) {
		dataSource = new TransactionDataSource(context);
	}

	public List<Transaction> getUncompletedTransactions() {
		List<Transaction> list = new ArrayList<Transaction>();
		for (Transaction trans : dataSource.getListTransaction()) {
			if (trans.status == Transaction.PROCESSING)
				list.add(trans);
		}
		return list;
	}

	public int getUncompletedTransactionNumber() {
		return getUncompletedTransactions().size();
	}

	/**
	 * Asks the transaction's status once: paid or failed ones are removed, processing ones kept with one more retry.
	 * Null when the server gives no answer.
	 */
	public JSONObject recheck(Transaction trans) {
		JSONObject result = null;
		try {
			HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST,
					URLDecoder.decode(trans.statusUrl, "utf-8"));
			request.addParams("zacTranxID", trans.zacTranxID);
			request.addParams("UDID", trans.UDID);
			request.addParams("from", trans.from);
			request.addParams("version", ZaloSDK.Instance.getVersion());
			result = request.getJSON();
		} catch (Exception e) {
		}
		if (result == null || result.optInt("e", -1) < 0)
			return null;
		if (result.optInt("status", 0) == 0) {
			trans.retry++;
			dataSource.updateTransaction(trans);
		} else {
			dataSource.deleteTransaction(trans.appTranxID);
		}
		return result;
	}
}
