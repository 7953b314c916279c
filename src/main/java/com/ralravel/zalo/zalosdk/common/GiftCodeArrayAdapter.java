/*
 * Binds a list of GiftCodeItem records to row views, reusing recycled rows through a ViewHolder
 * kept in each row's tag. One row position can be marked with setCurrentClickedPosition, and
 * getView paints that row with a highlight colour and every other row white. Because the highlight
 * is applied only while getView binds a row, changing the marked position shows up only when rows
 * are next bound. Title and amount views are hidden when their values are empty or zero.
 */
package com.ralravel.zalo.zalosdk.common;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.resource.R;

import java.util.List;

public class GiftCodeArrayAdapter extends ArrayAdapter<GiftCodeItem> {

	LayoutInflater inflater;
	int resource;
	/**
	 * -1 highlights no row, since list positions start at 0.
	 */
	int currentClickedPosition;
	
	public GiftCodeArrayAdapter(Context context, int textViewResourceId, List<GiftCodeItem> objects) {
		super(context, textViewResourceId, objects);
		this.inflater = LayoutInflater.from(context);
		this.resource = textViewResourceId;
		this.currentClickedPosition = -1;
	}

	public void setCurrentClickedPosition(int currentClickedPosition) {
		this.currentClickedPosition = currentClickedPosition;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		ViewHolder holder;
		if(view == null) {
			view = inflater.inflate(resource, null);
			
			// The child views are looked up only once per newly inflated row, and the results are
			// cached in the holder stored as the view's tag.
			holder = new ViewHolder();
			
			holder.code = (TextView) view.findViewById(R.id.gift_code);
			
			holder.amount = (TextView) view.findViewById(R.id.gift_code_amount);
			
			holder.expiredDate = (TextView) view.findViewById(R.id.gift_code_expiredDate);
			
			holder.title = (TextView) view.findViewById(R.id.gift_code_title);
			
			
			holder.desc = (ImageView) view.findViewById(R.id.gift_code_desc);
			
			view.setTag(holder);
		} else {
			// A recycled row already carries the holder set when it was inflated, so no lookups
			// are repeated.
			holder = (ViewHolder) view.getTag();
		}
		
		GiftCodeItem codeItem = getItem(position);
		
		// Show data on view
		if(codeItem != null) {
			
			// Both branches set the visibility, because a recycled row may have had its title
			// hidden for an earlier item.
			if(TextUtils.isEmpty(codeItem.title)) {
				holder.title.setVisibility(View.GONE);
			} else {
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(codeItem.title);
			}
			
			

			holder.code.setText(codeItem.code);
			

			// A zero amount hides the view. Any other value, for example 50000, is formatted by
			// Utils.longToStringNoDecimal before the fixed suffix is appended.
			if(codeItem.amount != 0) {
				holder.amount.setVisibility(View.VISIBLE);
				holder.amount.setText(Utils.longToStringNoDecimal(codeItem.amount) + " VN\u0110");
			} else {
				holder.amount.setVisibility(View.GONE);
			}
			

			holder.expiredDate.setText("\u0111\u1ebfn " + codeItem.expiredDate);
		}
		

		// The background is reset on every bind so that a recycled view does not keep the
		// highlight from another position.
		if(currentClickedPosition == position) {
			view.setBackgroundColor(Color.parseColor("#fffebe"));
		} else {
			view.setBackgroundColor(Color.WHITE);
		}
		
		return view;
	}
	
	static class ViewHolder {
		TextView code;
		TextView amount;
		TextView expiredDate;
		TextView title;
		ImageView desc;
	}

}
