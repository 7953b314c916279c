package com.ralravel.zalo.zalosdk.payment.direct;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralravel.zalo.zalosdk.payment.atm.CardInfo;
import com.ralravel.zalo.zalosdk.resource.CommonXMLParser;

import org.json.JSONObject;

/** Runs the bank's page in a WebView kept off screen; the page reports to the registered interface (zac_wpb). */
public class WebPaymentBridge {
	public static final String NAME_JS_INJECTED = "zac_wpb";

	public volatile boolean shouldHandle;
	private WebView webView;
	private String url;
	private String startScript;
	private CardInfo cardInfo;

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public WebPaymentBridge(Context ctx) {
		webView = new WebView(ctx);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (cardInfo != null) {
					runScript(loadJs(startScript));
					runScript("javascript: {znp_init_atm(" + JSONObject.quote(cardInfo.getBankCode()) + ","
							+ JSONObject.quote(cardInfo.getCardName()) + "," + JSONObject.quote(cardInfo.getCardNumber())
							+ "," + JSONObject.quote(cardInfo.getCardMonth()) + ","
							+ JSONObject.quote(cardInfo.getCardYear()) + ",'1') };");
					cardInfo = null;
				} else if (shouldHandle) {
					shouldHandle = false;
					runScript(loadJs("onpagefinish.js"));
				}
			}
		});
	}

	@SuppressLint({ "JavascriptInterface", "AddJavascriptInterface" })
	public void setPaymentJsInteface(Object jsInterface) {
		webView.removeJavascriptInterface(NAME_JS_INJECTED);
		webView.addJavascriptInterface(jsInterface, NAME_JS_INJECTED);
	}

	/** Opens the bank's page; once loaded, its start script gets the card. */
	public void loadPage(String url, String startScript, CardInfo cardInfo) {
		this.url = url;
		this.startScript = startScript;
		this.cardInfo = cardInfo;
		shouldHandle = true;
		webView.loadUrl(url);
	}

	public String getUrl() {
		return url;
	}

	public void runScript(final String js) {
		if (TextUtils.isEmpty(js))
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(js);
			}
		});
	}

	private static String loadJs(String name) {
		CommonXMLParser parser = CommonXMLParser.getInstanceJavascript();
		return parser == null ? "" : parser.loadJs(name);
	}
}
