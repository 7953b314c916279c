package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralravel.zalo.zalosdk.common.GiftCodeArrayAdapter;
import com.ralravel.zalo.zalosdk.common.GiftCodeItem;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.resource.R;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Redeem code page: lists the user's gift codes (GetGiftCodeTask, kept in zacPref), marks the clicked one and
 * redeems it; the payment is then polled.
 */
class RedeemCodePaymentAdapter extends CommonPaymentAdapter implements AdapterView.OnItemClickListener {
	List<GiftCodeItem> codes = new ArrayList<GiftCodeItem>();
	GiftCodeArrayAdapter listAdapter;
	String selectedCode;

	public RedeemCodePaymentAdapter(PaymentChannelActivity owner, Bundle savedInstanceState) {
		super(owner, savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.zalosdk_redeem_page;
	}

	@Override
	public String getPageString() {
		return "zalosdk_redeem_code";
	}

	@Override
	protected void initPage(Bundle savedInstanceState) {
		owner.findViewById(R.id.channel_back).setVisibility(owner.forceOffForm ? View.GONE : View.VISIBLE);
		listAdapter = new GiftCodeArrayAdapter(owner, R.layout.zalosdk_gift_code_item, codes);
		ListView list = (ListView) owner.findViewById(R.id.gift_code_list);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(this);
		long uid = ZaloSDK.Instance.getZaloId();
		if (owner.getSharedPreferences("zacPref", 0).getLong("GIFTCODE_EXPIRED_TIME" + uid, 0) > System
				.currentTimeMillis()) {
			showGiftCodes();
		} else {
			GetGiftCodeTask task = new GetGiftCodeTask(owner, info);
			task.adapter = this;
			executePaymentTask(task);
		}
	}

	/** Shows the kept gift codes. */
	void showGiftCodes() {
		SharedPreferences prefs = owner.getSharedPreferences("zacPref", 0);
		codes.clear();
		selectedCode = null;
		listAdapter.setCurrentClickedPosition(-1);
		try {
			JSONArray cached = new JSONArray(prefs.getString("CACHE_CODE_LIST" + ZaloSDK.Instance.getZaloId(), "[]"));
			for (int i = 0; i < cached.length(); i++)
				codes.add(new GiftCodeItem(cached.getJSONObject(i)));
		} catch (JSONException e) {
		}
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		listAdapter.setCurrentClickedPosition(position);
		listAdapter.notifyDataSetChanged();
		selectedCode = listAdapter.getItem(position).code;
	}

	@Override
	protected PaymentTask getPaymentTask() {
		if (selectedCode == null) {
			alertDlg.showAlert("Vui lòng chọn mã quà tặng");
			return null;
		}
		SubmitPaymentFormTask task = new SubmitPaymentFormTask(this, "/redeem", StringResource.getChannel("GIFT_CODE"));
		task.params.put("giftCode", selectedCode);
		task.params.put("zaloId", "" + ZaloSDK.Instance.getZaloId());
		return task;
	}
}
