/*
 * Shows the list of payment channels for one pending payment and hands the chosen channel to
 * PaymentChannelActivity. onCreate reads the payment info and options from the intent, and reads
 * the channel flags, promotion limits, channel order and last successful channel code from the
 * "zacPref" preferences. When online it then calls getGiftCodeTotal, initGateWayChannel and
 * orderPaymentChannel in that order, because ordering reads the view visibilities and the
 * channelVisible count that inflation sets. The channel flags are first narrowed by amount limits
 * and include/exclude options, and then decide which rows are visible. Exit, back, being offline
 * and unexpected setup failures all call the payment listener's onCancel.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralravel.zalo.devicetrackingsdk.eventbus.UncaughtExceptionMessage;
import com.ralravel.zalo.zalosdk.common.DeviceHelper;
import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.eventbus.EventBus;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService.PaymentMethodType;
import com.ralravel.zalo.zalosdk.resource.CommonXMLParser;
import com.ralravel.zalo.zalosdk.resource.GlobalData;
import com.ralravel.zalo.zalosdk.resource.R;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class PaymentGatewayActivity extends BaseActivity implements OnClickListener
{
	/**
	 * Milliseconds: onCreate sets it to 30*60*1000 = 1,800,000, and replaces that only if the
	 * string resource parses as a long.
	 */
	long durationTimeForAsync;
	/**
	 * Filled by getInfo, with the logo file taking priority over the package icon.
	 */
	private Drawable appIcon;
	private String appName;
	/**
	 * Per-channel objects keyed by names such as "atmChannel", holding minAmount, maxAmount and
	 * text. An empty object makes isAmountSupport reject every channel.
	 */
	JSONObject promotion;
	/**
	 * Objects with a "channel" key whose array order sets the display order in
	 * orderPaymentChannel.
	 */
	JSONArray paymentChannel;

	/**
	 * These start as the stored preference values and are narrowed in inflatePaymentChannel. When
	 * zingcard and telco are both true they are shown as the single merged row.
	 */
	boolean zingcardChannel;
	boolean telcoChannel;
	boolean atmChannel;
	boolean redeemcodeChannel;
	boolean smsChannel;
	boolean zingwalletChannel;
	boolean googlewalletChannel;
	boolean creditcardChannel;
	/**
	 * JSON array string that is only forwarded to the channel screen.
	 */
	String smsServicePhones;

	View mergeView, zingView, telcoView, atmView, redeemView, smsView, zingWalletView, googleView, creditcardView;
	View choose_another_channel;

	/**
	 * True when launched from a channel screen. It skips the gift-code cache reset and fetch, and
	 * it allows showGiftCodeTotal during inflation.
	 */
	boolean fromPaymentChannel;
	ZaloPaymentInfo info;
	ZaloPaymentOption paymentOption;

	/**
	 * Set to true in onCreate and saved as step0_canBack before a channel screen is started.
	 */
	boolean canBack;

	/**
	 * Stored code of the last successful channel, 0 when none. orderPaymentChannel matches it
	 * against fixed values, each paired with one view.
	 */
	int zalosdk_last_success_channel;

	/**
	 * Number of selectable rows, with the zingcard and telco pair counted once because it shows as
	 * the merged row.
	 */
	int channelVisible;

	/**
	 * Only showGiftCodeTotal assigns this, so it stays 0 unless that method ran.
	 */
	int totalGiftCode;

	/**
	 * The only request code that onActivityResult acts on.
	 */
	static final int RC_REQUEST = 40001;
	static final int RC_REQUEST_FINISH_ACTIVITY = 40002;

	/**
	 * Delivered by EventBus only between onStart and onStop. The isFinishing check avoids showing
	 * a dialog on a closing window, and any failure while showing it is swallowed.
	 */
	public void onEventMainThread(UncaughtExceptionMessage msg)
	{
		try
		{
			if (isFinishing())
				return;

			Utils.showAlertDialog(PaymentGatewayActivity.this, "Có lỗi xảy ra, vui lòng thử lại sau",
					new PaymentAlertDialog.OnOkListener()
					{

						@Override
						public void onOK()
						{
							PaymentGatewayActivity.this.finish();
						}

					});
		} catch (Exception e)
		{
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Zero animations remove the transition when this screen pauses.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onStop()
	{
		// The timeout is reset on both start and stop. Unregistering here pairs with the register
		// call in onStart, so events reach only a started activity.
		GlobalData.transactionTimeOut = 0;
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	protected void onStart()
	{
		GlobalData.transactionTimeOut = 0;
		EventBus.getDefault().register(this);
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because the platform rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Locks the requested orientation to the one currently in use.
		int screenConfig = Utils.getScreenOrientation(getWindowManager());
		setRequestedOrientation(screenConfig);

		if (ZaloSDKApplication.isConfigFullScreen())
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		canBack = true;

		CommonXMLParser.initExpiredTimeCache(this.getApplicationContext());

		Intent intent;
		try
		{
			intent = getIntent();
			// Any runtime failure here or later falls to the final catch, which finishes the
			// screen and reports a cancel.
			info = ZaloPaymentInfo.parse(intent.getStringExtra("payInfo"));
			final boolean useSandbox = intent.getBooleanExtra("useSandbox", false);
			fromPaymentChannel = intent.getBooleanExtra("fromPaymentChannel", false);
			Bundle bundle = intent.getExtras();
			// paymentOption stays null without extras, and then no include/exclude filtering is
			// applied.
			if (bundle != null)
				paymentOption = ZaloPaymentOption.fromJSONString(bundle.getString("paymentOption"));

			setContentView(R.layout.zalosdk_payment_gateway_new);
			listPayment = ((LinearLayout) findViewById(R.id.list_payment));
			listPayment.setVisibility(View.VISIBLE);
			mergeView = findViewById(R.id.zalosdk_merge_card_ctl);
			zingView = findViewById(R.id.zalosdk_zingcard_ctl);
			telcoView = findViewById(R.id.zalosdk_mobile_card_ctl);
			atmView = findViewById(R.id.zalosdk_atm_ctl);
			redeemView = findViewById(R.id.zalosdk_reddem_ctl);
			smsView = findViewById(R.id.zalosdk_sms_ctl);
			zingWalletView = findViewById(R.id.zalosdk_zing_coin_ctl);
			googleView = findViewById(R.id.zalosdk_google_wallet_ctl);
			creditcardView = findViewById(R.id.zalosdk_credit_ctl);
			choose_another_channel = findViewById(R.id.choose_another_channel);
			findViewById(R.id.payment_maintance).setVisibility(View.GONE);

			// If loading the layout XML fails, an error alert is shown and the activity finishes
			// when it is confirmed.
			final CommonXMLParser parser = CommonXMLParser.getInstance(this, "zalosdk_payment_gateway");
			parser.setListener(new CommonXMLParser.Listener()
			{

				@Override
				public void onErrorLoading()
				{
					Utils.showAlertDialog(PaymentGatewayActivity.this, "Có lỗi xảy ra, vui lòng thử lại sau",
							new PaymentAlertDialog.OnOkListener()
							{
								@Override
								public void onOK()
								{
									PaymentGatewayActivity.this.finish();
								}
							});
				}
			});

			// Fallback used when the resource value is not a valid long.
			durationTimeForAsync = 30 * 60 * 1000;
			try
			{
				durationTimeForAsync = Long.parseLong(StringResource.getString("durationTimeForAsync"));
			} catch (NumberFormatException e)
			{
			}

			Log.i(getClass().getName(), "amount:" + info.amount);
			getInfo();
			// appIcon may still be null if both the logo file and the package lookup failed.
			if (appIcon != null)
			{
				Bitmap returnedBitmap = Utils.getRoundedCornerBitmap(Utils.drawableToBitmap(appIcon));
				ImageView iconView = (ImageView) findViewById(R.id.app_avatar);
				if (iconView != null && returnedBitmap != null)
					iconView.setImageBitmap(returnedBitmap);
			}

			// On small portrait screens the header shows a fixed label instead of the app name.
			if (appName.length() > 0)
			{
				if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL
						&& DeviceHelper.isScreenPortrait(this))
					Utils.setTextViewContent(this, R.id.zalosdk_bill_info_ctl, "Chọn kênh thanh toán");
				else
					Utils.setTextViewContent(this, R.id.zalosdk_bill_info_ctl, appName);
			}
			// An amount of 0 or less hides the amount line instead of showing "0 VNĐ".
			if (info.amount > 0)
				Utils.setTextViewContent(this, R.id.payment_method_amount,
						Utils.longToStringNoDecimal(info.amount) + " VNĐ");
			else
				((TextView) findViewById(R.id.payment_method_amount)).setVisibility(View.GONE);
			
			// In landscape the header is widened to 28% of the screen width, but only when that
			// exceeds 155dp. For example, 1280px gives 358px, which applies only if 155dp converts
			// to fewer pixels.
			if (DeviceHelper.isScreenPortrait(this) == false){
				Utils.setTextViewContent(this, R.id.payment_method_name, "Chọn kênh thanh toán");
				((TextView) findViewById(R.id.payment_method_name)).setTypeface(null, Typeface.BOLD);
				View header = findViewById(R.id.zalosdk_header);
				if (header != null && header.getVisibility() == View.VISIBLE){
					int width = (int)(Utils.getScreenWidth(this) * 0.28);
					if (width > DeviceHelper.pxFromDp(this, 155f)){
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) header.getLayoutParams();
						params.width = width;
						header.setLayoutParams(params);
					}
				}
			}
			// Text longer than 50 characters is cut to 47 characters plus "...", so it stays at
			// exactly 50. A 60-character description keeps its first 47 characters.
			if (info.displayInfo.length() > 50)
				Utils.setTextViewContent(this, R.id.payment_method_description, info.displayInfo.substring(0, 47) + "...");
			else if (info.displayInfo.length() > 0)
				Utils.setTextViewContent(this, R.id.payment_method_description, info.displayInfo);
			else{
				View div = findViewById(R.id.divider_payment_description);
				if (div != null)
					div.setVisibility(View.GONE);
			}
			if (TextUtils.isEmpty(info.displayName) != true)
				Utils.setTextViewContent(this, R.id.item_name, info.displayName);

			findViewById(R.id.zalosdk_exit_ctl).setOnClickListener(this);
			if (findViewById(R.id.channel_back) != null)
				findViewById(R.id.channel_back).setVisibility(View.INVISIBLE);

			// Every flag defaults to false, so a missing configuration turns all channels off and
			// leads to the maintenance view.
			SharedPreferences prefs = getSharedPreferences("zacPref", MODE_PRIVATE);

			zingcardChannel = prefs.getBoolean("zingcardChannel", false);
			telcoChannel = prefs.getBoolean("telcoChannel", false);
			atmChannel = prefs.getBoolean("atmChannel", false);
			redeemcodeChannel = prefs.getBoolean("redeemcodeChannel", false);
			smsChannel = prefs.getBoolean("smsChannel", false);
			zingwalletChannel = prefs.getBoolean("zingwalletChannel", false);
			googlewalletChannel = prefs.getBoolean("googlewalletChannel", false);
			creditcardChannel = prefs.getBoolean("creditcardChannel", false);
			smsServicePhones = prefs.getString("smsServicePhones", "[]");

			zalosdk_last_success_channel = prefs.getInt("zalosdk_last_success_channel", 0);

			// Malformed stored JSON throws here. The JSONException catch only prints it, so the
			// rest of onCreate is skipped and the activity stays open.
			promotion = new JSONObject(prefs.getString("promotion", "{}"));
			paymentChannel = new JSONArray(prefs.getString("paymentChannel", "[]"));

			// The sandbox path forwards the raw payInfo and the sandbox layout id as the channel.
			// finish() does not return from onCreate, so the setup below still runs.
			if (useSandbox == true)
			{
				Intent outgoing = new Intent(PaymentGatewayActivity.this, PaymentChannelActivity.class);
				outgoing.putExtra("payInfo", getIntent().getStringExtra("payInfo"));
				outgoing.putExtra("channel", R.layout.zalosdk_sandbox);
				outgoing.putExtra("amount", info.amount);
				startActivity(outgoing);
				finish();
			} else
			{
				// Every row uses this activity as its click listener, and onClick dispatches on
				// the view id.
				mergeView.setOnClickListener(this);
				zingView.setOnClickListener(this);
				telcoView.setOnClickListener(this);
				atmView.setOnClickListener(this);
				redeemView.setOnClickListener(this);
				smsView.setOnClickListener(this);
				zingWalletView.setOnClickListener(this);
				googleView.setOnClickListener(this);
				creditcardView.setOnClickListener(this);
				choose_another_channel.setOnClickListener(this);

			}

			CommonXMLParser
					.getInstance(PaymentGatewayActivity.this, "zalosdk_payment_gateway").loadViewFromXml(this);
			CommonXMLParser.getInstance(this, "").loadStringFromXml();
			// Gift codes are handled first, inflation then sets visibilities and channelVisible,
			// and ordering uses both. A choose-another click stored in GlobalData from an earlier
			// visit expands the full list again.
			if (Utils.isOnline(this) == true)
			{
				getGiftCodeTotal();
				initGateWayChannel();
				orderPaymentChannel();
				if (GlobalData.isChooseAnotherChanelClicked)
					choose_another_channel.performClick();
			} else
			{
				// Offline: the screen closes and the caller receives onCancel. A missing listener
				// is ignored.
				Toast("Không có kết nối internet, vui lòng thử lại sau", Toast.LENGTH_SHORT);
				finish();
				try
				{
					ZaloPaymentService.Instance.getPaymentListner().onCancel();
				} catch (Exception e)
				{
				}
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (XmlPullParserException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			// Any other setup failure closes the screen and reports a cancel, in the same way as
			// the offline path.
			finish();
			try
			{
				ZaloPaymentService.Instance.getPaymentListner().onCancel();
			} catch (Exception ex)
			{
			}
		}

	}

	LinearLayout listPayment;

	/**
	 * Rebuilds the row order. It must run after inflatePaymentChannel has set visibilities,
	 * because it reads them to pick the top rows and to decide on collapsing.
	 */
	private void orderPaymentChannel() throws JSONException
	{

		if (paymentChannel == null)
			return;

		// True only for a row that was moved and is visible. Those rows fill top1 and top2, the
		// first two visible rows in array order.
		boolean isRemoved = false;
		int countShowed = 0;
		int number = paymentChannel.length();
		String top1 = "";
		String top2 = "";
		// Each listed row is removed and appended, so the final order follows paymentChannel. Rows
		// the array does not name stay ahead of them in layout order.
		for (int i = 0; i < number; i++)
		{
			isRemoved = false;
			JSONObject obj = paymentChannel.getJSONObject(i);
			String key = obj.getString("channel");

			if (key.equals("zingcardChannel"))
			{
				// Zingcard and telco rows move only when visible, while the later keys always move
				// their row.
				if (zingView.getVisibility() == View.VISIBLE)
				{
					listPayment.removeView(zingView);
					listPayment.addView(zingView);
					isRemoved = true;
				}
			} else if (key.equals("telcoChannel"))
			{
				if (telcoView.getVisibility() == View.VISIBLE)
				{
					listPayment.removeView(telcoView);
					listPayment.addView(telcoView);
					isRemoved = true;
				} else if (mergeView.getVisibility() == View.VISIBLE)
				{
					listPayment.removeView(mergeView);
					listPayment.addView(mergeView);
					if (countShowed == 0)
						top1 = "mergeChannel";
					else if (countShowed == 1)
						top2 = "mergeChannel";
					countShowed++;
				}
			} else if (key.equals("atmChannel"))
			{
				listPayment.removeView(atmView);
				listPayment.addView(atmView);
				isRemoved = atmView.getVisibility() == View.VISIBLE;
			} else if (key.equals("smsChannel"))
			{
				listPayment.removeView(smsView);
				listPayment.addView(smsView);
				isRemoved = smsView.getVisibility() == View.VISIBLE;
			} else if (key.equals("zingwalletChannel"))
			{
				listPayment.removeView(zingWalletView);
				listPayment.addView(zingWalletView);
				isRemoved = zingWalletView.getVisibility() == View.VISIBLE;
			} else if (key.equals("googlewalletChannel"))
			{
				listPayment.removeView(googleView);
				listPayment.addView(googleView);
				isRemoved = googleView.getVisibility() == View.VISIBLE;
			} else if (key.equals("redeemcodeChannel"))
			{
				listPayment.removeView(redeemView);
				listPayment.addView(redeemView);
				isRemoved = redeemView.getVisibility() == View.VISIBLE;
			} else if (key.equals("creditcardChannel"))
			{
				listPayment.removeView(creditcardView);
				listPayment.addView(creditcardView);
				isRemoved = creditcardView.getVisibility() == View.VISIBLE;
			}
			if (isRemoved)
			{
				if (countShowed == 0)
					top1 = key;
				else if (countShowed == 1)
					top2 = key;
				countShowed++;
			}
		}

		// move the last successful channel to the top
		if ((zalosdk_last_success_channel == 122 || zalosdk_last_success_channel == 123
				|| zalosdk_last_success_channel == 121
				|| zalosdk_last_success_channel == 100) && mergeView.getVisibility() == View.VISIBLE)
		{
			// The merged row moves to the top for any of its four codes, even when it is already
			// among the top two. The later branches skip rows already in top1 or top2.
			listPayment.removeView(mergeView);
			listPayment.addView(mergeView, 0);
		} else if ((zalosdk_last_success_channel == 122 || zalosdk_last_success_channel == 123 || (zalosdk_last_success_channel == 121 && telcoView
				.getVisibility() == View.VISIBLE)) && top1.equals("telcoChannel") == false && top2.equals("telcoChannel") == false)
		{
			// For codes 122 and 123 this branch runs without checking telcoView visibility. Only
			// code 121 requires it.
			listPayment.removeView(telcoView);
			listPayment.addView(telcoView, 0);
		} else if (zalosdk_last_success_channel == 100 && zingView.getVisibility() == View.VISIBLE && top1.equals("zingcardChannel") == false
				&& top2.equals("zingcardChannel") == false)
		{
			listPayment.removeView(zingView);
			listPayment.addView(zingView, 0);
		} else if (zalosdk_last_success_channel == 181 && atmView.getVisibility() == View.VISIBLE && top1.equals("atmChannel") == false
				&& top2.equals("atmChannel") == false)
		{
			listPayment.removeView(atmView);
			listPayment.addView(atmView, 0);
		} else if (zalosdk_last_success_channel == 160 && smsView.getVisibility() == View.VISIBLE && top1.equals("smsChannel") == false
				&& top2.equals("smsChannel") == false)
		{
			listPayment.removeView(smsView);
			listPayment.addView(smsView, 0);
		} else if (zalosdk_last_success_channel == 101 && zingWalletView.getVisibility() == View.VISIBLE && top1.equals("zingwalletChannel") == false
				&& top2.equals("zingwalletChannel") == false)
		{
			listPayment.removeView(zingWalletView);
			listPayment.addView(zingWalletView, 0);
		} else if (zalosdk_last_success_channel == 220 && googleView.getVisibility() == View.VISIBLE
				&& top1.equals("googlewalletChannel") == false && top2.equals("googlewalletChannel") == false)
		{
			listPayment.removeView(googleView);
			listPayment.addView(googleView, 0);
		} else if (zalosdk_last_success_channel == 200 && redeemView.getVisibility() == View.VISIBLE
				&& top1.equals("redeemcodeChannel") == false && top2.equals("redeemcodeChannel") == false)
		{
			listPayment.removeView(redeemView);
			listPayment.addView(redeemView, 0);
		} else if (zalosdk_last_success_channel == 191 && creditcardView.getVisibility() == View.VISIBLE
				&& top1.equals("creditcardChannel") == false && top2.equals("creditcardChannel") == false)
		{
			listPayment.removeView(creditcardView);
			listPayment.addView(creditcardView, 0);
		}
		// totalGiftCode is non-zero here only if showGiftCodeTotal ran during inflation, which
		// needs fromPaymentChannel.
		boolean hasGiftCode = redeemcodeChannel && totalGiftCode > 0;
		// set banner tren top
		if (hasGiftCode)
		{
			listPayment.removeView(redeemView);
			listPayment.addView(redeemView, 0);
			redeemView.setVisibility(View.VISIBLE);
		}

		// Collapse runs when more than 4 rows are visible, and at exactly 4 only when no
		// last-success code is stored. For example, 4 rows with code 181 stay expanded, while 5
		// rows always collapse.
		if (channelVisible > 3 && (channelVisible != 4 || zalosdk_last_success_channel == 0))
		{
			// A null result is handled like having no stored code, which keeps 2 rows.
			String idLast = StringResource.convertCodeToStringChannel(zalosdk_last_success_channel);
			if ((zalosdk_last_success_channel == 122 || zalosdk_last_success_channel == 123
					|| zalosdk_last_success_channel == 121
					|| zalosdk_last_success_channel == 100) && mergeView.getVisibility() == View.VISIBLE)
			{
				idLast = "mergeChannel";
			}

			// num is the number of visible rows kept. It is 3 when the promoted last-success row
			// is not already in the top two, and 2 otherwise or when a gift-code banner occupies
			// the top.
			int num = 3;
			if (zalosdk_last_success_channel == 0 || idLast == null || top1.equals(idLast) || top2.equals(idLast))
				num = 2;
			if (hasGiftCode)
				num = 2;
			hideChannel(hasGiftCode, num);

			// Re-appended after hideChannel so the button is the last row and stays visible. The
			// tag keeps num for showGiftCodeTotal.
			listPayment.removeView(choose_another_channel);
			listPayment.addView(choose_another_channel);
			choose_another_channel.setVisibility(View.VISIBLE);
			choose_another_channel.setTag(Integer.valueOf(num));
		} else
			choose_another_channel.setVisibility(View.GONE);
		
		// In portrait a non-empty description row is moved below all channel rows.
		if (DeviceHelper.isScreenPortrait(this) == true && TextUtils.isEmpty(info.displayInfo) != true){
			final View view = findViewById(R.id.payment_method_description);
			if (view != null){
				view.setVisibility(View.VISIBLE);
				listPayment.removeView(view);
				listPayment.addView(view);
			}
		}
	}

	/**
	 * Counts visible children from the start index and hides every child once the count passes
	 * num. With num 2 the first two visible rows stay and the third onward is hidden. Index 1
	 * skips the gift-code row placed at position 0.
	 */
	private void hideChannel(boolean hasGiftCode, int num)
	{
		int index = hasGiftCode ? 1 : 0;
		for (; index < listPayment.getChildCount(); index++)
		{
			if (listPayment.getChildAt(index).getVisibility() == View.VISIBLE)
				num--;
			if (num < 0)
				listPayment.getChildAt(index).setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces the whole layout with an alert on a transparent window. Confirming it closes the
	 * screen and reports a cancel.
	 */
	private void showExitGateway()
	{
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.zalosdk_activity_alert);
		((TextView) findViewById(R.id.zalosdk_message_ctl)).setText(StringResource.getString("zalosdk_amount_not_support"));
		findViewById(R.id.zalosdk_ok_ctl).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
				try
				{
					ZaloPaymentService.Instance.getPaymentListner().onCancel();
				} catch (Exception e)
				{
				}
			}
		});
		return;
	}

	/**
	 * Hides the window first, so the list never appears before the click launches the channel
	 * screen and finishes this one.
	 */
	private void performClick(final int id)
	{
		setVisible(false);
		findViewById(id).performClick();
	}

	/**
	 * Hides both the list and its scroll container, and shows only the maintenance message.
	 */
	private void showMaintenanceView()
	{
		findViewById(R.id.gateway_root).setVisibility(View.VISIBLE);
		findViewById(R.id.payment_maintance).setVisibility(View.VISIBLE);
		listPayment.setVisibility(View.GONE);
		if (findViewById(R.id.sv_list_payment) != null)
		findViewById(R.id.sv_list_payment).setVisibility(View.GONE);
		((TextView) findViewById(R.id.maintance_title)).setText(StringResource.getString("zalosdk_maintance"));
	}

	/**
	 * Applies the filters to the channel flags, sets row visibility and channelVisible, then picks
	 * the screen outcome.
	 */
	private void inflatePaymentChannel()
	{
		// Tested on the stored flags before amount filtering. Channels all turned off by
		// configuration show maintenance, while channels all removed by amount end at
		// showExitGateway.
		boolean maintance = !zingcardChannel && !telcoChannel && !atmChannel && !smsChannel && !zingwalletChannel
				&& !googlewalletChannel && !redeemcodeChannel && !creditcardChannel;

		if (maintance)
		{
			showMaintenanceView();
			return;
		}

		// Each flag is ANDed with its amount check. SMS also needs a device able to send SMS,
		// credit card needs a positive amount or suggested amount, and the googlewallet flag also
		// needs valid payment info.
		zingcardChannel = zingcardChannel && isAmountSupport("zingcardChannel");
		telcoChannel = telcoChannel && isAmountSupport("telcoChannel");
		atmChannel = atmChannel && isAmountSupport("atmChannel");
		redeemcodeChannel = redeemcodeChannel && isAmountSupport("redeemcodeChannel");
		smsChannel = smsChannel && isAmountSupport("smsChannel") && Utils.isCableOfSendingSMS(getApplicationContext());
		zingwalletChannel = zingwalletChannel && isAmountSupport("zingwalletChannel");
		creditcardChannel = creditcardChannel && isAmountSupport("creditcardChannel")
				&& (info.amount > 0 || info.suggestAmount > 0);
		googlewalletChannel = googlewalletChannel && ZaloPaymentInfo.verifyGooglePaymentInfo(info)
				&& isAmountSupport("googlewalletChannel");

		// A channel named in the exclude list survives only when it is the include item.
		// MERGE_CARD keeps both the zingcard and telco flags, and every telco variant keeps telco.
		// Without an exclude list the include item has no effect here.
		if (paymentOption != null)
		{
			List<PaymentMethodType> excludeList = paymentOption.getExcludePaymentMethodTypes();
			PaymentMethodType includeItem = paymentOption.getIncludePaymentMethodType();
			if (excludeList != null)
			{
				zingcardChannel &= (includeItem == PaymentMethodType.ZING_CARD
						|| includeItem == PaymentMethodType.MERGE_CARD || !excludeList
						.contains(PaymentMethodType.ZING_CARD));
				telcoChannel &= (includeItem == PaymentMethodType.TELCO || includeItem == PaymentMethodType.TELCO_MOBI
						|| includeItem == PaymentMethodType.TELCO_VIETTEL
						|| includeItem == PaymentMethodType.TELCO_VINAPHONE
						|| includeItem == PaymentMethodType.MERGE_CARD || !excludeList
						.contains(PaymentMethodType.TELCO));
				atmChannel &= (includeItem == PaymentMethodType.ATM || !excludeList.contains(PaymentMethodType.ATM));
				redeemcodeChannel &= (includeItem == PaymentMethodType.GIFT_CODE || !excludeList
						.contains(PaymentMethodType.GIFT_CODE));
				smsChannel &= (includeItem == PaymentMethodType.SMS || !excludeList.contains(PaymentMethodType.SMS));
				zingwalletChannel &= (includeItem == PaymentMethodType.ZING_XU || !excludeList
						.contains(PaymentMethodType.ZING_XU));
				googlewalletChannel &= (includeItem == PaymentMethodType.GOOGLE_WALLET || !excludeList
						.contains(PaymentMethodType.GOOGLE_WALLET));
				creditcardChannel &= (includeItem == PaymentMethodType.CREDIT_CARD || !excludeList
						.contains(PaymentMethodType.CREDIT_CARD));
			}

		}
		// For example, zingcard, telco and atm all on gives 1+1-1+1 = 2, because the pair forms
		// one merged row.
		channelVisible = 0;
		channelVisible += (zingcardChannel ? 1 : 0);
		channelVisible += (telcoChannel ? 1 : 0);
		channelVisible -= ((zingcardChannel && telcoChannel) ? 1 : 0);
		channelVisible += (atmChannel ? 1 : 0);
		channelVisible += (redeemcodeChannel ? 1 : 0);
		channelVisible += (smsChannel ? 1 : 0);
		channelVisible += (zingwalletChannel ? 1 : 0);
		channelVisible += (googlewalletChannel ? 1 : 0);
		channelVisible += (creditcardChannel ? 1 : 0);

		mergeView.setVisibility(zingcardChannel && telcoChannel ? View.VISIBLE : View.GONE);
		zingView.setVisibility(zingcardChannel && !telcoChannel ? View.VISIBLE : View.GONE);
		telcoView.setVisibility(telcoChannel && !zingcardChannel ? View.VISIBLE : View.GONE);
		atmView.setVisibility(atmChannel ? View.VISIBLE : View.GONE);
		redeemView.setVisibility(redeemcodeChannel ? View.VISIBLE : View.GONE);
		smsView.setVisibility(smsChannel ? View.VISIBLE : View.GONE);
		zingWalletView.setVisibility(zingwalletChannel ? View.VISIBLE : View.GONE);
		googleView.setVisibility(googlewalletChannel ? View.VISIBLE : View.GONE);
		creditcardView.setVisibility(creditcardChannel ? View.VISIBLE : View.GONE);

		// Promotion text failures are only printed and do not stop inflation.
		try
		{
			initPromotion();
		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}

		// No channel shows the exit alert. One channel hides the root and auto-clicks that row,
		// with the merged row chosen when both card flags are on. Otherwise the gift-code badge is
		// shown only on return from a channel screen.
		if (channelVisible == 0)
			showExitGateway();
		else if (channelVisible == 1)
		{
			findViewById(R.id.gateway_root).setVisibility(View.GONE);
			if (zingcardChannel && telcoChannel)
				performClick(R.id.zalosdk_merge_card_ctl);
			else if (zingcardChannel)
				performClick(R.id.zalosdk_zingcard_ctl);
			else if (telcoChannel)
				performClick(R.id.zalosdk_mobile_card_ctl);
			else if (atmChannel)
				performClick(R.id.zalosdk_atm_ctl);
			else if (redeemcodeChannel)
				performClick(R.id.zalosdk_reddem_ctl);
			else if (smsChannel)
				performClick(R.id.zalosdk_sms_ctl);
			else if (zingwalletChannel)
				performClick(R.id.zalosdk_zing_coin_ctl);
			else if (googlewalletChannel)
				performClick(R.id.zalosdk_google_wallet_ctl);
			else if (creditcardChannel)
				performClick(R.id.zalosdk_credit_ctl);
		} else if (redeemcodeChannel && fromPaymentChannel)
		{
			showGiftCodeTotal();
		}

	}

	/**
	 * Runs only on a fresh entry. It removes this user's cached gift-code keys, each suffixed with
	 * the uid, then applies the same amount and exclude checks to the redeem flag as inflation
	 * does. Applying the AND twice gives the same result.
	 */
	private void getGiftCodeTotal()
	{
		if (fromPaymentChannel == false)
		{
			// clear cache
			long uid = ZaloSDK.Instance.getZaloId();
			SharedPreferences prefs = getSharedPreferences("zacPref", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("GIFTCODE_EXPIRED_TIME" + uid);
			editor.remove("MAX_PAGING" + uid);
			editor.remove("CURRENT_PAGE" + uid);
			editor.remove("TOTAL_CODE" + uid);
			editor.remove("CACHE_CODE_LIST" + uid);
			// commit writes synchronously, so the keys are gone before the request below starts.
			editor.commit();
			
			this.redeemcodeChannel = this.redeemcodeChannel && isAmountSupport("redeemcodeChannel");
			if (paymentOption != null)
			{
				List<PaymentMethodType> excludeList = paymentOption.getExcludePaymentMethodTypes();
				PaymentMethodType includeItem = paymentOption.getIncludePaymentMethodType();
				if (excludeList != null)
				{
					this.redeemcodeChannel &= (includeItem == PaymentMethodType.GIFT_CODE || !excludeList
							.contains(PaymentMethodType.GIFT_CODE));
				}
			}

			if (this.redeemcodeChannel)
			{
				GetGiftCodeTask giftTask = new GetGiftCodeTask(this, info);
				// The request runs asynchronously through the adapter, so nothing here waits for
				// its result.
				new CommonPaymentAdapter.PaymentHttpRequest().execute(giftTask);
			}
		}
	}

	/**
	 * Reads this user's stored TOTAL_CODE. A positive count shows the badge and moves the redeem
	 * row to the top when the list has more than one child.
	 */
	protected void showGiftCodeTotal()
	{
		long uid = ZaloSDK.Instance.getZaloId();
		SharedPreferences prefs = getSharedPreferences("zacPref", MODE_PRIVATE);
		totalGiftCode = prefs.getInt("TOTAL_CODE" + uid, 0);
		if (totalGiftCode > 0){
			
			TextView numberGiftCode = (TextView) findViewById(R.id.number_gift_code);
			numberGiftCode.setText("" + totalGiftCode);
			numberGiftCode.setTextColor(Color.WHITE);
			numberGiftCode.setBackgroundResource(R.drawable.round_text_view);
			numberGiftCode.setVisibility(View.VISIBLE);
			if (listPayment.getChildCount() > 1){
				listPayment.removeView(redeemView);
				listPayment.addView(redeemView, 0);
				redeemView.setVisibility(View.VISIBLE);
			}
			
			int visibility = choose_another_channel.getVisibility();
			try
			{
				if (visibility == View.VISIBLE)
				{
					// When the list was collapsed to 3, the moved gift row would add a fourth
					// visible row, so rows after the third visible one are hidden. That loop can
					// also hide the button, which is why it is set visible again. A missing or
					// non-Integer tag is swallowed by the catch.
					int num = (Integer) choose_another_channel.getTag();
					if (num == 3){
						int i = 0;
						for (int index = 0; index < listPayment.getChildCount(); index++)
						{
							if (listPayment.getChildAt(index).getVisibility() == View.VISIBLE)
								i++;
							if (i > num)
								listPayment.getChildAt(index).setVisibility(View.GONE);
						}
						choose_another_channel.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e)
			{
			}
			
		}
	}

	/**
	 * getString throws JSONException when "text" is absent. A non-empty text is rendered as HTML
	 * and the row's default background is cleared.
	 */
	private void customePromotionButton(JSONObject jsonchannel, int res) throws JSONException
	{
		if (jsonchannel != null)
		{
			String text = jsonchannel.getString("text");
			if (TextUtils.isEmpty(text) != true)
			{
				TextView txtPromotion = (TextView) findViewById(res);
				txtPromotion.setVisibility(View.VISIBLE);
				txtPromotion.setText(Html.fromHtml(text));
				txtPromotion.setBackgroundDrawable(null);
			}
		}
	}

	/**
	 * Rejects every channel when promotion is empty or the amount is negative. A key missing from
	 * promotion uses -1 for both limits. An amount of 0 checks suggestAmount when it is positive
	 * and otherwise accepts, so amount 0 with suggestAmount 0 returns true.
	 */
	private boolean isAmountSupport(String key)
	{
		if (promotion == null || promotion.length() == 0 || info.amount < 0)
			return false;

		boolean ret = false;
		JSONObject jsonchannel = promotion.optJSONObject(key);
		if (jsonchannel == null)
			jsonchannel = new JSONObject();
		int minAmount = jsonchannel.optInt("minAmount", -1);
		int maxAmount = jsonchannel.optInt("maxAmount", -1);
		if (info.amount == 0)
		{
			if (info.suggestAmount > 0)
			{
				ret = Utils.filterAmount(minAmount, maxAmount, info.suggestAmount);
			} else
			{
				ret = true;
			}
		} else
		{
			ret = Utils.filterAmount(minAmount, maxAmount, info.amount);
		}
		return ret;
	}

	/**
	 * The merged row and the mobile card row both use the telco limits. An unknown id returns
	 * null.
	 */
	private JSONObject getJsonchannel(int id)
	{
		JSONObject jsonchannel = null;
		if (id == R.id.zalosdk_zingcard_ctl)
		{
			jsonchannel = promotion.optJSONObject("zingcardChannel");
		} else if (id == R.id.zalosdk_mobile_card_ctl)
		{
			jsonchannel = promotion.optJSONObject("telcoChannel");
		} else if (id == R.id.zalosdk_merge_card_ctl)
		{
			jsonchannel = promotion.optJSONObject("telcoChannel");
		} else if (id == R.id.zalosdk_atm_ctl)
		{
			jsonchannel = promotion.optJSONObject("atmChannel");
		} else if (id == R.id.zalosdk_reddem_ctl)
		{
			jsonchannel = promotion.optJSONObject("redeemcodeChannel");
		} else if (id == R.id.zalosdk_sms_ctl)
		{
			jsonchannel = promotion.optJSONObject("smsChannel");
		} else if (id == R.id.zalosdk_zing_coin_ctl)
		{
			jsonchannel = promotion.optJSONObject("zingwalletChannel");
		} else if (id == R.id.zalosdk_google_wallet_ctl)
		{
			jsonchannel = promotion.optJSONObject("googlewalletChannel");
		} else if (id == R.id.zalosdk_credit_ctl)
		{
			jsonchannel = promotion.optJSONObject("creditcardChannel");
		}
		return jsonchannel;
	}

	/**
	 * The telco text fills both the mobile card and merged promotion labels, since only one of
	 * those rows is visible at a time.
	 */
	private void initPromotion() throws JSONException
	{
		if (promotion == null || promotion.length() == 0)
			return;

		JSONObject jsonchannel = promotion.optJSONObject("zingcardChannel");
		customePromotionButton(jsonchannel, R.id.zalosdk_zingcard_promotion);

		jsonchannel = promotion.optJSONObject("telcoChannel");
		customePromotionButton(jsonchannel, R.id.zalosdk_mobile_card_promotion);
		customePromotionButton(jsonchannel, R.id.zalosdk_merge_card_promotion);

		jsonchannel = promotion.optJSONObject("atmChannel");
		customePromotionButton(jsonchannel, R.id.zalosdk_atm_promotion);

		jsonchannel = promotion.optJSONObject("redeemcodeChannel");
		customePromotionButton(jsonchannel, R.id.zalosdk_redeem_promotion);

		jsonchannel = promotion.optJSONObject("smsChannel");
		customePromotionButton(jsonchannel, R.id.zalosdk_sms_promotion);

		jsonchannel = promotion.optJSONObject("zingwalletChannel");
		customePromotionButton(jsonchannel, R.id.zalosdk_zing_coin_promotion);

		jsonchannel = promotion.optJSONObject("googlewalletChannel");
		customePromotionButton(jsonchannel, R.id.zalosdk_google_wallet_promotion);

		jsonchannel = promotion.optJSONObject("creditcardChannel");
		customePromotionButton(jsonchannel, R.id.zalosdk_credit_promotion);
	}

	private void initGateWayChannel() throws JSONException
	{
		// The root is shown first so that inflation can hide it again for the single-channel
		// auto-click.
		findViewById(R.id.gateway_root).setVisibility(View.VISIBLE);
		inflatePaymentChannel();
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// Sets the global flag so a later onCreate expands the list again. Visibility is restored
		// from the flags, which undoes hideChannel but keeps the current order.
		if (id == R.id.choose_another_channel)
		{
			GlobalData.isChooseAnotherChanelClicked = true;
			mergeView.setVisibility(zingcardChannel && telcoChannel ? View.VISIBLE : View.GONE);
			zingView.setVisibility(zingcardChannel && !telcoChannel ? View.VISIBLE : View.GONE);
			telcoView.setVisibility(telcoChannel && !zingcardChannel ? View.VISIBLE : View.GONE);
			atmView.setVisibility(atmChannel ? View.VISIBLE : View.GONE);
			redeemView.setVisibility(redeemcodeChannel ? View.VISIBLE : View.GONE);
			smsView.setVisibility(smsChannel ? View.VISIBLE : View.GONE);
			zingWalletView.setVisibility(zingwalletChannel ? View.VISIBLE : View.GONE);
			googleView.setVisibility(googlewalletChannel ? View.VISIBLE : View.GONE);
			creditcardView.setVisibility(creditcardChannel ? View.VISIBLE : View.GONE);
			choose_another_channel.setVisibility(View.GONE);
		} else if (id == R.id.zalosdk_exit_ctl)
		{
			// Clearing the flag makes the next gateway visit start collapsed again.
			GlobalData.isChooseAnotherChanelClicked = false;
			finish();
			try
			{
				ZaloPaymentService.Instance.getPaymentListner().onCancel();
			} catch (Exception e)
			{
			}
		} else if (id == R.id.zalosdk_merge_card_ctl || id == R.id.zalosdk_zingcard_ctl
				|| id == R.id.zalosdk_mobile_card_ctl || id == R.id.zalosdk_atm_ctl || id == R.id.zalosdk_credit_ctl
				|| id == R.id.zalosdk_reddem_ctl || id == R.id.zalosdk_sms_ctl || id == R.id.zalosdk_zing_coin_ctl
				|| id == R.id.zalosdk_google_wallet_ctl || id == R.id.zalosdk_credit_ctl)
		{
			// Channel rows forward payInfo, the view id as the channel, the row count, the SMS
			// phones and the options. minAmount and maxAmount are sent only when the row has a
			// promotion entry, and each is -1 when missing.
			Intent outgoing = new Intent(PaymentGatewayActivity.this, PaymentChannelActivity.class);
			outgoing.putExtra("payInfo", getIntent().getStringExtra("payInfo"));
			outgoing.putExtra("channel", id);
			outgoing.putExtra("channelVisible", channelVisible);
			outgoing.putExtra("smsServicePhones", smsServicePhones);
			JSONObject jsonchannel = getJsonchannel(id);

			if (jsonchannel != null)
			{
				int minAmount = jsonchannel.optInt("minAmount", -1);
				int maxAmount = jsonchannel.optInt("maxAmount", -1);
				outgoing.putExtra("minAmount", minAmount);
				outgoing.putExtra("maxAmount", maxAmount);
			}

			if (paymentOption != null)
				outgoing.putExtra("paymentOption", paymentOption.toJSONString());

			// With a single channel the next screen receives forceOffForm.
			if (channelVisible == 1)
				outgoing.putExtra("forceOffForm", true);
			// Saved before startActivity, and the gateway finishes so it is not left on the back
			// stack.
			SharedPreferences prefs = getSharedPreferences("zacPref", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("step0_canBack", canBack);
			edit.commit();
			startActivity(outgoing);
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		// The default handling finishes the activity, and then the caller is told the payment was
		// cancelled.
		super.onBackPressed();
		try
		{
			ZaloPaymentService.Instance.getPaymentListner().onCancel();
		} catch (Exception e)
		{
		}
		GlobalData.isChooseAnotherChanelClicked = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Other request codes are ignored completely. For RC_REQUEST the payment service handles
		// the result first, and the default handling runs only if the service declines it.
		if (requestCode == RC_REQUEST)
		{
			if (ZaloPaymentService.Instance.handleActivityResult(requestCode, resultCode, intent)){
				return;
			}
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Prefers the stored name and the private "appLogo.png" file. Any failure while reading the
	 * logo leaves appIcon null, and then the package label and icon fill any gaps.
	 */
	private void getInfo()
	{
		SharedPreferences dbPrefs = getSharedPreferences("zacPref", MODE_PRIVATE);
		appName = dbPrefs.getString("appName", "");
		try
		{
			FileInputStream inputStream = openFileInput("appLogo.png");
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			// DENSITY_NONE stops the bitmap from being rescaled for the screen density when it is
			// drawn.
			bitmap.setDensity(Bitmap.DENSITY_NONE);
			appIcon = new BitmapDrawable(bitmap);
		} catch (Exception e)
		{
		}
		PackageManager pm = getApplicationContext().getPackageManager();
		ApplicationInfo ai;
		try
		{
			ai = pm.getApplicationInfo(getPackageName(), 0);
			if (TextUtils.isEmpty(appName))
				appName = (String) ai.loadLabel(getPackageManager());
			if (appIcon == null)
				appIcon = ai.loadIcon(getPackageManager());
		} catch (final PackageManager.NameNotFoundException e)
		{
		}
	}

}
