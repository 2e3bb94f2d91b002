/*
 * Shows the single rating offer and moves it through accept, rate and redeem steps against the
 * server. onResume calls fetchOffer, which requests the wall list, builds a RateOffer from the
 * first entry whose type is "rate" and hands it to buildOffer. buildOffer fills the views, wires
 * the three buttons and shows exactly one of them, chosen from the offer status and the static
 * RateOffer.isDone flag. acceptAction and the redeem click send their own requests and update the
 * offer's status; a successful accept re-fetches, while a successful redeem credits coins through
 * LSDevSDK.listener and closes the page. The progressDialog field is shared by all requests and is
 * dismissed in their callbacks, in onDestroy and when finishing.
 */
package com.elrenix.devsdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wuman.androidimageloader.ImageLoader;
import com.wuman.androidimageloader.ImageViewBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	<p><strong>OfferWallRateOfferActivity</strong> 評價廣告牆單筆內容的 Activity</p>
 */
public class OfferWallRateOfferActivity extends LSDevSDKBaseActivity
{
	/**
	 *	Rate 評價廣告
	 */
	private RateOffer			offer;

	/**
	 *	圖片下載器 用於廣告頁面圖片非同步下載並且加載
	 */
	private ImageLoader			imageLoader;

	/**
	 *	圖片綁定者
	 */
	private ImageViewBinder		binder;

	/**
	 * Set while a wall-list request is in flight and cleared in its callback, so the fetches from
	 * onResume, from a confirmed accept and from an early redeem click cannot overlap or stack
	 * progress dialogs.
	 */
	private boolean isFetchingOffer = false;

	/**
	 *	廣告資料顯示版面
	 */
	private ScrollView			rateOfferLayout;

	/**
	 *	流程訊息框
	 */
	private ProgressDialog progressDialog;
	
