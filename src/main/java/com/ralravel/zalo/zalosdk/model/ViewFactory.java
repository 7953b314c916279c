package com.ralravel.zalo.zalosdk.model;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.resource.StringResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewFactory {
	private List<DynamicNode> inputs = new ArrayList<DynamicNode>();

	public Object produce(Context ctx, int type, DynamicNode node) {
		switch (type) {
		case 2:
			inputs.add(node);
			return findView(ctx, node.id);
		case 6: {
			ZHiddenView hiddenView = new ZHiddenView(node);
			View v = findView(ctx, node.id);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
				if (v instanceof TextView) {
					if (!TextUtils.isEmpty(node.text))
						((TextView) v).setText(node.text);
					if (!TextUtils.isEmpty(node.hint))
						((TextView) v).setHint(node.hint);
				}
			}
			if (hiddenView.getType().equals("input"))
				inputs.add(node);
			return hiddenView;
		}
		case 8:
			StringResource.mapStringResource.put(node.name, node.value);
			return node.value;
		case 9: {
			View v = findView(ctx, node.id);
			if (v != null) {
				boolean enable = !"false".equals(node.enable);
				v.setEnabled(enable);
				String bg = enable && !TextUtils.isEmpty(node.backgroundEnable) ? node.backgroundEnable
						: node.background;
				int res = TextUtils.isEmpty(bg) ? 0 : ctx.getResources().getIdentifier(bg,
						"drawable", ctx.getPackageName());
				if (res != 0)
					v.setBackgroundResource(res);
			}
			return v;
		}
		default:
			return node;
		}
	}

	public void clearAbstractView() {
		inputs.clear();
	}

	/** Checks the page's config-driven inputs; returns the first error message, or null. */
	public String validate(Activity activity) {
		for (DynamicNode node : inputs) {
			View v = findView(activity, node.id);
			if (!(v instanceof TextView) || v.getVisibility() != View.VISIBLE)
				continue;
			String value = ((TextView) v).getText().toString().trim();
			boolean bad = value.length() == 0 ? "true".equals(node.require)
					: !TextUtils.isEmpty(node.regex) && !value.matches(node.regex);
			if (bad)
				return TextUtils.isEmpty(node.errClientMess) ? "Vui lòng kiểm tra lại thông tin"
						: node.errClientMess;
		}
		return null;
	}

	/** The page's config-driven inputs as request params: param name to the input's text. */
	public Map<String, String> getParams(Activity activity) {
		Map<String, String> params = new HashMap<String, String>();
		for (DynamicNode node : inputs) {
			View v = findView(activity, node.id);
			if (!TextUtils.isEmpty(node.param) && v instanceof TextView)
				params.put(node.param, ((TextView) v).getText().toString().trim());
		}
		return params;
	}

	private static View findView(Context ctx, int id) {
		if (id == 0 || !(ctx instanceof Activity))
			return null;
		return ((Activity) ctx).findViewById(id);
	}
}
