/*
 * Drives a Google billing purchase in two server phases chosen by pageId. initPage sets phase 1 so
 * that getPaymentTask yields a SubmitGoogleCreateOrderTask. Once setUpGooglePayment is called and
 * billing setup succeeds, any owned purchase of the SKU is consumed, the SKU price is fetched on a
 * background thread, and the purchase flow is launched with a JSON payload. A successful purchase
 * switches to phase 2, where getPaymentTask saves a TransactionGoogle backup and returns a
 * VerifyGooglePaymentTask, while a SubmitPaymentCompleteTask carrying the purchase details is sent
 * separately. Setup, price and purchase failures report a ZAC_RESULTCODE_FAIL wrapper to the
 * payment listener and close the activity.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.os.Bundle;
import android.text.TextUtils;

import com.ralravel.zalo.zalosdk.common.TransactionGoogle;
import com.ralravel.zalo.zalosdk.common.TransactionGoogleDataSource;
import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.googlebilling.IabHelper;
import com.ralravel.zalo.zalosdk.googlebilling.IabResult;
import com.ralravel.zalo.zalosdk.googlebilling.Inventory;
import com.ralravel.zalo.zalosdk.googlebilling.Purchase;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.resource.R;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapts payment via Google billing.
 */
class GooglePaymentAdapter extends CommonPaymentAdapter {

	static final String TAG = "GooglePaymentAdapter";
	/**
	 * These are static, so the latest billing result, purchase and price string are shared by
	 * every instance of this adapter and outlive it; the failure wrappers read result and purchase
	 * from here.
	 */
	protected static IabResult result;
	protected static Purchase purchase;
	protected static String priceDev;
	
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 40001;
	/**
	 * Taken from the successful purchase and passed to the verify task in phase 2.
	 */
	private String receipt, sig;
	String payload;
	/**
	 * Filled from the SKU price JSON in getGoogleSkuDetail before launchPurchaseFlow builds the
	 * payload; amount holds the price in micros as a string.
	 */
	private String price, amount, currency;
	final int channel = StringResource.getChannel("GOOGLE_WALLET");

	/**
	 * Selects the task that getPaymentTask builds: 1 for order creation, 2 for verification, and
	 * any other value yields null.
	 */
	private int pageId;

	String zacTranxID;


	public GooglePaymentAdapter(PaymentChannelActivity owner, Bundle savedInstanceState) {
		super(owner, savedInstanceState);
	}
	
	
	
