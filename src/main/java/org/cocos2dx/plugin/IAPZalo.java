/*
 * Adapts the payment SDK to the IAP plugin interface. payForProduct reads a string hashtable from
 * the game, builds a payment info object from its "paymentInfo" JSON, signs that object with an
 * HMAC and starts a pay flow on the main thread. The shared paymentListener turns SDK outcomes
 * into IAPWrapper.onPayResult calls made with the static mAdapter, which the constructor sets.
 * Every failure inside payForProduct is reported through the listener's onCancel. Many of the
 * store and lifecycle methods do nothing, and several return fixed values.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ralravel.zalo.zalosdk.googlebilling.Purchase;
import com.ralravel.zalo.zalosdk.payment.direct.HMACHelper;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentInfo;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentItem;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentListener;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentOption;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentWraper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPZalo implements InterfaceIAP, PluginListener {
    /**
     * Log methods
     */
    protected static void LogE(String msg, Exception e) {
        Log.e(TAG, msg, e);
        if (e != null)
            e.printStackTrace();
    }

    /**
     * bDebug is static, so setDebugMode on any instance switches debug logging for all instances.
     */
    protected static void LogD(String msg) {
        if (bDebug)
            Log.d(TAG, msg);
    }

    static final String TAG = "IAPZalo";

    Context mContext;
    static boolean bDebug = true;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * SKU used when the payment JSON has no "skuID" key.
     */
    static final String IAB_SKU = "point";

    /**
     * Overwrites the static mAdapter, so results are reported for the most recently constructed
     * instance.
     */
    public IAPZalo(Context context) {
        mAdapter = this;
        mContext = context;
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * The context must be an Activity, because both the pay calls and the app-id lookup receive
     * this cast value.
     */
    private Activity getActivity() {
        return (Activity) mContext;
    }

    public void initWithKey(String base64EncodedPublicKey) {
    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
        LogD("initDeveloperInfo invoked " + cpInfo.toString());
    }

    @Override
    public void payForProduct(final Hashtable<String, String> productInfo) {
        PluginWrapper.runOnMainThread(new Runnable() {
	    	@Override
	    	public void run() {
	    		// Integer.parseInt throws NumberFormatException if "securityMode" is missing or
	    		// not numeric; that exception is not among those caught below.
	    		int securityMode = Integer.parseInt(productInfo.get("securityMode"));
				String paymentKey = productInfo.get("paymentKey");
				String jsonInfo = productInfo.get("paymentInfo");
			
				LogD("payForProduct invoked " + jsonInfo);
				
				ZaloPaymentInfo paymentInfo = null;
				
				// A malformed "paymentInfo" string is reported as a cancel. A well-formed object
				// with missing fields makes createPaymentInfoWithJson return null, which is
				// handled below.
				try {
					paymentInfo = createPaymentInfoWithJson(new JSONObject(jsonInfo), securityMode, paymentKey);
				} catch (JSONException e1) {
					e1.printStackTrace();
					paymentListener.onCancel();
					return;
				}
				
				if (paymentInfo != null) {
					// The payment method is chosen in this order: a "paymentOption" JSON with
					// excludePaymentMethodTypes names, then a numeric "methodType", then the SDK
					// default. Excluded names that the helper does not recognise come back null
					// and are dropped.
					if (productInfo.containsKey("paymentOption")) {
						ZaloPaymentOption.fromJSONString(productInfo.get("paymentOption"));
						try {
			    			JSONArray listMethod = new JSONObject(productInfo.get("paymentOption")).getJSONArray("excludePaymentMethodTypes");
			    			
			    			List<ZaloPaymentService.PaymentMethodType> excludeChannels = new ArrayList<ZaloPaymentService.PaymentMethodType>();
			    			for (int i=0; i<listMethod.length(); i++) {
			    				ZaloPaymentService.PaymentMethodType methodType = ZaloHelper.getZaloPaymentMethodByName(listMethod.getString(i));
			    				if (methodType != null) {
			    					excludeChannels.add(methodType);
			    				}
			    			}
			    			
			    			ZaloPaymentOption paymentOption = new ZaloPaymentOption(null, excludeChannels);
			    			ZaloPaymentService.Instance.pay(getActivity(), paymentInfo, paymentOption, paymentListener);
			    		} catch (JSONException e) {
			    			e.printStackTrace();
			    			paymentListener.onCancel();
			    		}
					} else if (productInfo.containsKey("methodType")) {
						int methodId = Integer.parseInt(productInfo.get("methodType"));
						ZaloPaymentService.PaymentMethodType methodType = ZaloHelper.getZaloPaymentMethod(methodId);
						if (methodType != null)
							ZaloPaymentService.Instance.pay(getActivity(), methodType, paymentInfo, paymentListener);
						else {
							LogE("PaymentMethodType info is wrong!", null);
							paymentListener.onCancel();
						}
					} else {
						ZaloPaymentService.Instance.pay(getActivity(), paymentInfo, paymentListener);
					}
				} else {
					LogD("PaymentInfo nulled!");
					paymentListener.onCancel();
				}
	    	}
	    });
    }

    /**
     * Passes result code 4 for both the SMS callback and completion, with JSON details only on
     * completion. A cancel passes code 2 with a text message.
     */
    ZaloPaymentListener paymentListener = new ZaloPaymentListener() {
		
		@Override
		public void onSMSCallBack(String message) {
			LogD("onSMSCallBack: " + message);
			IAPWrapper.onPayResult(mAdapter, 4, "{}");
		}
		
		@Override
		public void onComplete(ZaloPaymentWraper zaloPaymentWraper) {
			LogD("onComplete: " + zaloPaymentWraper.code);
			// The reported JSON has amount, channel, appTranxID, code, an optional result object
			// and status. A JSONException stops the filling, but whatever was already added is
			// still sent.
			JSONObject obj = new JSONObject();
			try {
				obj.put("amount", zaloPaymentWraper.amount);
				obj.put("channel", zaloPaymentWraper.channel);
				obj.put("appTranxID", zaloPaymentWraper.appTranxID);
				obj.put("code", zaloPaymentWraper.code);
				if (zaloPaymentWraper.result != null) {
					JSONObject resultJson = new JSONObject();
					resultJson.put("isSuccess", zaloPaymentWraper.result.isSuccess());
					resultJson.put("response", zaloPaymentWraper.result.getResponse());
					resultJson.put("message", zaloPaymentWraper.result.getMessage());
					obj.put("result", resultJson);
				}
				obj.put("status", ZaloHelper.getPaymentStatus(zaloPaymentWraper.status));
			} catch (JSONException e) {
				LogE("Parse ZaloPaymentWraper error ", e);
			}
			IAPWrapper.onPayResult(mAdapter, 4, obj.toString());
		}
		
		@Override
		public void onCancel() {
			LogD("User Canceled");
			IAPWrapper.onPayResult(mAdapter, 2, "User canceled!");
		}
	};

    /**
     * appTranxID, description, displayInfo, displayName, embedData, appUser and payType are
     * required. If any is missing, JSONException is thrown and the method returns null. appTime is
     * the current epoch time in milliseconds.
     */
    private ZaloPaymentInfo createPaymentInfoWithJson(JSONObject info,
			int securityMode, String paymentKey) {
		ZaloPaymentInfo paymentInfo = null;
		try {
			paymentInfo = new ZaloPaymentInfo();
			paymentInfo.appTime = System.currentTimeMillis();
			paymentInfo.appTranxID = info.getString("appTranxID");
			paymentInfo.appID = ZaloHelper.getZaloAppId(getActivity());
			paymentInfo.description = info.getString("description");
			paymentInfo.displayInfo = info.getString("displayInfo");
			paymentInfo.displayName = info.getString("displayName");
			paymentInfo.embedData = info.getString("embedData");
			if (info.has("skuID"))
				paymentInfo.skuID = info.getString("skuID");
			else
				paymentInfo.skuID = IAB_SKU;
			
			paymentInfo.appUser = info.getString("appUser");
			paymentInfo.payType = info.getString("payType");
			// A non-empty items array sets amount to the sum of price times quantity and ignores
			// any "amount" key. For example, items 1000×2 and 500×1 give 2500. Without items,
			// amount comes from "amount", or is 0.
			if (info.has("items") && info.getJSONArray("items").length() > 0) {
				JSONArray listItems = info.getJSONArray("items");
				paymentInfo.items = new ArrayList<ZaloPaymentItem>();
				long amount = 0;
				for (int i=0; i<listItems.length(); i++) {
					JSONObject jsonItem = listItems.getJSONObject(i);
					ZaloPaymentItem item = new ZaloPaymentItem();
					item.itemID = jsonItem.getString("itemID");
					item.itemName = jsonItem.getString("itemName");
					item.itemPrice = jsonItem.getLong("itemPrice");
					item.itemQuantity = jsonItem.getLong("itemQuantity");
					
					paymentInfo.items.add(item);
					amount += item.itemPrice * item.itemQuantity;
				}
				paymentInfo.amount = amount;
			} else {
				paymentInfo.items = null;
				if (info.has("amount"))
					paymentInfo.amount = info.getLong("amount");
				else
					paymentInfo.amount = 0;
			}
			paymentInfo.mac = genPaymentMac(paymentInfo, securityMode, paymentKey);
		} catch (JSONException e) {
			e.printStackTrace();
			paymentInfo = null;
		}
		
		return paymentInfo;
	}
    
    /**
     * Joins each item as id.name.price.quantity with nothing between items, for example
     * "a.Gem.1000.2b.Coin.500.1"; a null list gives an empty string.
     */
    private String buildItemMac(List<ZaloPaymentItem> paymentItems) {
		if (paymentItems != null) {
			StringBuilder sb = new StringBuilder(256);
			for (ZaloPaymentItem zaloPaymentItem : paymentItems) {
				sb.append(zaloPaymentItem.itemID).append(".").append(zaloPaymentItem.itemName).append(".").append(zaloPaymentItem.itemPrice).append(".").append(zaloPaymentItem.itemQuantity);
			}
			return sb.toString();
		}
		return "";
	}

    /**
     * The MAC input is appID, appTranxID, amount, the item string, appTime, description and
     * embedData, joined with no separators, so changing any field or the order changes the MAC.
     * securityMode picks the algorithm from HMACHelper.HMACS, and paymentKey is the key.
     */
    private String genPaymentMac(ZaloPaymentInfo paymentInfo, int securityMode, String paymentKey) {
    	StringBuilder sb = new StringBuilder(256);
		sb
			.append(paymentInfo.appID)
			.append(paymentInfo.appTranxID)
			.append(paymentInfo.amount)
			.append(buildItemMac(paymentInfo.items))
			.append(paymentInfo.appTime)
			.append(paymentInfo.description)
			.append(paymentInfo.embedData);
		return HMACHelper.HMacHexStringEncode(HMACHelper.HMACS.get(securityMode), paymentKey, sb.toString());
	}
    
    @Override
    public void setDebugMode(boolean debug) {
        bDebug = debug;
    }

    @Override
    public String getSDKVersion() {
        return "IAPv3Jan2014";
    }

    /**
     * Returns false when there is no active network or when the check throws.
     */
    private boolean networkReachable() {
        boolean bRet = false;
        try {
            ConnectivityManager conn = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            if (netInfo == null) {
                bRet = false;
            } else {
                bRet = netInfo.isAvailable();
            }
        } catch (Exception e) {
            LogE("Fail to check network status", e);
        }
        LogD("NetWork reachable : " + bRet);
        return bRet;
    }

    /**
     * Reports through the same IAPWrapper path as the listener, then adds a debug log.
     */
    private static void payResult(final int code, final String msg) {
        IAPWrapper.onPayResult(mAdapter, code, msg);
        LogD("GooglePlay result : " + code + " msg : " + msg);
    }

    /**
     * Static and shared by all instances; it is set by each constructor call.
     */
    static InterfaceIAP mAdapter = null;

    @Override
    public String getPluginVersion() {
        return "1.0.0";
    }

    public void refreshPurchases() {
        Log.e(TAG, "TODO implement refreshPurchases");
    }

    /** Developer payload is not verified; every purchase is accepted. */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        return true;
    }

    void setWaitScreen(boolean set) {
    }

    /**
     * The dialog has a single OK button with no listener, so pressing it only dismisses the
     * dialog.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        AlertDialog alert = bld.create();
        alert.show();
    }

    /**
     * Logs the request and returns true for every request without reading data.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        LogD("onActivityResult(" + requestCode + ", " + resultCode + ", data)");

        return true;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /**
     * Unregistering stops PluginWrapper from delivering further lifecycle callbacks to this
     * instance.
     */
    @Override
    public void onDestroy() {
        PluginWrapper.removeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

}