	/**
	 *	建構子事件
	 *
	 *	@param savedInstanceState   記錄 Activity 中曾儲存的內容, 可能為 Null
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without SDK initialisation the page closes at once, and none of the views or the image
		// binder are set up.
		if (!LSDevSDK.isInit){
			finish();
		}
		else{
			this.setContentView(R.layout.offer_wall_rate_offer);

			/* 設置廣告牆 Head.*/
			final TextView headTitle = (TextView) findViewById(R.id.OfferWallHeadTitle);
			headTitle.setText(RateOffer.getTypeName());
			final ImageView backButton = (ImageView) findViewById(R.id.OfferWallHeadBack);
			backButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onBackPressed();
				}
			});

			// Uses the SDK-wide loader; the binder built on it loads the offer logo into its view
			// in buildOffer.
			imageLoader = LSDevSDK.imageLoader;
			binder = new ImageViewBinder(imageLoader);

			rateOfferLayout = (ScrollView) findViewById(R.id.OfferWallRateOfferLayout);
			// Kept hidden until buildOffer has filled it; if the wall list has no "rate" entry it
			// stays hidden.
			rateOfferLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 *	重新連線錯誤事件, 當連線失敗時會呼叫此函數.
	 *	告知使用者連線失敗, 確認後結束頁面
	 */
	private void refreshErrorHandle()
	{
		// Skipped once the activity is finishing, so no dialog is attached to a closing window.
		if (!isFinishing()){
			new AlertDialog.Builder(OfferWallRateOfferActivity.this)
				.setMessage(Language.show(R.string.alert_message_connection_error))
				.setTitle(Language.show(R.string.alert_title_error))
				.setPositiveButton(Language.show(R.string.btn_confirm),
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The dialog is not cancelable, so this confirm is the only way out, and
						// it always closes the page.
						finishOfferWallRate();
					}
				})
				.setCancelable(false)
				.show();
		}
	}
	
	/**
	 *	從伺服器端拿廣告資料
	 */
	private void fetchOffer()
	{
		if (!isFetchingOffer)
		{
			isFetchingOffer = true;
			// Indeterminate and not cancelable; every branch of the callback below dismisses it.
			progressDialog = ProgressDialog.show(OfferWallRateOfferActivity.this, "", Language.show(R.string.dialog_message_processing), true, false);
	
			// The list request carries an empty JSON body.
			JSONObject json = new JSONObject();
	
			API api = new API();
			api.request("offerwall_list", json, new APICallback()
			{
				@Override
				public void onFinished(Object... object)
				{
					// Cleared first, so a later fetch is possible whatever the response turns out
					// to be.
					isFetchingOffer = false;
					JSONObject json = (JSONObject) object[0];
					try
					{
						boolean result = json.getBoolean("result");
						json.getString("resultCode");
						// A missing "result", "resultCode" or "data" key throws, and the catch
						// below treats that like a failed request.
						JSONObject data = json.getJSONObject("data");
	
						if (result) // 成功, 並且解析 json 物件
						{
							progressDialog.dismiss();
							JSONArray wallList = data.getJSONArray("wall");
							for (int i = 0; i < wallList.length(); i++)
							{
								JSONObject wall = wallList.getJSONObject(i);
								// Only the first entry whose type is exactly "rate" is used; if
								// none matches, the offer and the page stay as they were.
								if (wall.getString("type").compareTo("rate") == 0)
								{
									// Replaces any earlier offer, so buildOffer renders the status
									// the server just returned.
									offer = new RateOffer(wall);
	
									buildOffer();
	
									break;
								}
							}
						}
						else
						{
							// 顯示刷新錯誤
							progressDialog.dismiss();
							refreshErrorHandle();
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						// 顯示刷新錯誤
						progressDialog.dismiss();
						refreshErrorHandle();
					}
				}
			});
		}
	}

	/**
	 *	接受廣告, 往伺服器發出動作請求
	 */
	private void acceptAction()
	{
		// Shares the progressDialog field with fetchOffer; the callback dismisses it before
		// showing any dialog.
		progressDialog = ProgressDialog.show(OfferWallRateOfferActivity.this, "", Language.show(R.string.dialog_message_processing), true, false);

		API api = new API();
		api.request("offerwall_rate_accept", new JSONObject(), new APICallback()
		{
			@Override
			public void onFinished(Object... object)
			{
				JSONObject json = (JSONObject) object[0];
				try
				{
					boolean result = json.getBoolean("result");
					json.getString("resultCode");
					json.getJSONObject("data");

					if (result) // 成功, 並且解析 json 物件
					{
						progressDialog.dismiss();
						// The status is updated locally first; the re-fetch on confirm then
						// rebuilds the page from the server's copy.
						offer.setStatus("accept");	// 改變資料狀態
						
						if (!isFinishing()){
							new AlertDialog.Builder(OfferWallRateOfferActivity.this)
								.setMessage(Language.show(R.string.alert_message_rate_please_go_to_complete))
								.setTitle(Language.show(R.string.alert_title_tips))
								.setPositiveButton(Language.show(R.string.btn_confirm),
									new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// If the server now reports "accept" and isDone is false,
										// buildOffer shows the rate button and opens rateAction at
										// once.
										fetchOffer();
									}
								})
								.setCancelable(false)
								.show();
						}
					}
					else
					{
						// 顯示刷新錯誤
						progressDialog.dismiss();
						if (!isFinishing()){
							// Unlike refreshErrorHandle, this dialog has no handler and stays
							// cancelable, so the page remains open for another try.
							new AlertDialog.Builder(OfferWallRateOfferActivity.this)
								.setMessage(Language.show(R.string.alert_message_connection_error))
								.setTitle(Language.show(R.string.alert_title_error))
								.setPositiveButton(Language.show(R.string.btn_confirm), null)
								.show();
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					// 顯示刷新錯誤
					progressDialog.dismiss();
					if (!isFinishing()){
						new AlertDialog.Builder(OfferWallRateOfferActivity.this)
							.setMessage(Language.show(R.string.alert_message_connection_error))
							.setTitle(Language.show(R.string.alert_title_error))
							.setPositiveButton(Language.show(R.string.btn_confirm), null)
							.show();
					}
				}
			}
		});
	}

	/**
	 *	前往評價, 顯示評價前往提示
	 */
	private void rateAction()
	{
		// Not cancelable, so the user can only confirm.
		new AlertDialog.Builder(OfferWallRateOfferActivity.this)
			.setMessage(Language.show(R.string.alert_message_rate_go_to_rate))
			.setTitle(Language.show(R.string.alert_title_tips))
			.setPositiveButton(Language.show(R.string.btn_confirm),
				new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Set before the store opens. Because it is static, every later buildOffer and
					// RateOffer status lookup in the process treats the offer as rated and offers
					// redeem; nothing here sets it back.
					RateOffer.isDone = true;
					Util.openAppStore(OfferWallRateOfferActivity.this, offer.getPackageName());
				}
			})
			.setCancelable(false)
			.show();
	}

	/**
	 *	建立廣告, 將拿到的廣告資料對應到各 ui
	 */
	private void buildOffer()
	{
		// Views are looked up on every build, because buildOffer runs again after each fetch.
		ImageView logoImage = (ImageView) findViewById(R.id.OfferWallRateOfferImage);
		TextView titleText = (TextView) findViewById(R.id.OfferWallRateOfferTitle);
		TextView subTitle1 = (TextView) findViewById(R.id.OfferWallRateOfferSubTitle1);
		TextView subTitle2 = (TextView) findViewById(R.id.OfferWallRateOfferSubTitle2);
		TextView prizeText = (TextView) findViewById(R.id.OfferWallRateOfferPrize);
		Button acceptButton = (Button) findViewById(R.id.OfferWallRateOfferAcceptButton);
		Button rateButton = (Button) findViewById(R.id.OfferWallRateOfferRateButton);
		Button redeemButton = (Button) findViewById(R.id.OfferWallRateOfferRedeemButton);
		TextView actionDescriptionText = (TextView) findViewById(R.id.OfferWallRateOfferActionDescription);
		TextView actionStepText = (TextView) findViewById(R.id.OfferWallRateOfferActionStep);
		TextView descriptionText = (TextView) findViewById(R.id.OfferWallRateOfferDescription);

		// 先隱藏狀態按鈕
		acceptButton.setVisibility(View.GONE);
		// All three state buttons start hidden, so exactly one is made visible further down, even
		// when the page is rebuilt with a new status.
		rateButton.setVisibility(View.GONE);
		redeemButton.setVisibility(View.GONE);

		// 設置廣告資料
		binder.bind(logoImage, offer.getImageUrl());
		titleText.setText(offer.getTitle());
		subTitle1.setText(offer.getSubTitle1());
		subTitle2.setText(offer.getSubTitle2());
		prizeText.setText(offer.getPrizeTag());
		if (offer.highlight)
			prizeText.setTextColor(Color.RED);
		else
			prizeText.setTextColor(Color.BLACK);
		// Listeners are reassigned on each build and replace the previous ones instead of adding
		// to them.
		acceptButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				acceptAction();
			}
		});
		rateButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				rateAction();
			}
		});
		redeemButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Redeem only calls the server after rateAction has opened the store; otherwise it
				// just re-fetches the offer.
				if (RateOffer.isDone)
				{
					// Same shared dialog as in fetchOffer and acceptAction; every branch of the
					// callback dismisses it.
					progressDialog = ProgressDialog.show(OfferWallRateOfferActivity.this, "", Language.show(R.string.dialog_message_processing), true, false);

					API api = new API();
					api.request("offerwall_rate_redeem", new JSONObject(), new APICallback()
					{
						@Override
						public void onFinished(Object... object)
						{
							JSONObject json = (JSONObject) object[0];
							try
							{
								boolean result = json.getBoolean("result");
								json.getString("resultCode");
								JSONObject data = json.getJSONObject("data");

								if (result) // 成功, 並且解析 json 物件
								{
									// The credited amount comes from the redeem response, not from
									// the prize the offer was parsed with.
									int prize = data.getInt("prize");

									progressDialog.dismiss();
									offer.setStatus("complete");	// 改變資料狀態
									// Coins are credited before the dialog, so they are added even
									// when the activity is finishing and the dialog is skipped.
									LSDevSDK.listener.onAddCoin(prize);
									
									if (!isFinishing()){
										new AlertDialog.Builder(OfferWallRateOfferActivity.this)
											.setMessage(
												Language.show(R.string.alert_message_rate_complete,new String[] {
													Integer.toString(prize), LSDevSDK.getUnit() }))
											.setTitle(Language.show(R.string.alert_title_congratulations))
											.setPositiveButton(Language.show(R.string.btn_confirm),
												new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													// Confirming the reward closes the page, as
													// refreshErrorHandle does.
													finishOfferWallRate();
												}
											})
											.show();
									}
								}
								else
								{
									// 顯示刷新錯誤
									progressDialog.dismiss();
									if (!isFinishing()){
										new AlertDialog.Builder(OfferWallRateOfferActivity.this)
											.setMessage(Language.show(R.string.alert_message_connection_error))
											.setTitle(Language.show(R.string.alert_title_error))
											.setPositiveButton(Language.show(R.string.btn_confirm), null)
											.show();
									}
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
								// 顯示刷新錯誤
								progressDialog.dismiss();
								if (!isFinishing()){
									new AlertDialog.Builder(OfferWallRateOfferActivity.this)
										.setMessage(Language.show(R.string.alert_message_connection_error))
										.setTitle(Language.show(R.string.alert_title_error))
										.setPositiveButton(Language.show(R.string.btn_confirm), null)
										.show();
								}
							}
						}
					});
				}
				else
					fetchOffer();
			}
		});

		// 按照狀況顯示相應的狀態按鈕
		if (offer.getStatus().compareTo("accept") == 0)
		{
			// Example: status "accept" with isDone true shows redeem, and with isDone false shows
			// rate; any other status, such as "available", shows accept.
			if (RateOffer.isDone)
				redeemButton.setVisibility(View.VISIBLE);
			else
				rateButton.setVisibility(View.VISIBLE);
		}
		else
			acceptButton.setVisibility(View.VISIBLE);
		
		// 設置廣告應用操作相關敘述
		actionDescriptionText.setText(Language.show(R.string.offer_rate_action_description));
		actionStepText.setText(offer.getActionStep());
		descriptionText.setText(offer.getDescription());

		// Made visible only after every field is set; the check below then opens rateAction
		// automatically when the rate button is the one shown.
		rateOfferLayout.setVisibility(View.VISIBLE);

		// 若已接受廣告但尚未評價, 則直接前往評價
		if (rateButton.getVisibility() == View.VISIBLE)
			rateAction();
	}

	/**
	 *	顯示事件, 會在此頁面每次顯示前呼叫
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// Re-fetches on every resume, so returning from the app store rebuilds the page and, with
		// isDone set, shows the redeem button.
		fetchOffer();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Guarded because progressDialog stays null until the first request, and also when
		// onCreate finished early.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 *	結束評價廣告頁面, 關閉流程訊息框, 並且結束 Activity
	 */
	private void finishOfferWallRate()
	{
		// Same null guard as in onDestroy, before the activity is closed.
		if (progressDialog != null)
			progressDialog.dismiss();
		finish();
	}
}
