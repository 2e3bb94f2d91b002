/*
 * Shows one survey offer loaded from the server and drives it through start, completion and
 * redeem. onCreate calls fetchOffer ("offerwall_pollfish_get"), and buildOffer then shows either a
 * redeem button (prize above 0) or an accept button. Accept runs tryShowPoll and alertShowPoll
 * ("offerwall_pollfish_start", then PollfishController.showPoll); the public callbacks record
 * progress, and onPollfishClosed posts "offerwall_pollfish_complete". Redeem posts
 * "offerwall_pollfish_redeem" and credits coins. Every request reuses the single progressDialog
 * field, and PollfishController.activityPrepare in onCreate is paired with activityEnd in
 * onDestroy.
 */
package com.elrenix.devsdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wuman.androidimageloader.ImageLoader;
import com.wuman.androidimageloader.ImageViewBinder;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferWallPollfishOfferActivity extends LSDevSDKBaseActivity {

	private ScrollView scrollLayout;
	
	/**
	 * Null until fetchOffer gets a valid "pollfish" response; buildOffer dereferences it, so
	 * buildOffer must only run from that success path.
	 */
	private PollfishOffer offer;
	private ImageLoader imageLoader;
	private ImageViewBinder binder;

	/**
	 * Set before the request and cleared in its callback, so repeated calls (after redeem, after
	 * completion, from retry buttons) never stack a second load request or spinner.
	 */
	private boolean isFetchingOffer = false;
	/**
	 * Shared by every request and wait in this class; each new show overwrites the reference, so
	 * later dismiss or cancel calls only reach the most recent dialog.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Stays 0 until onPollfishSurveyReceived stores a value; alertShowPoll passes it through
	 * PollfishController.calPrize for both the start request and the confirmation message.
	 */
	private int surveyPrice = 0;
	/**
	 * Filled from "poll_id" in the start response and sent back by onPollfishClosed; still empty
	 * if no start request has succeeded.
	 */
	private String surveyId = "";
	/**
	 * Set only by onPollfishSurveyCompleted; onPollfishClosed submits only while it is true. It is
	 * reset after a successful submit or when the user cancels the retry dialog.
	 */
	private boolean isSurveyCompleted = false;
	/**
	 * True from the moment showPoll is called after a successful start until completion; while
	 * true, alertShowPoll reopens the poll without sending a new start request.
	 */
	private boolean isSurveyDoing = false;
	
	/**
	 * Read from the launching intent; when true, buildOffer starts the poll automatically and
	 * alertShowPoll skips the confirmation dialog. It is cleared after the first direct show, so
	 * later starts ask first.
	 */
	private boolean isDirectAccess = false;
	
	/**
	 * Created with the activity on the main thread and used only for the delayed survey check in
	 * tryShowPoll; onDestroy clears its pending work.
	 */
	private final Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without SDK initialisation nothing else here can run, so the activity closes before
		// inflating its layout.
		if (!LSDevSDK.isInit) {
			finish();
			return;
		}

		setContentView(R.layout.offer_wall_pollfish_offer);
		isDirectAccess = getIntent().getBooleanExtra("isDirectAccess", false);
		PollfishController.activityPrepare(this);
		TextView headTitle = (TextView) findViewById(R.id.OfferWallHeadTitle);
		headTitle.setText(PollfishOffer.getTypeName());
		ImageView backButton = (ImageView) findViewById(R.id.OfferWallHeadBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		imageLoader = LSDevSDK.imageLoader;
		binder = new ImageViewBinder(imageLoader);

		scrollLayout = (ScrollView)findViewById(R.id.OfferWallPollfishOfferLayout);
		// Hidden until buildOffer fills every view, so an empty template is never visible while
		// loading.
		scrollLayout.setVisibility(View.INVISIBLE);
		fetchOffer();
	}
	
	private void fetchOffer() {
		if (isFetchingOffer) return;
		isFetchingOffer = true;
		// Not cancelable, so the user cannot interact until the response arrives.
		progressDialog = ProgressDialog.show(this, "", Language.show(R.string.dialog_message_loading), true, false);
		JSONObject json = new JSONObject();
		// A failed first load leaves nothing to show, so confirming the error closes the activity.
		final DialogInterface.OnClickListener errorAlertClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishOfferWallDetail();
			}
		};
		API api = new API();
		api.request("offerwall_pollfish_get", json, new APICallback() {
			@Override
			public void onFinished(Object... object) {
				progressDialog.dismiss();
				isFetchingOffer = false;
				
				// The callback delivers the parsed response as its first argument.
				JSONObject json = (JSONObject) object[0];
				try {
					boolean result = json.getBoolean("result");
					// Read only to enforce that the key exists; a missing key throws and leads to
					// the connection error dialog.
					json.getString("resultCode");
					
					JSONObject data = json.getJSONObject("data");
			        JSONObject wallInfo = data.getJSONObject("pollfish_info");  
					
					// Both a true result and type "pollfish" are required; any other type counts
					// as "offer not exists".
					if (result && wallInfo.getString("type").compareTo("pollfish") == 0) {
						offer = new PollfishOffer(wallInfo);
						buildOffer();
					}
					else {
						if (!isFinishing()) {
							new AlertDialog.Builder(OfferWallPollfishOfferActivity.this).setMessage(Language.show(R.string.alert_message_offer_not_exists)).setTitle(Language.show(R.string.alert_title_tips)).setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener).setCancelable(false).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (!isFinishing()) {
						new AlertDialog.Builder(OfferWallPollfishOfferActivity.this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_tips)).setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener).setCancelable(false).show();
					}
				}
			}
		});
	}
	
	private void buildOffer() {
		ImageView logoImage = (ImageView) findViewById(R.id.OfferWallPollfishOfferImage);
		TextView titleText = (TextView) findViewById(R.id.OfferWallPollfishOfferTitle);
		TextView subTitle1 = (TextView) findViewById(R.id.OfferWallPollfishOfferSubTitle1);
		TextView subTitle2 = (TextView) findViewById(R.id.OfferWallPollfishOfferSubTitle2);
		TextView prizeText = (TextView) findViewById(R.id.OfferWallPollfishOfferPrize);
		
		final Button acceptButton = (Button) findViewById(R.id.OfferWallPollfishOfferAcceptButton);
		final Button redeemButton = (Button) findViewById(R.id.OfferWallPollfishOfferRedeemButton);
		
		TextView actionDescriptionText = (TextView) findViewById(R.id.OfferWallPollfishOfferActionDescription);
		TextView actionStepText = (TextView) findViewById(R.id.OfferWallPollfishOfferActionStep);
		
		TextView descriptionText = (TextView) findViewById(R.id.OfferWallPollfishOfferDescription);
		
		// Both buttons are hidden first because buildOffer runs again after each refetch; exactly
		// one is made visible further down.
		acceptButton.setVisibility(View.GONE);
		redeemButton.setVisibility(View.GONE);
		
		binder.bind(logoImage, offer.getImageUrl());
		titleText.setText(offer.getTitle());
		subTitle1.setText(offer.getSubTitle1());
		subTitle2.setText(offer.getSubTitle2());
		// The prize value decides both the label and the button: above 0 shows an abbreviated
		// amount with the unit, otherwise the prize tag text is shown.
		if (offer.getPrize() > 0) {
			prizeText.setText(Util.coinAbbreviation(offer.getPrize()) + " " + LSDevSDK.getUnit());
			prizeText.setVisibility(View.VISIBLE);
		}
		else {
			prizeText.setText(offer.getPrizeTag());
			prizeText.setVisibility(View.VISIBLE);
		}
		if (offer.highlight) {
			prizeText.setTextColor(Color.RED);
		}
		else {
			prizeText.setTextColor(Color.BLACK);
		}
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryShowPoll();
			}
		});
		redeemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The redeem request sends an empty body; a failure offers a reload through
				// fetchOffer instead of closing.
				progressDialog = ProgressDialog.show(OfferWallPollfishOfferActivity.this, "", Language.show(R.string.dialog_message_processing), true, false);
				JSONObject json = new JSONObject();
				final DialogInterface.OnClickListener errorAlertClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fetchOffer();
					}
				};
				API api = new API();
				api.request("offerwall_pollfish_redeem", json, new APICallback() {
					@Override
					public void onFinished(Object... object) {
						JSONObject json = (JSONObject) object[0];
						try {
							boolean result = json.getBoolean("result");
							json.getString("resultCode");
							
							JSONObject data = json.getJSONObject("data");
							
							// On success the spinner is dismissed only after "prize" is read; if
							// that read throws, the catch block dismisses it instead.
							if (result) {
								int prize = data.getInt("prize");
								progressDialog.dismiss();
								
								// Only a positive prize is credited through
								// LSDevSDK.listener.onAddCoin. Either dialog refetches on confirm,
								// so the screen shows the server's current state.
								if (prize > 0) {
									LSDevSDK.listener.onAddCoin(prize);
									if (!isFinishing()) {
										new AlertDialog.Builder(OfferWallPollfishOfferActivity.this).setMessage(Language.show(R.string.alert_message_poll_complete, new String[] {Integer.toString(prize), LSDevSDK.getUnit()})).setTitle(Language.show(R.string.alert_title_congratulations)).setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														fetchOffer();
													}
												});
											}
										}).setCancelable(false).show();
									}
								}
								else {
									if (!isFinishing()) {
										new AlertDialog.Builder(OfferWallPollfishOfferActivity.this).setMessage(Language.show(R.string.alert_message_poll_no_prize)).setTitle(Language.show(R.string.alert_title_tips)).setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														fetchOffer();
													}
												});
											}
										}).setCancelable(false).show();
									}
								}
							}
							else {
								if (!isFinishing()) {
									progressDialog.dismiss();
									new AlertDialog.Builder(OfferWallPollfishOfferActivity.this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_tips)).setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener).setCancelable(false).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							progressDialog.dismiss();
							if (!isFinishing()) {
								new AlertDialog.Builder(OfferWallPollfishOfferActivity.this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_tips)).setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener).setCancelable(false).show();
							}
						}
					}
				});
			}
		});
		
		// Example: a prize of 120 shows only the redeem button, while a prize of 0 shows only the
		// accept button.
		if (offer.getPrize() > 0) {
			redeemButton.setVisibility(View.VISIBLE);
		}
		else {
			acceptButton.setVisibility(View.VISIBLE);
		}
	
		actionDescriptionText.setText(Language.show(R.string.offer_poll_action_description));
		actionStepText.setText(offer.getActionStep());
		descriptionText.setText(offer.getDescription());
		
		scrollLayout.setVisibility(View.VISIBLE);
		
		// Automatic start happens only when the accept button is visible, that is, when the prize
		// is 0.
		if (isDirectAccess && acceptButton.getVisibility() == View.VISIBLE) {
			tryShowPoll();
		}
	}
	
	private void finishOfferWallDetail() {
		if (progressDialog != null) progressDialog.dismiss();
		finish();
	}
	
	/**
	 * Goes straight to alertShowPoll when a survey is already available. Otherwise it shows a
	 * cancelable spinner and checks exactly once after 5000 ms; cancelling the spinner removes
	 * that pending check.
	 */
	private void tryShowPoll() {
		if (PollfishController.hasSurvey()) {
			alertShowPoll();
		}
		else {
			final Runnable runnable = new Runnable() {
			    @Override
			    public void run(){
			    	// cancel, unlike dismiss, also fires the OnCancelListener; removing a runnable
			    	// that is already running has no effect on it.
			    	progressDialog.cancel();
					if (PollfishController.hasSurvey()) {
						alertShowPoll();
					}
					else {
						if (!isFinishing()) {
							new AlertDialog.Builder(OfferWallPollfishOfferActivity.this).setMessage(Language.show(R.string.alert_message_poll_no_poll)).setTitle(Language.show(R.string.alert_title_tips)).setPositiveButton(Language.show(R.string.btn_confirm), null).setCancelable(false).show();
						}
					}
			    }
			};
			// Unlike the other spinners this one is cancelable, so the user can stop waiting for a
			// survey.
			progressDialog = ProgressDialog.show(this, "", Language.show(R.string.dialog_message_collecting_poll), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					handler.removeCallbacks(runnable);
					Log.v("Removed callback");
				}
			});
			handler.postDelayed(runnable, 5000);
		}
	}
	
	private void alertShowPoll() {
		// Checked again because the delayed runnable reaches this point as well; with no survey it
		// does nothing at all.
		if (PollfishController.hasSurvey()) {
			// The start request is sent only on the first attempt; if the poll was closed before
			// completion, it is reopened directly.
			if (!isSurveyDoing) {
				progressDialog = ProgressDialog.show(this, "", Language.show(R.string.dialog_message_accepting_poll), true, false);
				JSONObject json = new JSONObject();
				try {
					json.put("prize", PollfishController.calPrize(surveyPrice));
					API api = new API();
					api.request("offerwall_pollfish_start", json, new APICallback() {
						@Override
						public void onFinished(Object... object) {
							JSONObject json = (JSONObject) object[0];
							try {
								boolean result = json.getBoolean("result");
								json.getString("resultCode");
								
								JSONObject data = json.getJSONObject("data");
								
								if (result) {
									surveyId = data.getString("poll_id");
									// Direct access shows the poll at once and clears the flag;
									// otherwise the user must first confirm a dialog stating the
									// calculated prize.
									if (isDirectAccess) {
										isDirectAccess = false;
										isSurveyDoing = true;
										PollfishController.showPoll(OfferWallPollfishOfferActivity.this);
									}
									else {
										if (!isFinishing()) {
											new AlertDialog.Builder(OfferWallPollfishOfferActivity.this).setMessage(Language.show(R.string.alert_message_poll_available, new String[] {Integer.toString(PollfishController.calPrize(surveyPrice)), LSDevSDK.getUnit()})).setTitle(Language.show(R.string.alert_title_tips)).setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													isSurveyDoing = true;
													PollfishController.showPoll(OfferWallPollfishOfferActivity.this);
												}
											}).setCancelable(false).show();
										}
									}
								}
								else {
									if (!isFinishing()) {
										new AlertDialog.Builder(OfferWallPollfishOfferActivity.this).setMessage(Language.show(R.string.alert_message_poll_not_exists)).setTitle(Language.show(R.string.alert_title_tips)).setPositiveButton(Language.show(R.string.btn_confirm), null).setCancelable(false).show();
									}
								}	
								// Dismissed after either branch, so the spinner closes once the
								// response has been handled.
								progressDialog.dismiss();
							} catch (JSONException e) {
								e.printStackTrace();
								progressDialog.dismiss();
								if (!isFinishing()) {
									new AlertDialog.Builder(OfferWallPollfishOfferActivity.this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_tips)).setPositiveButton(Language.show(R.string.btn_confirm), null).setCancelable(false).show();
								}
							}
						}
					});
				} catch (JSONException e) {
					// Reached only if json.put fails synchronously, before any request is sent.
					e.printStackTrace();
					progressDialog.dismiss();
					new AlertDialog.Builder(this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_tips)).setPositiveButton(Language.show(R.string.btn_confirm), null).setCancelable(false).show();
				}
			}
			else {
				PollfishController.showPoll(OfferWallPollfishOfferActivity.this);
			}
		}
	}
	
	/**
	 * Retry calls onPollfishClosed again, which resubmits because isSurveyCompleted is still true;
	 * Cancel drops the completion and reloads the offer.
	 */
	private void onFailCompleteSurvey() {
		if (!isFinishing()) {
			new AlertDialog.Builder(OfferWallPollfishOfferActivity.this).setMessage(Language.show(R.string.alert_message_poll_submit_fail)).setTitle(Language.show(R.string.alert_title_tips)).setPositiveButton(Language.show(R.string.btn_retry), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onPollfishClosed();
				}
			}).setNegativeButton(Language.show(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isSurveyCompleted = false;
					fetchOffer();
				}
			}).setCancelable(false).show();
		}
	}
	
	/**
	 * Does nothing unless a completion was recorded, so closing an unfinished poll sends nothing.
	 * After a successful submit it clears the flag and refetches the offer.
	 */
	public void onPollfishClosed() {
		Log.v("OfferWallPollfishOfferActivity OnPollFishClosed");
		if (isSurveyCompleted) {
			progressDialog = ProgressDialog.show(OfferWallPollfishOfferActivity.this, "", Language.show(R.string.dialog_message_submitting_poll), true, false);
			JSONObject json = new JSONObject();
			try {
				json.put("poll_id", surveyId);
				API api = new API();
				api.request("offerwall_pollfish_complete", json, new APICallback() {
					@Override
					public void onFinished(Object... object) {
						JSONObject json = (JSONObject) object[0];
						try {
							// Dismissed first so that every later outcome, including a parse
							// failure, starts with the spinner gone.
							progressDialog.dismiss();
							
							boolean result = json.getBoolean("result");
							json.getString("resultCode");
							
							json.getJSONObject("data");
							
							if (result) {
								isSurveyCompleted = false;
								fetchOffer();
							} 
							else {
								onFailCompleteSurvey();
							}
						} catch (JSONException e) {
							onFailCompleteSurvey();
						}
					}
				});
			} catch (JSONException e) {
				onFailCompleteSurvey();
			}
		}
	}

	/**
	 * Only the price is kept; the playfulSurveys flag is ignored.
	 */
	public void onPollfishSurveyReceived(boolean playfulSurveys, int surveyPrice) {
		this.surveyPrice = surveyPrice;
		Log.v("OfferWallPollfishOfferActivity onPollfishSurveyReceived");
	}

	public void onUserNotEligible() {
	}
	
	public void onPollfishSurveyNotAvailable() {
	}

	public void onPollfishOpened() {
		Log.v("OfferWallPollfishOfferActivity OnPollFishOpened");
	}
	
	/**
	 * Only flags change here, and the parameters are ignored; the server submission happens later,
	 * in onPollfishClosed.
	 */
	public void onPollfishSurveyCompleted(boolean playfulSurveys, int surveyPrice) {
		isSurveyDoing = false;
		isSurveyCompleted = true;
		Log.v("OfferWallPollfishOfferActivity onPollfishSurveyCompleted");
	}
	
	/**
	 * Dismissing the dialog avoids a leaked window, clearing the handler stops the 5-second check
	 * from touching a destroyed activity, and activityEnd pairs with activityPrepare in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) progressDialog.dismiss();
		handler.removeCallbacksAndMessages(null);
		PollfishController.activityEnd(this);
	}
	
}
