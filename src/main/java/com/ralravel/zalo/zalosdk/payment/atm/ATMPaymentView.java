package com.ralravel.zalo.zalosdk.payment.atm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralravel.zalo.zalosdk.common.BitmapHelper;
import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.payment.direct.ATMBankCardInfoPaymentAdapter;
import com.ralravel.zalo.zalosdk.payment.direct.CommonPaymentAdapter;
import com.ralravel.zalo.zalosdk.payment.direct.GetStatusTask;
import com.ralravel.zalo.zalosdk.payment.direct.PaymentAlertDialog;
import com.ralravel.zalo.zalosdk.payment.direct.PaymentProcessingDialog;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentInfo;
import com.ralravel.zalo.zalosdk.resource.CommonXMLParser;
import com.ralravel.zalo.zalosdk.resource.GlobalData;
import com.ralravel.zalo.zalosdk.resource.R;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ATMPaymentView extends View {

    public static final boolean TEST = false;
    public static final String TXT_SUCC_TRANC = "Giao dịch thanh toán thành công";

    private Activity activity;

    private CardInfo cardInfo;
    public PaymentAlertDialog alertDlg;

    private WebView webviewPayment;

    LinearLayout container;
    ToggleButton btnCommand;
    private LayoutInflater inflater;
    private Drawable appIcon;
    static Map<String, Integer> mapZacxId = new HashMap<String, Integer>();
    private String appName;

    private String mUrl = "";
    private String startScript = "";

    String otpimgsrc;
    String payUrl;
    String channel;

    UIFormData dataElements = new UIFormData();
    ArrayList<EditText> lstInput = new ArrayList<EditText>();

    boolean scriptInitCard = false;
    String jsonStoreData = "{}";
    boolean nosetview = false;
    boolean skipclearform = false;
    ATMBankCardInfoPaymentAdapter owner;
    String zacTranxID;
    String mac;
    String statusUrl;
    String from;
    String bankCode;
    String bankName;
    int atmFlag;
    String otpImg;

    public static final boolean USE_ASSET_RES = false;
    public static final String NAME_JS_INJECTED = "zac_wpb";


    public static final boolean SKIP_WEBVIEW_REDIRECT = false;

    public ATMPaymentView(Activity mAct, String url, CardInfo aCardInfo, String js, ATMBankCardInfoPaymentAdapter aOwner) {
        super(mAct);
        activity = mAct;

        alertDlg = new PaymentAlertDialog(activity);

        mUrl = url;
        cardInfo = aCardInfo;
        startScript = js;

        owner = aOwner;

        SharedPreferences zacPref = mAct.getSharedPreferences("zacPref", Activity.MODE_PRIVATE);
        zacTranxID = zacPref.getString("zacTranxID", "");
        mac = zacPref.getString("mac", "");
        statusUrl = zacPref.getString("statusUrl", "");
        from = zacPref.getString("from", "");
        bankCode = zacPref.getString("bankCode", "");
        bankName = zacPref.getString("bankName", "");
        atmFlag = zacPref.getInt("atmFlag", 1);
        otpImg = zacPref.getString("optimg", "");
        otpimgsrc = zacPref.getString("otpimgsrc", "");
        zacPref.getString("payUrl", "");

        initWebview();
    }

    private void handleBackButton() {
        if (owner != null) {
            owner.onBackCtl();
        }
    }

    public Drawable getAppIcon() {
        return appIcon;
    }


    public String getAppName() {
        return appName;
    }

    private void getInfo() {
        SharedPreferences zacPref = activity.getSharedPreferences("zacPref", Activity.MODE_PRIVATE);
        appName = zacPref.getString("appName", "");

        try {
            FileInputStream fis = activity.openFileInput("appLogo.png");
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            bitmap.setDensity(Bitmap.DENSITY_NONE);
            appIcon = new BitmapDrawable(bitmap);
        } catch (Exception ex) {
        }

        PackageManager pm = activity.getApplicationContext().getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), 0);
            if (TextUtils.isEmpty(appName)) {
                appName = (String) ai.loadLabel(activity.getPackageManager());
            }

            if (appIcon == null) {
                appIcon = ai.loadIcon(activity.getPackageManager());
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

    }

    private void submitForm() {
        webviewPayment.loadUrl(getJsonSubmitForm());
        showLoading(PaymentProcessingDialog.Status.ATMPROCESSING);
    }

    private void initView()
    {
        getInfo();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.atm_payment_view, null);
        activity.setContentView(v);

        container = (LinearLayout) v.findViewById(R.id.zalosdk_sml_card_container);
        container.setOrientation(LinearLayout.VERTICAL);

        btnCommand = (ToggleButton) v.findViewById(R.id.zalosdk_sml_login_ctl);
        btnCommand.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

        View exit = v.findViewById(R.id.zalosdk_exit_ctl);
        exit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        View exitCtl = v.findViewById(R.id.channel_back);
        exitCtl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                handleBackButton();
            }
        });


        Drawable appIcon = getAppIcon();
        if (appIcon != null) {
            Bitmap bmp = Utils.getRoundedCornerBitmap(Utils.drawableToBitmap(appIcon));
            ImageView avatar = (ImageView) v.findViewById(R.id.app_avatar);
            if (avatar != null && bmp != null) {
                avatar.setImageBitmap(bmp);
            }
        }

        String appName = getAppName();
        if (appName.length() > 0) {
            Utils.setTextViewContent(activity, R.id.zalosdk_bill_info_ctl, appName);
        }


        //setpayment_method_name
        TextView payment_method_name = (TextView) v.findViewById(R.id.payment_method_name);
        payment_method_name.setTypeface(null, Typeface.BOLD);
        if (ATMBankCardInfoPaymentAdapter.bankInfo != null && ATMBankCardInfoPaymentAdapter.bankInfo.nameDisplay != null) {
            payment_method_name.setText(ATMBankCardInfoPaymentAdapter.bankInfo.nameDisplay);
        }

        Intent intent = activity.getIntent();
        try {
            if (intent.hasExtra("payInfo")) {
                String payInfoStr = intent.getStringExtra("payInfo");

                ZaloPaymentInfo payInfo = ZaloPaymentInfo.parse(payInfoStr);
                if (v.findViewById(R.id.payment_method_amount) != null) {
                    if (payInfo.amount > 0) {
                        Utils.setTextViewContent(activity, R.id.payment_method_amount, Utils.longToStringNoDecimal(
                                payInfo.amount) + " " + "VNĐ");
                    } else {
                        v.findViewById(R.id.payment_method_amount).setVisibility(View.GONE);
                    }
                }
                Utils.setTextViewContent(activity, R.id.item_name, payInfo.displayName);
                if (payInfo.displayInfo.length() > 50) {
                    Utils.setTextViewContent(activity, R.id.payment_method_description, payInfo.displayInfo.substring(0, 47) + "...");
                } else if (payInfo.displayInfo.length() > 0) {
                    Utils.setTextViewContent(activity, R.id.payment_method_description, payInfo.displayInfo);
                } else {
                    View dv = v.findViewById(R.id.divider_payment_description);
                    if (dv != null) {
                        dv.setVisibility(View.GONE);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //add keyboard hide on touch
        Utils.setupUIHideKeyBoard(activity, activity.findViewById(R.id.container));

        addTestWebView();
    }

    private void testFillEditText() {
    }

    private void paymentCallback() {
        Log.i("debuglog","android---paymentCallback()");
        if(!mapZacxId.containsKey(zacTranxID))
        {
            Log.i("debuglog","android---paymentCallback()00000000");
            mapZacxId.put(zacTranxID, 3);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!ATMBankCardInfoPaymentAdapter.processingDlg.isShow) {
                        ATMBankCardInfoPaymentAdapter.processingDlg.showView(PaymentProcessingDialog.Status.PROCESSING);
                    }
                }
            });
            Log.i("debuglog","android---paymentCallback()1111111");
            owner.savePaymentInfo();

            GetStatusTask networkTask = new GetStatusTask();
            networkTask.owner = owner;
            networkTask.from = from;
            networkTask.statusUrl = statusUrl;
            networkTask.zacTranxID = zacTranxID;
            networkTask.channel = StringResource.getChannel("ATM");

            SharedPreferences zacPref = activity.getSharedPreferences("zacPref", Activity.MODE_PRIVATE);
            String money = zacPref.getString("intputMoney", "0");
            long inputMoney = Long.parseLong(money);
            networkTask.amount = inputMoney;

            owner.executePaymentTask(networkTask);
        }


    }



    private String getJsonSubmitForm() {
        Log.i("debuglog", "submit form js:dataElements.submitJSFunc "+ dataElements.submitJSFunc);

        StringBuffer sb = new StringBuffer();
        try {
            JSONObject formData = new JSONObject();
            Log.i("debuglog", "getJsonSubmitForm--- "+lstInput.size());
            for (int i = 0; i < lstInput.size(); i++) {
                Log.i("debuglog", "getJsonSubmitForm-tag id-- "+(String) lstInput.get(i).getTag(0));
                formData.put((String) lstInput.get(i).getTag(), lstInput.get(i).getText().toString());

                if(lstInput.get(i).getText().toString().contains("14411441")){
                    Log.i("debuglog","************save payment info");
                    GlobalData.cardName = cardInfo.getCardName();
                    GlobalData.cardNumber = cardInfo.getCardNumber();
                    GlobalData.cardMonth = cardInfo.getCardMonth();
                    GlobalData.cardYear = cardInfo.getCardYear();
                    GlobalData.bankCode = cardInfo.getBankCode();
                    owner.savePaymentInfo();
                }
            }

            Log.i("debuglog", "getJsonSubmi : " + formData.length());
            sb.append("javascript: {");
            sb.append(dataElements.submitJSFunc)
                    .append("('")
                    .append(formData.toString().replace("\\", "\\\\").replace("'", "\\'")).append("');");
            sb.append("};");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.i("debuglog", "submit form js: " + dataElements.submitJSFunc);

        return sb.toString();
    }

    private void clearForm() {
        container.removeAllViews();
        Log.i("debuglog", "REMOVE VIEW");
        addTestWebView();
    }

    private void addView(final View child) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                container.addView(child);
            }
        });

    }

    private LinearLayout.LayoutParams getLayoutParam(int flagWidth) {
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(flagWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

        int pixel = (int) Utils.convertDpToPixel(5, activity);
        buttonLayoutParams.setMargins(pixel, pixel, pixel, pixel);
        return buttonLayoutParams;
    }

    private void genForm(UIFormData listData) {
        try {
            if (listData.removeViews) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        clearForm();
                    }
                });
                Log.i("debuglog", "clearForm=====");
                lstInput.clear();
            }

            if (container != null) {
                for (int i = 0; i < listData.listElements.size(); i++) {
                    if (listData.listElements.get(i).getType() == 5) {
                        UIUpdateTextBtn edit = (UIUpdateTextBtn) listData.listElements
                                .get(i);

                        if (btnCommand != null) {
                            btnCommand.setText(edit.getTxtBtn());
                            btnCommand.setTextOn(edit.getTxtBtn());
                            btnCommand.setTextOff(edit.getTxtBtn());
                        } else {
                            Log.i("debuglog", "update button text...NULL");
                        }
                    }

                    if (listData.listElements.get(i).getType() == 1) {
                        final UITextFieldData edit = (UITextFieldData) listData.listElements
                                .get(i);
                        EditText tv = new EditText(activity);
                        tv.setHint(edit.getHintText());
                        LinearLayout.LayoutParams param = getLayoutParam(LinearLayout.LayoutParams.MATCH_PARENT);
                        tv.setLayoutParams(param);
                        tv.setTag(edit.getId());

                        tv.setSingleLine();
                        if(i==listData.listElements.size()-1){
                            tv.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                            TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {

                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if ((actionId == EditorInfo.IME_ACTION_DONE)
                                            || ((event != null)
                                            && (event.getAction() == KeyEvent.ACTION_DOWN)
                                            && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                                        submitForm();
                                        return true;
                                    }
                                    return false;
                                }
                            };
                            tv.setOnEditorActionListener(listener);
                        }else{
                            tv.setImeOptions(EditorInfo.IME_ACTION_NEXT|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                        }

                        if (edit.getInputType() == 1) { //password
                            tv.setTypeface(Typeface.DEFAULT);
                            tv.setTransformationMethod(new PasswordTransformationMethod());
                        }
                        addView(tv);

                        lstInput.add(tv);
                    }

                    if (listData.listElements.get(i).getType() == 2) {
                        final UICaptchaData edit = (UICaptchaData) listData.listElements
                                .get(i);

                        LinearLayout capchaLayout = new LinearLayout(activity);
                        capchaLayout.setOrientation(LinearLayout.HORIZONTAL);

                        EditText tv = new EditText(activity);
                        tv.setHint(edit.getHintText());
                        LinearLayout.LayoutParams param = getLayoutParam(LinearLayout.LayoutParams.WRAP_CONTENT);
                        tv.setLayoutParams(param);
                        tv.setTag(edit.getId());
                        tv.setSingleLine();
                        if(i==listData.listElements.size()-1){
                            tv.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                            TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {

                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if ((actionId == EditorInfo.IME_ACTION_DONE)
                                            || ((event != null)
                                            && (event.getAction() == KeyEvent.ACTION_DOWN)
                                            && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                                        submitForm();
                                        return true;
                                    }
                                    return false;
                                }
                            };
                            tv.setOnEditorActionListener(listener);
                        }else{
                            tv.setImeOptions(EditorInfo.IME_ACTION_NEXT|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                        }
                        lstInput.add(tv);

                        capchaLayout.addView(tv);

                        if (edit.getCaptchaImage() != null
                                && edit.getCaptchaImage().length() > 10) {

                            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, 100);
                            int pixel = (int) Utils.convertDpToPixel(5, activity);
                            param2.setMargins(pixel, pixel, pixel, pixel);
                            ImageView imgView = new ImageView(activity);
                            imgView.setLayoutParams(param2);
                            Bitmap bit = BitmapHelper.b64ToImage(edit.getCaptchaImage());

                            imgView.setImageBitmap(bit);
                            imgView.requestLayout();
                            capchaLayout.addView(imgView);
                        } else if (!TextUtils.isEmpty(edit.getCaptchImageLink())) {
                            StringBuilder webhtml = new StringBuilder();
                            webhtml.append("<!DOCTYPE html><html><head></head>");
                            webhtml.append("<body style='margin:0;padding:0'>");
                            webhtml.append("<img src='" + edit.getCaptchImageLink()
                                    + "' style='margin:0;padding:0;' width='120px' alt='' />");
                            webhtml.append("</body>");

                            WebView wv = new WebView(activity);
                            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100);
                            int pixel = (int) Utils.convertDpToPixel(5, activity);
                            param2.setMargins(pixel, pixel, pixel, pixel);
                            wv.setLayoutParams(param2);

                            wv.loadUrl("about:blank");
                            wv.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return true;
                                }
                            });
                            wv.setVisibility(View.VISIBLE);
                            WebSettings webSettings = wv.getSettings();
                            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                            webSettings.setLoadsImagesAutomatically(true);
                            webSettings.setSupportZoom(false);
                            webSettings.setBuiltInZoomControls(false);
                            wv.setBackgroundColor(Color.TRANSPARENT);
                            webSettings.setLoadWithOverviewMode(true);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            }

                            wv.setWebViewClient(new WebViewClient() {

                                @Override
                                public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                                    wv.loadUrl("about:blank");
                                }
                            });

                            wv.loadDataWithBaseURL(mUrl, webhtml.toString(), "text/html", null, null);
                            capchaLayout.addView(wv);

                        }
                        addView(capchaLayout);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        testFillEditText();
    }

    public void loadJsFile(String name) {
        Log.i("debuglog", "loadJsFile: " + name);

        if (webviewPayment != null) {
            webviewPayment.loadUrl(CommonXMLParser.getInstanceJavascript().loadJs(name));
        }

        String senddata = "javascript: {loadStoredData( '" + jsonStoreData + "') };";
        webviewPayment.loadUrl(senddata);
    }

    class CallBackJS {

        @JavascriptInterface
        public void onJsPaymentResult(String jsonStr) {
            Log.i("debuglog", "ATMPayment: onJsPaymentResult: " + jsonStr);
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONObject response = new JSONObject(jsonStr);
                    if (response != null && response.has("type")) {
                        final int type = response.getInt("type");
                        switch (type) {
                            case 1: {//messagebox
                                final String message = response.getString("message");

                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, message, Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                                return;
                            }
                            case 2: {
                                //elements
                                if (response.has("removeView")) {
                                    if (response.getBoolean("removeView")) {
                                        dataElements = new UIFormData();
                                    }
                                    dataElements.removeViews = response.getBoolean("removeView");
                                }

                                if (response.has("submitJSFunc")) {
                                    dataElements.submitJSFunc = response.getString("submitJSFunc");
                                }

                                try {
                                    JSONArray jsonArr = response.getJSONArray("elements");
                                    if (jsonArr != null) {
                                        for (int i = 0; i < jsonArr.length(); i++) {
                                            JSONObject json = jsonArr.getJSONObject(i);
                                            switch (json.getInt("type")) {
                                                case 1: {
                                                    UITextFieldData inputtext = new UITextFieldData();
                                                    inputtext.setId(json.getString("id"));
                                                    inputtext.setHintText(json.getString("hintText"));
                                                    inputtext.setKeyboardType(json.getInt("keyboardType"));
                                                    inputtext.setCapitalizeType(json.getInt("capitalizeType"));
                                                    if (json.has("position")) {
                                                        inputtext.setPosition(json.getInt("position"));
                                                    }
                                                    if (json.has("inputType")) {
                                                        inputtext.setInputType(json.getInt("inputType"));
                                                    }
                                                    dataElements.listElements.add(inputtext);
                                                    break;
                                                }
                                                case 2: {
                                                    UICaptchaData captcha = new UICaptchaData();
                                                    captcha.setId(json.getString("id"));
                                                    captcha.setHintText(json.getString("hintText"));
                                                    captcha.setKeyboardType(json.getInt("keyboardType"));
                                                    captcha.setCapitalizeType(json.getInt("capitalizeType"));
                                                    captcha.setCaptchaImage(json.getString("captchaImage"));
                                                    captcha.setCaptchImageLink(json.getString("captchaImageLink"));
                                                    if (json.has("position")) {
                                                        captcha.setPosition(json.getInt("position"));
                                                    }
                                                    dataElements.listElements.add(captcha);
                                                    break;
                                                }
                                                case 3: { //show dialog
                                                    Log.i("debuglog", "show dialog message!!!!");
                                                    activity.runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            dismissLoading();
                                                        }
                                                    });

                                                    final String title = json.getString("title");
                                                    final String msg = json.getString("message");
                                                    final int popupType = json.getInt("popupType");
                                                    final boolean stop = json.getBoolean("stop");

                                                    if (json.has("nosetview")) {
                                                        nosetview = json.getBoolean("nosetview");
                                                    }

                                                    Log.i("debuglog", "skipclearform000: " + skipclearform);
                                                    if (json.has("skipclearform")) {
                                                        skipclearform = json.getBoolean("skipclearform");
                                                    }
                                                    Log.i("debuglog", "skipclearform1111: " + skipclearform);

                                                    if (popupType == 0) { //alert
                                                        JSONArray jsonButtonArr = json.getJSONArray("buttons");
                                                        if (jsonButtonArr != null) {
                                                            JSONObject jsonBtn1 = jsonButtonArr.getJSONObject(0);
                                                            final String btnTitle = jsonBtn1.getString("title");
                                                            jsonBtn1.getString("jsFunc");
                                                            activity.runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    alertDlg.setOkButtonTitle(btnTitle);
                                                                    alertDlg.setTitle(title);
                                                                    alertDlg.setOnOkListener(new PaymentAlertDialog.OnOkListener() {

                                                                        @Override
                                                                        public void onOK() {
                                                                            if (stop) {
                                                                                if (nosetview) {
                                                                                    Log.i("debuglog", "reset button");
                                                                                    View v = activity.findViewById(android.R.id.content);
                                                                                    final Button resetBtn = (Button) v.findViewById(R.id.zalosdk_ok_ctl_photo);

                                                                                    if (resetBtn != null) {
                                                                                        Log.i("debuglog", "not null");
                                                                                        resetBtn.setBackgroundResource(R.drawable.zalosdk_border07);
                                                                                    } else {
                                                                                        Log.i("debuglog", "is null");
                                                                                    }
                                                                                } else {
                                                                                    Log.i("debuglog", "888888");
                                                                                    webviewPayment.stopLoading();
                                                                                    handleBackButton();
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                    Log.i("debuglog", "error message from server: " + msg);

                                                                    Log.i("debuglog", "----showdialog----");
                                                                    alertDlg.showAlert(msg);
                                                                }
                                                            });
                                                        }
                                                    } else {//toast
                                                        activity.runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(activity, msg,
                                                                        Toast.LENGTH_LONG)
                                                                        .show();
                                                            }
                                                        });
                                                    }
                                                    break;
                                                }
                                                case 4: {//show loading
                                                    try {
                                                        boolean isShow = json.getBoolean("show");
                                                        if (isShow) {
                                                            activity.runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    showLoading(PaymentProcessingDialog.Status.ATMPROCESSING);
                                                                }
                                                            });
                                                        } else {
                                                            activity.runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    dismissLoading();
                                                                }
                                                            });
                                                        }
                                                    } catch (Exception e) {
                                                        Log.i("debuglog", "error------1111----------"
                                                                + e.getMessage());
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                }
                                                case 5: {// update button title
                                                    String txtBtn = json.getString("btntext");
                                                    Log.i("debuglog", "update button text...00000: "
                                                            + txtBtn);
                                                    UIUpdateTextBtn btn = new UIUpdateTextBtn();
                                                    btn.setTxtBtn(txtBtn);
                                                    dataElements.listElements.add(btn);
                                                }
                                                default:
                                                    break;

                                            }
                                        }
                                        Collections.sort(dataElements.listElements,
                                                new Comparator<UIElementData>() {

                                                    @Override
                                                    public int compare(UIElementData uif1, UIElementData uif2) {
                                                        return uif1.getPosition()
                                                                - uif2.getPosition();
                                                    }

                                                });

                                        Log.i("debuglog", "=====skipclearform====="
                                                + skipclearform);
                                        if (skipclearform) {
                                            Log.i("debuglog", "=====skipclearform=== return==");
                                            skipclearform = false;
                                        } else {
                                            final UIFormData formData = dataElements;
                                            activity.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    if (!nosetview) {
                                                        Log.i("debuglog", "=====initView=====");
                                                        initView();
                                                    } else {
                                                        Log.i("debuglog", "=====skip initView=====");
                                                    }

                                                    genForm(formData);
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.i("debuglog", "error------2222----------" + e.getMessage());
                                    e.printStackTrace();
                                }
                                return;
                            }
                            case 3: {//load file js
                                final String name = response.getString("script").trim();
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        loadJsFile(name);
                                    }
                                });
                                return;
                            }

                            case 4: {// save temp data from js
                                jsonStoreData = response.getString("data");
                                return;
                            }

                            case 5: {
                                paymentCallback();
                                return;
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.i("debuglog", "error--" + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }

    }

    private void initWebview() {

        jsonStoreData = "";
        scriptInitCard = false;

        webviewPayment = new WebView(activity);
        webviewPayment.getSettings().setJavaScriptEnabled(true);
        webviewPayment.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webviewPayment.getSettings().setBlockNetworkImage(false);
        webviewPayment.getSettings().setLoadWithOverviewMode(true);
        webviewPayment.getSettings().setSavePassword(false);
        webviewPayment.getSettings().setLoadsImagesAutomatically(true);

        webviewPayment.getSettings().setSaveFormData(false);
        webviewPayment.getSettings().setDomStorageEnabled(true);
        webviewPayment.getSettings().setDatabaseEnabled(true);
        webviewPayment.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webviewPayment.getSettings()
                    .setDatabasePath(
                            "/data/data/" + webviewPayment.getContext()
                                    .getPackageName() + "/databases/");
        }

        webviewPayment.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.i("onLoadResource", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("FP", url);
                super.onPageFinished(view, url);
                if (!scriptInitCard) {
                    loadJsFile(startScript);
                    String funcInit = "javascript: {"
                            + "znp_init_atm( '"
                            + cardInfo.getBankCode()
                            + "','"
                            + cardInfo.getCardName().replace("\\", "\\\\").replace("'", "\\'")
                            + "','"
                            + cardInfo.getCardNumber()
                            + "',"
                            + cardInfo.getCardMonth()
                            + ","
                            + cardInfo.getCardYear()
                            + ",'0') };";

                    Log.i("atmpayment", "funcInit: " + cardInfo.getBankCode());
                    webviewPayment.loadUrl(funcInit);
                    scriptInitCard = true;
                }
                if (!SKIP_WEBVIEW_REDIRECT) {
                    loadJsFile("onpagefinish.js");
                }


            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

        });

        webviewPayment.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                result.confirm(defaultValue);
                return true;
            }


        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webviewPayment.addJavascriptInterface(new CallBackJS(),
                NAME_JS_INJECTED);

        webviewPayment.loadUrl(mUrl);

        showLoading(PaymentProcessingDialog.Status.ATMPROCESSING);
    }

    private void addTestWebView() {
    }

    private void showLoading(
            PaymentProcessingDialog.Status status)
    {
        CommonPaymentAdapter.processingDlg.showView(status);
    }

    private void dismissLoading() {
        CommonPaymentAdapter.processingDlg.removeAllCallBack();
        CommonPaymentAdapter.processingDlg.hide();
        if (btnCommand != null) {
            btnCommand.setChecked(false);
        }
    }
}
