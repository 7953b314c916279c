/*
 * A singleton that runs payments. It checks the payment parameters, fetches payment info, then
 * opens the gateway activity. It stores SMS transactions in a database and polls their status on a
 * background HandlerThread driven by a Timer, reporting each result to the SMS listener on the
 * main thread. Google billing calls are forwarded to a lazily created GooglePaymentServices. SMS
 * state lives in two lists: saveSMSTransaction appends to tempTranxID, and each poll tick merges
 * it into listTranxID. Polling starts only through getSucessSMSTransaction and stops through
 * cancelTimer, which always ends with onSMSTransactionTimeOut on the main thread.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager;
import com.ralravel.zalo.zalosdk.common.DimensionHelper;
import com.ralravel.zalo.zalosdk.common.TransactionGoogle;
import com.ralravel.zalo.zalosdk.common.TransactionGoogleDataSource;
import com.ralravel.zalo.zalosdk.common.TransactionHelper;
import com.ralravel.zalo.zalosdk.common.TransactionSMS;
import com.ralravel.zalo.zalosdk.common.TransactionSMSDataSource;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.googlebilling.IabHelper;
import com.ralravel.zalo.zalosdk.googlebilling.Purchase;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.resource.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZaloPaymentService implements Handler.Callback {
    /**
     * Created eagerly and the constructor is private, so this is the only instance; every listener
     * and SMS list below is shared by all callers.
     */
    public static final ZaloPaymentService Instance = new ZaloPaymentService();
    private ZaloTransactionListener transactionListener;
    private ZaloPaymentListener paymentListener;
    private ZaloSMSPaymentListener smsPaymentListener;
    private GooglePaymentServices googlePaymentServices;
    private SharedPreferences sp;
    private final static int ACT_SMS = 0x4000;
    private final static int ACT_SMS_TIME_OUT = 0x4001;
    /**
     * Set while an SMS recheck is in progress so that repeated getSucessSMSTransaction calls
     * return at once. It is cleared by the early-return paths, by the exception handler and by
     * cancelTimer.
     */
    private boolean  isRunningGetSuccessSMS = false;
    Handler handler;
    HandlerThread thread;
    Timer timer;
    /**
     * Working set polled on each tick. It is loaded from the database, merged with tempTranxID,
     * and shrunk as results arrive or rows expire.
     */
    List<TransactionSMS> listTranxID;
    /**
     * New transactions saved while polling may be running. getSMSStatus moves them into
     * listTranxID under the instance lock so the timer thread never iterates a list being appended
     * to.
     */
    List<TransactionSMS> tempTranxID;
    /**
     * Absolute deadline in milliseconds. Each tick compares it with the current time and stops
     * polling once it has passed.
     */
    private long smsTimeOut;
    /**
     * Created lazily by whichever method runs first, from the context that method receives.
     */
    private TransactionSMSDataSource smsDataSource;
    final String TAG = "ZaloPaymentService";

    private ZaloPaymentService() {
    }

    public void initCookie() {
    }

    /**
     * Pull up payment form
     *
     * @param activity Payment process is handled in this activity
     * @param payInfo  Payment param
     * @param listener Payment result will be delivered to this listener
     */
    public void pay(final Activity activity, ZaloPaymentInfo payInfo, final ZaloPaymentListener listener) {
        // A null method type reaches the four-argument overload as a null paymentOption, so the
        // gateway opens without a "paymentOption" extra.
        pay(activity, null, payInfo, listener);
    }

    public void pay(final Activity activity, PaymentMethodType paymentMethodType, ZaloPaymentInfo payInfo, final ZaloPaymentListener listener) {
        ZaloPaymentOption paymentOption = null;
        if (paymentMethodType != null) {
            // Pairs the chosen type with the full list from all(). No option is built when no type
            // is given.
            paymentOption = new ZaloPaymentOption(paymentMethodType, PaymentMethodType.all());
        }
        pay(activity, payInfo, paymentOption, listener);
    }

    /**
     * Pull up payment form
     *
     * @param owner                 Payment process is handled in this activity
     * @param paymentOption         Payment option param. Selection info
     * @param payInfo               Payment param
     * @param listener              Payment result will be delivered to this listener
     */
    public void pay(final Activity owner, final ZaloPaymentInfo payInfo, final ZaloPaymentOption paymentOption, final ZaloPaymentListener listener) {

        DimensionHelper.getDensity(owner);

        sp = owner.getSharedPreferences("zacCookie", Context.MODE_PRIVATE);
        paymentListener = listener;
        // Validation runs before any dialog or network work. A non-null result means the request
        // is rejected.
        String errMsg = validatePaymentParams(owner, payInfo);

        if (errMsg != null) {
            // A rejected request shows the message and reports onCancel, so the caller always gets
            // a callback even though no screen opens.
            Toast.makeText(owner, errMsg, Toast.LENGTH_LONG).show();
            if (listener != null) {
                listener.onCancel();
            }
            return;
        }

        initCookie();

        final ProgressDialog pd = new ProgressDialog(owner);

        // GetPaymentInfoTask drives this listener: onLoading shows the progress dialog, and either
        // onSuccess or onError closes it.
        GetPaymentInfoTask.GetPaymentInfoListener paymentInfoListener = new GetPaymentInfoTask.GetPaymentInfoListener() {
            @Override
            public void onSuccess() {
                closeDialog(owner, pd);

                Intent intent = new Intent(owner, PaymentGatewayActivity.class);
                try {
                    // If serialising throws, the exception is only printed and the activity still
                    // starts, without a "payInfo" extra.
                    intent.putExtra("payInfo", payInfo.toJSONString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (paymentOption != null) {
                    intent.putExtra("paymentOption", paymentOption.toJSONString());
                }
                // CLEAR_TOP with SINGLE_TOP reuses a gateway instance already in the task and
                // removes any activities above it, instead of stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                owner.startActivity(intent);
            }

            @Override
            public void onError(final JSONObject errorObject) {
                // The alert and the dialog close are posted to the UI thread. The alert text is
                // chosen in three cases: a null errorObject, an errorCode of -4444 (the default of
                // -1 never matches), or anything else.
                owner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeDialog(owner, pd);
                        PaymentAlertDialog dlg = new PaymentAlertDialog(owner);
                        if (errorObject == null) {
                            dlg.showAlert("Mạng không ổn định, vui lòng thử lại sau");
                        } else if (errorObject.optInt("errorCode", -1) == -4444) {
                            dlg.showAlert("Hệ thống đang bảo trì, bạn vui lòng thử lại sau");
                        } else {
                            dlg.showAlert("Có lỗi xảy ra, vui lòng thử lại sau");
                        }
                        // The listener receives onCancel after any fetch error, just as it does
                        // for a validation failure.
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });

            }

            @Override
            public void onLoading() {
                showDialog(owner, pd);
            }
        };

        GetPaymentInfoTask.getInstance().execute(owner.getApplicationContext(), paymentInfoListener);
    }

    /**
     * Configures the dialog as non-cancellable and shows it only while the activity is alive. Any
     * exception is swallowed, so a failed show never breaks the payment flow.
     */
    private void showDialog(Activity activity, ProgressDialog pd) {
        try {
            pd.setTitle("");
            pd.setMessage("Đang xử lý");
            pd.setCancelable(false);
            if (activity != null && !activity.isFinishing()) {
                pd.show();
            }
        } catch (Exception ignored) {
        }
    }

    private void closeDialog(Activity activity, ProgressDialog pd) {
        try {
            // Dismisses only a dialog that is showing on a live activity, so calling this twice or
            // after the activity finishes does nothing.
            if (activity != null && !activity.isFinishing() && pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when the parameters are acceptable. Otherwise it returns the first failing
     * check in the order shown, because each check is an else-if branch. The first three checks
     * set a string resource that is resolved at the end; the later checks return literal messages
     * straight away.
     */
    private String validatePaymentParams(Context context, ZaloPaymentInfo payInfo) {
        int msgRes = 0;
        // appUser
        if (TextUtils.isEmpty(payInfo.appUser)) {
            msgRes = R.string.zalosdk_payment_missing_app_user;
        }
        else if (TextUtils.isEmpty( ZingAnalyticsManager.getInstance().getStorage().getAppUser())){
            msgRes = R.string.zalosdk_tracking_missing_app_user;
        }

        else if (TextUtils.isEmpty(ZaloSDK.Instance.getLoginChannel())) {
            msgRes = R.string.zalosdk_tracking_missing_login_channel;
        }

        // appTranxID
        else if (!payInfo.appTranxID.matches("[\\w-]{1,50}")) {
            return "AppTranxID không hợp lệ";
        }
        // appTime
        else if (payInfo.appTime <= 0) {
            return "AppTime không hợp lệ";
        }

        // Amount
        else if (payInfo.amount < 0) {
            return "Amount không hợp lệ";
        }

        // kiểm tra validate param nào
        else if (payInfo.items != null) {
            // With an items list the amount must be positive. An empty but non-null list with a
            // positive amount passes, because the loop below then has nothing to check.
            if (payInfo.amount == 0) {
                return "Amount với danh sách item không hợp lệ";
            }
            for (ZaloPaymentItem item : payInfo.items) {
                // ItemID
                if (!item.itemID.matches("[\\w-\\.]{1,100}")) {
                    return "ItemID không hợp lệ";
                }
                // ItemName
                else if (!item.itemName.matches(".{1,100}")) {
                    return "ItemName không hợp lệ";
                }
                // ItemPrice
                else if (item.itemPrice <= 0) {
                    return "ItemPrice không hợp lệ";
                }
                // ItemQuantity
                else if (item.itemQuantity <= 0) {
                    return "ItemQuantity không hợp lệ";
                }
            }
        } else {
            // amount must be 0 when there are no items
            if (payInfo.amount > 0) {
                return "Amount với danh sách item không hợp lệ";
            }
        }

        return msgRes == 0 ? null : context.getString(msgRes);
    }

    /**
     * This data source process save SMS transaction in DB for pending
     *
     * @TimeOut 30 minutes
     */
    protected synchronized void saveSMSTransaction(Context context, String appTranxID, String zacTranxID, String from, String statusUrl) {
        Log.i(TAG, "saveSMSTransaction : appTranxID " + appTranxID + " zacTranxID: " + zacTranxID);
        // Nothing is stored unless the status URL, sender and zacTranxID are all present. The
        // appTranxID is not checked.
        if (TextUtils.isEmpty(statusUrl) || TextUtils.isEmpty(from) || TextUtils.isEmpty(zacTranxID))
            return;
        if (smsDataSource == null){
            smsDataSource = new TransactionSMSDataSource(context);
        }
        // Expiry is fixed at 30 minutes (1,800,000 ms) after saving. removeExpiredTransaction
        // later compares against this value.
        long timeOut = System.currentTimeMillis() + 1800000L;
        TransactionSMS transactionSMS = new TransactionSMS(appTranxID, zacTranxID, from, statusUrl, timeOut);
        // The row is written to the database and also queued in tempTranxID. The next poll tick
        // merges it into the working set; this method does not start polling itself.
        smsDataSource.addTransactionSMS(transactionSMS);
        if (tempTranxID == null) {
            tempTranxID = new ArrayList<>();
        }
        tempTranxID.add(transactionSMS);
    }

    /**
     * Counts every stored SMS row, including rows already marked successful that still wait to be
     * reported. It returns 0 when no data source can be made because ZaloSDK has no context.
     */
    public int getTotalSMSTransactionProcessing(){
        int total = 0;
        if (smsDataSource == null && ZaloSDK.Instance.getContext() != null){
            smsDataSource = new TransactionSMSDataSource(ZaloSDK.Instance.getContext());
        }
        if (smsDataSource != null){
            List<TransactionSMS> list = smsDataSource.getListTransaction();
            if (list != null){
                total = list.size();
            }
        }

        return total;
    }

    /**
     * Pull up recheck SMS transaction form
     *
     * @param context activity
     */
    public synchronized void getSucessSMSTransaction(Context context, ZaloSMSPaymentListener listener) {
        Log.d(TAG, "isRunningGetSuccessSMS: " + isRunningGetSuccessSMS);
        if (isRunningGetSuccessSMS) {
            return;
        }
        this.isRunningGetSuccessSMS = true;
        try {
            smsPaymentListener = listener;
            if (smsDataSource == null) {
                smsDataSource = new TransactionSMSDataSource(context);
            }
            if (tempTranxID == null) {
                tempTranxID = new ArrayList<>();
            }
            if (listTranxID == null) {
                listTranxID = new ArrayList<>();
            }
            // The working set is rebuilt from the database on each run, so rows kept from an
            // earlier round are not duplicated.
            listTranxID.clear();
            listTranxID.addAll(smsDataSource.getListTransaction());
            if (smsPaymentListener == null) {
                isRunningGetSuccessSMS = false;
                return;
            }

            if (listTranxID.isEmpty() && tempTranxID.isEmpty()) {
                isRunningGetSuccessSMS = false;
                return;
            }
            // Rows marked status 1 earlier, when no listener was set, are reported and deleted
            // before polling begins.
            removeSucessTransaction(listTranxID);
            // The timer is scheduled from the handler thread through handleMessage rather than
            // from the caller's thread.
            sendMessage(ACT_SMS);
        } catch (Exception e) {
            // Any failure clears the flag so that a later call can try again.
            isRunningGetSuccessSMS = false;
        }
    }

    //-- ============= GOOGLE ==========

    protected void setupGoogleBilling(Activity activity, String base64PublicKey, IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener) {
        // Only the first call sets billing up. Later calls are ignored until
        // destroyGooglePaymentResource clears the field.
        if (googlePaymentServices == null) {
            googlePaymentServices = new GooglePaymentServices();
            googlePaymentServices.setupGoogleBilling(activity, base64PublicKey, onIabSetupFinishedListener);
        }
    }

    protected void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener) {
        // Each billing call below is a no-op before setup or after destroy. The value-returning
        // calls then return an empty string or false.
        if (googlePaymentServices != null) {
            googlePaymentServices.queryInventoryAsync(queryInventoryFinishedListener);
        }
    }

    protected void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener onConsumeFinishedListener) {
        if (googlePaymentServices != null) {
            googlePaymentServices.consumeAsync(purchase, onConsumeFinishedListener);
        }
    }

    protected void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                      IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        if (googlePaymentServices != null) {
            googlePaymentServices.launchPurchaseFlow(act, sku, itemType, requestCode, listener, extraData);
        }
    }

    public void destroyGooglePaymentResource() {
        if (googlePaymentServices != null) {
            googlePaymentServices.destroy();
            // Clearing the field lets a later setupGoogleBilling create a fresh service.
            googlePaymentServices = null;
        }
    }

    protected String getPricesDev(String itemType, String sku) {
        if (googlePaymentServices != null) {
            return googlePaymentServices.getPricesDev(itemType, sku);
        }
        return "";
    }

    /**
     * Passes an activity result on to the Google billing service.
     *
     * @param requestCode request code of pay
     * @param resultCode  result code of pay
     * @param data        Intent
     * @return true if the result was handled
     */
    protected boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (googlePaymentServices != null) {
            return googlePaymentServices.handleActivityResult(requestCode, resultCode, data);
        }

        return false;
    }

    //-- ============ END GOOLE =========

    /**
     * Pull up recheck transaction form
     *
     * @param activity            Recheck process is handled in this activity
     * @param transactionListener Result will be delivered to this listener
     */
    public void processUncompletedTx(final Activity activity, final ZaloTransactionListener transactionListener) {
        // The listener is kept for PaymentChannelActivity to fetch through getTransactionListener.
        // The layout resource is passed as the "channel" extra to choose the retry screen.
        this.transactionListener = transactionListener;
        Intent intent = new Intent(activity, PaymentChannelActivity.class);
        intent.putExtra("channel", R.layout.zalosdk_retry);
        activity.startActivity(intent);
    }

    public int getTotalUncompletedTx(Context context) {
        return new TransactionHelper(context).getUncompletedTransactionNumber();
    }

    protected ZaloPaymentListener getPaymentListner() {
        // Returns a null-object listener when none is set, so callers can call it without a null
        // check. The same pattern is used for the transaction listener below.
        return paymentListener == null ? new NullZaloPaymentListener() : paymentListener;
    }

    public ZaloTransactionListener getTransactionListener() {
        return transactionListener == null ? new NullZaloTransactionListener() : transactionListener;
    }

    private void sendMessage(int what) {
        synchronized (this) {
            //tao thread check SMS
            if (handler == null || thread == null) {
                thread = new HandlerThread("check-sms", 5);
                thread.start();
                handler = new Handler(thread.getLooper(), this);
            }

            Message msg = new Message();
            msg.what = what;
            // The message is delivered to handleMessage on the check-sms thread.
            handler.sendMessage(msg);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // ACT_SMS arrives on the check-sms thread and starts the timer. ACT_SMS_TIME_OUT arrives
        // on a main-looper handler created in cancelTimer, so the timeout callback runs on the UI
        // thread. Other codes return false.
        switch (msg.what){
            case ACT_SMS:
                scheduleTimer();
                return true;
            case ACT_SMS_TIME_OUT:
                if (smsPaymentListener != null) {
                    smsPaymentListener.onSMSTransactionTimeOut();
                }
                return true;
        }
        return false;
    }

    /**
     * Ends a polling round. It clears the running flag, posts the timeout notice to the main
     * thread, stops the timer, quits the check-sms thread and empties both lists. It runs on every
     * stop path, including the case where every transaction has already been resolved.
     */
    private synchronized void cancelTimer() {
        isRunningGetSuccessSMS = false;
        Handler handler = new Handler(Looper.getMainLooper(), this);
        Message msg = new Message();
        msg.what = ACT_SMS_TIME_OUT;
        handler.sendMessage(msg);
        Log.d(TAG, "TIMER WAS CANCELLED");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        //release thread
        if (thread != null) {
            thread.quit();
            thread = null;
        }
        if (tempTranxID != null && !tempTranxID.isEmpty()) {
            tempTranxID.clear();
        }
        if (listTranxID != null && !listTranxID.isEmpty()) {
            listTranxID.clear();
        }
    }

    private void scheduleTimer() {
        // Stops at once when there is nothing to poll. The listener still receives
        // onSMSTransactionTimeOut through cancelTimer.
        if (listTranxID.isEmpty() && tempTranxID.isEmpty()) {
            cancelTimer();
            return;
        }

        // Any earlier timer is cancelled so that only one polling schedule exists.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Each round lasts about 10 seconds. The task runs immediately and then every 5 seconds,
        // so polls happen near 0 s and 5 s (and at 10 s if the deadline has not yet passed), and
        // the first tick past the deadline cancels instead of polling.
        smsTimeOut = System.currentTimeMillis() + 10000;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                if (smsTimeOut < System.currentTimeMillis()) {
                    cancelTimer();
                    return;
                }
                try {
                    getSMSStatus();
                } catch (JSONException e) {
                    cancelTimer();
                } catch (Exception ex) {
                    cancelTimer();
                }
            }
        }, 0, 5000);
    }

    /**
     * Check transaction is exist in cache data or not
     */
    private boolean checkContainTransaction(List<TransactionSMS> transactions, TransactionSMS transactionSMS) {

        // Matches on appTranxID, so a queued transaction whose appTranxID is already in the
        // working set is not added again.
        for (TransactionSMS cached : transactions) {
            if (cached.appTranxID.equals(transactionSMS.appTranxID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merge pending transactions into the cache and poll their status
     */
    private void getSMSStatus() throws JSONException {

        // The merge holds the instance lock because saveSMSTransaction appends to tempTranxID
        // under the same lock from another thread.
        synchronized (this) {
            if (!tempTranxID.isEmpty()) {
                for (TransactionSMS tempSMS : tempTranxID) {
                    if (!checkContainTransaction(listTranxID, tempSMS)) {
                        listTranxID.add(tempSMS);
                    }
                }
                tempTranxID.clear();
            }
        }
        if (!listTranxID.isEmpty()) {
            StringBuilder sb = new StringBuilder(256);
            Iterator<TransactionSMS> iter = listTranxID.iterator();
            while (iter.hasNext()) {
                TransactionSMS sms = iter.next();
                sb.append(sms.zacTranxID).append(" ");
            }
            // Builds a comma-separated ID list. For example, "a b " becomes "a b" after trim and
            // then "a,b".
            String zacTranxID = sb.toString().trim().replace(" ", ",");

            // The first transaction's status URL is used for the whole batch. Expired rows are
            // pruned only after the response has been handled.
            getSMSStatus(listTranxID, zacTranxID, listTranxID.get(0).statusUrl);
            removeExpiredTransaction(listTranxID);
        } else {
            // An empty working set after the merge ends the round.
            cancelTimer();
        }
    }

    /**
     * Send http request to the status url for get status transaction
     */
    private void getSMSStatus(List<TransactionSMS> listTranxID, String zacTranxID, String statusURL) throws JSONException {

        StringBuilder sb = new StringBuilder(256);
        try {
            // The stored status URL is URL-decoded before use. If decoding throws, the builder
            // stays empty and the request goes to an empty URL.
            sb.append(URLDecoder.decode(statusURL, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Submit: " + sb.toString());

        HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, sb.toString());
        request.addParams("zacTranxID", zacTranxID);
        // The sender value of the first transaction is sent for every ID in the batch.
        request.addParams("from", listTranxID.get(0).from);
        request.addParams("version", ZaloSDK.Instance.getVersion());

        // The response must be a JSON array. A parse error throws JSONException, and the timer
        // task then cancels the round.
        JSONArray result = new JSONArray(request.getText());
        if (result == null) {
            return;
        }
        Log.d(TAG, "Result: " + result.toString());
        int size = result.length();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = result.getJSONObject(i);
            int status = jsonObject.getInt("status");
            // Response entries are matched back to local rows by zacTranxId.
            TransactionSMS transactionSMS = getTransactionSMS(listTranxID, jsonObject.getString("zacTranxId"));
            // Status 1 removes the row from the working set. With a listener, the row is deleted
            // and success is reported with the server amount. Without one, the row is marked
            // status 1 with the amount and kept, so a later getSucessSMSTransaction reports it
            // through removeSucessTransaction.
            if (status == 1) {//success
                long amount = jsonObject.optLong("amount");
                Log.d(TAG, "removeSucessTransaction LIST " + transactionSMS.zacTranxID);
                listTranxID.remove(transactionSMS);
                if (smsPaymentListener != null) {
                    int row = smsDataSource.deleteTransaction(transactionSMS.appTranxID);
                    Log.d(TAG, "removeSucessTransaction DB: " + transactionSMS.zacTranxID + " " + row + " row");
                    final ZaloPaymentWraper paymentWraper =
                            new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS, ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS,
                                    amount, transactionSMS.appTranxID, 160, null, null);
                    callBackToMainThread(paymentWraper);
                } else {
                    transactionSMS.status = 1;
                    transactionSMS.amount = amount;
                    smsDataSource.updateTransactionSMS(transactionSMS);
                    Log.d(TAG, "updateTransactionSMS DB: " + transactionSMS.zacTranxID);
                }
            } else if (status < 0) {//fail
                Log.d(TAG, "removeFailTransaction LIST " + transactionSMS.zacTranxID);
                listTranxID.remove(transactionSMS);
                if (smsPaymentListener != null) {
                    final ZaloPaymentWraper payWrapper = new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL,
                            ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL,
                            0, transactionSMS.appTranxID, 160, null, null);

                    callBackToMainThread(payWrapper);
                }
                int row = smsDataSource.deleteTransaction(transactionSMS.appTranxID);
                Log.d(TAG, "removeFailTransaction DB: " + transactionSMS.zacTranxID + " " + row + " row");
            }
        }
    }

    /**
     * Remove success transaction out of cache
     */
    private void removeSucessTransaction(List<TransactionSMS> listTranxID) {

        // Iterator.remove is used because the list is modified while it is being walked. A plain
        // for-each loop would throw ConcurrentModificationException.
        Iterator<TransactionSMS> iter = listTranxID.iterator();
        TransactionSMS transactionSMS;
        while (iter.hasNext()) {
            transactionSMS = iter.next();
            if (transactionSMS.status == 1) {
                Log.d(TAG, "removeSucessTransaction LIST CACHE" + transactionSMS.zacTranxID);
                iter.remove();
                if (smsPaymentListener != null) {
                    int row = smsDataSource.deleteTransaction(transactionSMS.appTranxID);
                    Log.d(TAG, "removeSucessTransaction DB CACHE: " + transactionSMS.zacTranxID + " " + row + " row");
                    // The reported amount is the one stored when the row was marked successful.
                    final ZaloPaymentWraper paymentWraper =
                            new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS, ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS,
                                    transactionSMS.amount, transactionSMS.appTranxID, 160, null, null);
                    callBackToMainThread(paymentWraper);
                }
            }
        }
    }

    /**
     * Remove expired transaction out of cache
     */
    private void removeExpiredTransaction(List<TransactionSMS> transactions) {

        Iterator<TransactionSMS> iter = transactions.iterator();
        TransactionSMS transactionSMS;
        while (iter.hasNext()) {
            transactionSMS = iter.next();
            // A row expires once its expiry time, set 30 minutes after saving, is at or before the
            // current time. Its timeout result is reported, and the database row is deleted
            // whether or not a listener is set.
            if (transactionSMS.expiredTime <= System.currentTimeMillis()) {
                Log.d(TAG, "removeExpiredTransaction LIST " + transactionSMS.zacTranxID);
                iter.remove();
                if (smsPaymentListener != null) {
                    final ZaloPaymentWraper paymentWraper =
                            new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_SMS_TIMEOUT, ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL, 0,
                                    transactionSMS.appTranxID, 160, null, null);
                    callBackToMainThread(paymentWraper);
                }
                int row = smsDataSource.deleteTransaction(transactionSMS.appTranxID);
                Log.d(TAG, "removeExpiredTransaction DB: " + transactionSMS.zacTranxID + " " + row + " row");
            }
        }
    }
    
    private void callBackToMainThread(final ZaloPaymentWraper paymentWraper){
        // Results are produced on the timer thread and posted to the main looper. The listener is
        // read again when the runnable runs, so a listener cleared in the meantime receives
        // nothing.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (smsPaymentListener != null) {
                    smsPaymentListener.onComplete(paymentWraper);
                }
            }
        });
    }

    /**
     * Get transactionSMS object out of queue
     *
     * @param transactions  queue object
     */
    private TransactionSMS getTransactionSMS(List<TransactionSMS> transactions, String zacTranxID) {
        // Returns the first row whose zacTranxID matches, or null when none does.
        TransactionSMS transactionSMS = null;
        Iterator<TransactionSMS> iter = transactions.iterator();
        while (iter.hasNext()) {
            transactionSMS = iter.next();
            if (transactionSMS.zacTranxID.equals(zacTranxID)) {
                return transactionSMS;
            }
        }

        return null;
    }
    
    public static void retryGoogleInAppBilling(Context context){
        try {
            // retry google transactions
            TransactionGoogleDataSource googleDataSource = new TransactionGoogleDataSource(context);
            List<TransactionGoogle> listTransactionGoogle = googleDataSource.getListTransaction();
            for (TransactionGoogle transactionGoogle : listTransactionGoogle) {
                VerifyGooglePaymentTask task = new VerifyGooglePaymentTask(transactionGoogle.getReceipt(),
                        transactionGoogle.getSig(), transactionGoogle.getZacTranxID(), transactionGoogle.getDeveloperPayload(), googleDataSource, true);
                new CommonPaymentAdapter.PaymentHttpRequest().execute(new CommonPaymentAdapter.PaymentTask[]{task});
            }
        } catch (Exception e) {
            // An exception stops the loop, so transactions after the failing one are not attempted
            // in this call and the error is only logged.
            Log.e(e);
        }
    }
    
    public static void exeGetPaymentInfoTask(Context context) {
        // Runs the same fetch that pay uses, with a null listener, so nothing is notified of the
        // result.
        GetPaymentInfoTask.getInstance().execute(context, null);
    }

    public enum PaymentMethodType {
        ZING_CARD("ZING_CARD"), TELCO("TELCO"), TELCO_MOBI("TELCO_MOBI"), TELCO_VIETTEL("TELCO_VIETTEL"), TELCO_VINAPHONE(
                "TELCO_VINAPHONE"), ATM("ATM"), SMS("SMS"), ZING_XU("ZING_XU"), GOOGLE_WALLET("GOOGLE_WALLET"), GIFT_CODE("GIFT_CODE"),MERGE_CARD("MERGE_CARD"), CREDIT_CARD("CREDIT_CARD");

        /**
         * The string form of each constant, identical to the constant's own name.
         */
        private final String name;

        PaymentMethodType(String s) {
            name = s;
        }

        public boolean equalsName(String otherName) {
            // A null argument returns false instead of throwing. Comparison is case-sensitive
            // against the stored string.
            return (otherName == null) ? false : name.equals(otherName);
        }

        public String toString() {
            return name;
        }

        /**
         * Returns a new mutable list in declaration order, so a caller may change it without
         * affecting the enum.
         */
        public static List<PaymentMethodType> all() {
            List<PaymentMethodType> list = new ArrayList<PaymentMethodType>();
            for (PaymentMethodType item : values()) {
                list.add(item);
            }
            return list;
        }
    }

}