	protected void launchPurchaseFlow() {
		try {
			IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

				@Override
				public void onIabPurchaseFinished(IabResult state, Purchase purchase) {
                    // Stored statically before branching, so the failure dialogs elsewhere in this
                    // class can include this outcome.
                    GooglePaymentAdapter.result = state;
                    GooglePaymentAdapter.purchase = purchase;
					if (state.isFailure()) {

						ZaloPaymentWraper wraper = new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL,
								ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL, 0, info.appTranxID, channel, state, purchase);
						ZaloPaymentService.Instance.getPaymentListner().onComplete(wraper);

						processingDlg.hideView();
						owner.onBackPressed();

					} else if (state.isSuccess()) {
						receipt = purchase.getOriginalJson();
						sig = purchase.getSignature();
						JSONObject object = new JSONObject();
						try {
							object.put("Price", price);
							object.put("PriceAmountMicros", amount);
							object.put("PriceCurrencyCode", currency);
							object.put("ItemType", purchase.getItemType());
							object.put("OrderId", purchase.getOrderId());
							object.put("Sku", purchase.getSku());
							object.put("PurchaseTime", purchase.getPurchaseTime());
							// Purchase state codes 0, 1 and 2 become text; any other value leaves
							// PurchaseState out of the object.
							switch (purchase.getPurchaseState()) {
							case 0:
								object.put("PurchaseState", "purchased");
								break;
							case 1:
								object.put("PurchaseState", "canceled");
								break;
							case 2:
								object.put("PurchaseState", "refunded");
								break;
							}
							

						} catch (JSONException e) {

							e.printStackTrace();
						}
						// Phase 2 is set before onPaymentStart so that getPaymentTask builds the
						// verify task.
						pageId = 2;
						onPaymentStart();
						// The purchase details travel as the extra data of the completion task,
						// which is sent through its own PaymentHttpRequest.
						SubmitPaymentCompleteTask task = new SubmitPaymentCompleteTask(channel, object.toString());
						PaymentHttpRequest request = new PaymentHttpRequest();
						request.execute(task);
					}

				}
			};

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("zacTranxId", zacTranxID);
			jsonObject.put("amount", amount);
			jsonObject.put("curency", currency);
			jsonObject.put("orgAmount", price);
			// Kept in a field because phase 2 passes the same payload to the verify task and to
			// the backup record.
			payload = jsonObject.toString();
			ZaloPaymentService.Instance.launchPurchaseFlow(owner, info.skuID, info.payType, RC_REQUEST, purchaseFinishedListener, payload);

		} catch (Exception e) {
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.zalosdk_gg;
	}

	@Override
	public String getPageString() {
		return null;
	}

	protected void queryInventory(final boolean afterSetup) {

		ZaloPaymentService.Instance.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				// An existing purchase of the same SKU is consumed first, and the price lookup
				// then continues whether the consume succeeded or failed.
				Purchase purchase = inv.getPurchase(info.skuID);


				if (purchase != null) {


					ZaloPaymentService.Instance.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener()

						{
							public void onConsumeFinished(Purchase purchase, IabResult result) {
								// handle finished consume

								if (result.isSuccess()) {
									Log.d("onConsumeFinished: ", "success");
								} else {
									Log.d("onConsumeFinished: ", "failed");
								}
								if(afterSetup){
									getGoogleSkuDetail();
								}
							}

						});
				}else{
					if(afterSetup){
						getGoogleSkuDetail();
					}
				}
			}
		});

	}

	private String errorMessage = null;

	private void setUpFailedNotification(final IabResult result) {
		String message;
		// With no billing result, a fixed generic message is shown in place of the result's
		// message.
		if (result == null) {
			message = "Có lỗi xảy ra, vui lòng thử lại sau";
		} else {
			message = result.getMessage();
		}

		Utils.showAlertDialog(owner, message, new PaymentAlertDialog.OnOkListener() {


			@Override
			public void onOK() {
				// Pressing OK reports failure with amount 0 and the static result and purchase,
				// then finishes the activity.
				ZaloPaymentWraper wraper = new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL,
						ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL, 0, GooglePaymentAdapter.this.info.appTranxID, channel, result, purchase);
				ZaloPaymentService.Instance.getPaymentListner().onComplete(wraper);
				owner.finish();
			}
			
		});

	}

	private void getGoogleSkuDetail() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				// This runs on a new thread. The error dialog is posted back with runOnUiThread,
				// while a successful parse launches the purchase flow from this thread.
				priceDev = ZaloPaymentService.Instance.getPricesDev(info.payType, info.skuID);

				if (TextUtils.isEmpty(priceDev)) {
					// An empty price string or unparsable price JSON sets errorMessage, which
					// shows the dialog below instead of launching the purchase.
					errorMessage = "Không lấy được thông tin của [ " + info.skuID+ "]";
				} else {
					JSONObject priceJson;
					try {
						priceJson = new JSONObject(priceDev);
						amount = priceJson.optString("price_amount_micros", "");
						currency = priceJson.optString("price_currency_code", "");
						price = priceJson.optString("price", "");
						launchPurchaseFlow();

					} catch (JSONException e) {
						errorMessage = "Thiết bị không hỗ trợ";
					}
				}
				
				if(errorMessage != null){
					owner.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Utils.showAlertDialog(owner, errorMessage, new PaymentAlertDialog.OnOkListener() {


								@Override
								public void onOK() {
									ZaloPaymentWraper wraper = new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL,
											ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL, 0, GooglePaymentAdapter.this.info.appTranxID, channel, result, purchase);
									ZaloPaymentService.Instance.getPaymentListner().onComplete(wraper);
									owner.finish();
								}
								
							});
							
						}
					});
				}

			}
		});
		thread.start();

	}

	protected void setUpGooglePayment(String publicKey) {

		IabHelper.OnIabSetupFinishedListener setupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {

				// Only a successful setup continues, to the inventory query with afterSetup true,
				// which leads on to the price lookup.
				if (result.isSuccess()) {
					queryInventory(true);
				} else {
					setUpFailedNotification(result);

				}

			}
		};
		
		try {
			ZaloPaymentService.Instance.setupGoogleBilling(owner, publicKey, setupFinishedListener);
		} catch (Exception e) {
			// An exception thrown by the setup call itself shows the same failure dialog with the
			// generic message.
			setUpFailedNotification(null);
		}

	}

	@Override
	protected void initPage(Bundle savedInstanceState) {
		pageId = 1;
		// Phase 1 is set first so that getPaymentTask returns the order-creation task.
		onPaymentStart();

	}

	@Override
	protected PaymentTask getPaymentTask() {
		PaymentTask task = null;
		if (pageId == 1) {

			SubmitGoogleCreateOrderTask createOrderTask = new SubmitGoogleCreateOrderTask();
			createOrderTask.info = info;
			createOrderTask.owner = this;
			task = createOrderTask;

		} else if (pageId == 2) {
			// The backup is written before the verify task is created, storing receipt, payload,
			// signature, OAuth code, version and current time under zacTranxID.
			backUpTransactionGoogle();
			VerifyGooglePaymentTask verifyTask = new VerifyGooglePaymentTask();

			verifyTask.receipt = receipt;
			verifyTask.sig = sig;
			verifyTask.zacTranxID = zacTranxID;
			verifyTask.developerPayload = payload;
			verifyTask.owner = this;
			verifyTask.googleDataSource = new TransactionGoogleDataSource(owner);
			task = verifyTask;

		}

		return task;
	}

	private void backUpTransactionGoogle() {
		TransactionGoogle transactionGoogle = new TransactionGoogle(zacTranxID, ZaloSDK.Instance.getOAuthCode(), 
				receipt, payload, sig, ZaloSDK.Instance.getVersion(), String.valueOf( System.currentTimeMillis() ));
		TransactionGoogleDataSource googleDataSource = new TransactionGoogleDataSource(owner);
		googleDataSource.addTransactionGoogle(transactionGoogle);
	}

}
