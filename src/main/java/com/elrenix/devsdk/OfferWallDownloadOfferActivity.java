/*
 * Shows one download offer from the offer wall and drives its accept, download and redeem steps
 * through server requests. onCreate reads the wall id from the launching intent and keeps the
 * layout hidden, and onResume calls fetchOffer, which stores the returned offer and calls
 * buildOffer to fill and reveal the views. buildOffer shows the accept button, or, for an accepted
 * offer, a download or redeem button depending on whether its package is installed, plus a
 * countdown that refetches when it ends. The progress dialog and timer fields are shared by all
 * these callbacks and are released in onDestroy and finishOfferWallDetail.
 */
package com.elrenix.devsdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wuman.androidimageloader.ImageLoader;
import com.wuman.androidimageloader.ImageViewBinder;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferWallDownloadOfferActivity extends LSDevSDKBaseActivity
{
	/**
	 * Stays null until the first successful fetch; onResume treats null as a reason to fetch, and
	 * buildOffer and every button handler read from it.
	 */
	private DownloadOffer offer =  null;
	
	/**
	 * Created only when buildOffer meets an accepted offer; it is cancelled before a rebuild,
	 * before a redeem request, and when the screen closes.
	 */
	private CountDownTimer countDownTimer;
	/**
	 * Set while an offer request is in flight so that onResume, the timer's finish and retry
	 * alerts cannot stack duplicate requests.
	 */
	private boolean isFetchingOffer = false;
	
	private ScrollView offerLayout;
	
	private ProgressDialog progressDialog;
	private ImageLoader imageLoader;
	private ImageViewBinder binder;
	
	/**
	 * Sent in the fetch request; accept and redeem send offer.getId() instead.
	 */
	private int wallId;

	@Override 
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

		// The activity closes before any layout is set, and the return stops the view lookups
		// below from running.
		if (!LSDevSDK.isInit)
		{
			finish();
			return;
		}

    	setContentView(R.layout.offer_wall_download_offer);
        
        TextView headTitle = (TextView)findViewById(R.id.OfferWallHeadTitle);
        headTitle.setText(DownloadOffer.getTypeName());
        
        ImageView backButton = (ImageView)findViewById(R.id.OfferWallHeadBack);
		
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The header back arrow behaves the same as the system back key.
				onBackPressed();
			}
		});
		
		imageLoader = LSDevSDK.imageLoader;
		binder = new ImageViewBinder(imageLoader);
		
		Intent intent = getIntent();
		
		Bundle bundle = intent.getExtras();
		// Bundle.getInt yields 0 when the "wall_id" key is absent.
		wallId = bundle.getInt("wall_id");
		
		offerLayout = (ScrollView)findViewById(R.id.OfferWallDownloadOfferLayout); 
		// Hidden until buildOffer has filled every view, so empty fields are never shown.
		offerLayout.setVisibility(View.INVISIBLE);
    }
	
	private void fetchOffer()
	{
		if (isFetchingOffer)
		{
			return;
		}
		
		isFetchingOffer = true;
		
		// Indeterminate and not cancelable, so the user cannot interact until one of the callback
		// branches dismisses it.
		progressDialog = ProgressDialog.show(this, "",  Language.show(R.string.dialog_message_loading), true, false);
		
		JSONObject json = new JSONObject();
    	
    	// Fetch failures close the screen because there is no offer left to show.
    	final DialogInterface.OnClickListener errorAlertClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finishOfferWallDetail();
			}
		};
    	
    	try
		{
			json.put("wall_id", wallId);
			
			API api = new API();
			api.request("offerwall_download_get", json, new APICallback()
			{
				public void onFinished(Object... object)
				{
					// Cleared first so that any later trigger can fetch again, whatever the
					// outcome.
					isFetchingOffer = false;
					
					JSONObject json = (JSONObject)object[0];
	
					try
					{
						boolean result = json.getBoolean("result");
						// The value is not kept, but a missing key throws and sends the response
						// to the catch block's error alert.
						json.getString("resultCode");
						JSONObject resultJson = json.getJSONObject("data").getJSONObject("wall_info");
						
						// The offer is built only when result is true and the type is download;
						// any other response shows a connection error.
						if (result && resultJson.getString("type").compareTo("download") == 0)
						{
							// Statuses other than accept and available are reported as a missing
							// offer, and confirming closes the screen.
							if (resultJson.getString("status").compareTo("accept") == 0 || resultJson.getString("status").compareTo("available") == 0 )
							{
								offer = new DownloadOffer(resultJson);
								buildOffer();
							}
							else
							{
								if (!isFinishing())
								{
									new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
										.setMessage(Language.show(R.string.alert_message_offer_not_exists))
										.setTitle(Language.show(R.string.alert_title_error))
										.setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
										.setCancelable(false)
										.show();
								}	
							}
								
							// Dismissed in both status branches, after buildOffer has filled the
							// views.
							progressDialog.dismiss();
						}
						else
						{
							progressDialog.dismiss();
							
							if (!isFinishing())
							{
								new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
									.setMessage(Language.show(R.string.alert_message_connection_error))
									.setTitle(Language.show(R.string.alert_title_error))
									.setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
									.setCancelable(false)
									.show();
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						
						if (!isFinishing())
						{
							progressDialog.dismiss();
							
							new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
								.setMessage(Language.show(R.string.alert_message_connection_error))
								.setTitle(Language.show(R.string.alert_title_error))
								.setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
								.setCancelable(false)
								.show();
						}
					}
				}
			});
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
			// No callback will run on this path, so the flag must be reset here or every later
			// fetch would return early.
			isFetchingOffer = false;
			
			progressDialog.dismiss();
			new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
				.setMessage(Language.show(R.string.alert_message_connection_error))
				.setTitle(Language.show(R.string.alert_title_error))
				.setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
				.setCancelable(false)
				.show();
		}
	}
	
	private void buildOffer()
	{
		// A refetch from onFinish, onResume or the redeem path rebuilds the views, so the old
		// timer is stopped to keep two timers from writing timeLeft.
		if (countDownTimer != null)
		{
			countDownTimer.cancel();
		}
		
		ImageView logoImage = (ImageView)findViewById(R.id.OfferWallDownloadOfferImage);
		TextView titleText = (TextView)findViewById(R.id.OfferWallDownloadOfferTitle);
		TextView subTitle1 = (TextView)findViewById(R.id.OfferWallDownloadOfferSubTitle1);
		TextView subTitle2 = (TextView)findViewById(R.id.OfferWallDownloadOfferSubTitle2);
		TextView prizeText = (TextView)findViewById(R.id.OfferWallDownloadOfferPrize);
		
		Button acceptButton = (Button)findViewById(R.id.OfferWallDownloadOfferAcceptButton);
		Button downloadButton = (Button)findViewById(R.id.OfferWallDownloadOfferDownloadButton);
		Button redeemButton = (Button)findViewById(R.id.OfferWallDownloadOfferRedeemButton);
		
		TextView timeLeftText = (TextView)findViewById(R.id.OfferWallDownloadOfferActionTimeLeft);
		TextView actionDescriptionText = (TextView)findViewById(R.id.OfferWallDownloadOfferActionDescription);
		TextView actionStepText = (TextView)findViewById(R.id.OfferWallDownloadOfferActionStep);
		
		TextView descriptionText = (TextView)findViewById(R.id.OfferWallDownloadOfferDescription);
		
		// Every action view starts hidden; the status check below makes exactly one button
		// visible, plus the time label for accepted offers.
		acceptButton.setVisibility(View.GONE);
		downloadButton.setVisibility(View.GONE);
		redeemButton.setVisibility(View.GONE);
		timeLeftText.setVisibility(View.GONE);
		
		binder.bind(logoImage, offer.getImageUrl());
		
		titleText.setText(offer.getTitle());
		
		subTitle1.setText(offer.getSubTitle1());
		subTitle2.setText(offer.getSubTitle2());
		
		prizeText.setText(offer.getPrizeTag());
		// The colour is set in both branches because a rebuild can reuse a view that was already
		// coloured.
		if (offer.highlight)
		{
			prizeText.setTextColor(Color.RED);
		}
		else
		{
			prizeText.setTextColor(Color.BLACK);
		}
		
		acceptButton.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{				
				progressDialog = ProgressDialog.show(OfferWallDownloadOfferActivity.this, "",  Language.show(R.string.dialog_message_processing), true, false);
				
				JSONObject json = new JSONObject();
				try
				{
					// Uses the id from the fetched offer, not the intent's wallId.
					json.put("wall_id", offer.getId());
					
					API api = new API();
					api.request("offerwall_download_accept", json, new APICallback()
					{
						public void onFinished(Object... object)
						{
							JSONObject json = (JSONObject)object[0];
							try
							{
								boolean result = json.getBoolean("result");
								json.getString("resultCode");
								JSONObject resultJson = json.getJSONObject("data");
								
								if (result)
								{
									progressDialog.dismiss();
									
									// Only the local offer changes here and buildOffer is not
									// called, so the screen keeps the accept button until onResume
									// refetches when the user returns from the store.
									offer.setStatus("accept");
									offer.setTimeLeft(resultJson.getInt("time_left"));
									
									if (!isFinishing())
									{
										new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
											.setMessage(Language.show(R.string.alert_message_offer_go_to_download))
											.setTitle(Language.show(R.string.alert_title_tips))
											.setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which)
												{
													// Confirming sends the user to the store page for
													// the offer's package.
													Util.openAppStore(OfferWallDownloadOfferActivity.this, offer.getPackageName());
												}
											})
											.setCancelable(false)
											.show();
									}	
								}
								else
								{
									progressDialog.dismiss();
									
									if (!isFinishing())
									{
										new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
											.setMessage(Language.show(R.string.alert_message_connection_error))
											.setTitle(Language.show(R.string.alert_title_error))
											.setPositiveButton(Language.show(R.string.btn_confirm), null)
											.setCancelable(false)
											.show();
									}
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
								
								if (!isFinishing())
								{
									progressDialog.dismiss();
									
									new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
										.setMessage(Language.show(R.string.alert_message_connection_error))
										.setTitle(Language.show(R.string.alert_title_error))
										.setPositiveButton(Language.show(R.string.btn_confirm), null)
										.setCancelable(false)
										.show();
								}
							}
						}
					});
				}
				catch (JSONException e1)
				{
					e1.printStackTrace();
					
					progressDialog.dismiss();
					
					new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
						.setMessage(Language.show(R.string.alert_message_connection_error))
						.setTitle(Language.show(R.string.alert_title_error))
						.setPositiveButton(Language.show(R.string.btn_confirm), null)
						.setCancelable(false)
						.show();
				}
			}
    	});
		
		downloadButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Util.openAppStore(OfferWallDownloadOfferActivity.this, offer.getPackageName());
			}
		});
		
		redeemButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Installation is checked again at click time; if the package is gone, the refetch
				// rebuilds the views and shows the download button instead.
				if (Util.isAppInstalled(OfferWallDownloadOfferActivity.this, offer.getPackageName()))
				{
					// countDownTimer is non-null here because the redeem button is shown only in
					// the accepted branch, which always creates a timer; cancelling stops onFinish
					// from starting a fetch during the redeem.
					countDownTimer.cancel();
					
					progressDialog = ProgressDialog.show(OfferWallDownloadOfferActivity.this, "",  Language.show(R.string.dialog_message_processing), true, false);
					
					JSONObject json = new JSONObject();
					
					// Redeem errors refetch the offer rather than close the screen, so the views
					// match the server's current state.
					final DialogInterface.OnClickListener errorAlertClickListener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							fetchOffer();
						}
					};
					
					try
					{
						json.put("wall_id", offer.getId());
						
						API api = new API();
						api.request("offerwall_download_redeem", json, new APICallback()
						{
							public void onFinished(Object... object)
							{
								JSONObject json = (JSONObject)object[0];
								try
								{
									boolean result = json.getBoolean("result");
									json.getString("resultCode");
									JSONObject resultJson = json.getJSONObject("data");
									
									if (result)
									{
										int prize = resultJson.getInt("prize");
										
										progressDialog.dismiss();
										
										// Marking the offer complete makes onResume skip the
										// refetch when the user comes back from the opened app.
										offer.setStatus("complete");
										
										// The host app's listener receives the prize amount from
										// the server.
										LSDevSDK.listener.onAddCoin(prize);
										
										if (!isFinishing())
										{
											Util.openApp(OfferWallDownloadOfferActivity.this, offer.getPackageName());
											
											new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
												.setMessage(Language.show(R.string.alert_message_offer_complete_download, new String[]{Integer.toString(prize), LSDevSDK.getUnit()}))
												.setTitle(Language.show(R.string.alert_title_congratulations))
												.setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener()
												{
													public void onClick(DialogInterface dialog, int which)
													{
														runOnUiThread(new Runnable()
														{
															@Override
															public void run()
															{
																// Refreshes the label once more, then dismisses the
																// dialog, cancels the timer and closes the screen.
																updateTimeLeftTime();
																finishOfferWallDetail();
															}
														});
													}
												})
												.setCancelable(false)
												.show();
										}	
									}
									else
									{
										progressDialog.dismiss();
										
										if (!isFinishing())
										{
											new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
												.setMessage(Language.show(R.string.alert_message_connection_error))
												.setTitle(Language.show(R.string.alert_title_error))
												.setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
												.setCancelable(false)
												.show();
										}
									}
								}
								catch (JSONException e)
								{
									e.printStackTrace();
									
									if (!isFinishing())
									{
										progressDialog.dismiss();
										
										new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
											.setMessage(Language.show(R.string.alert_message_connection_error))
											.setTitle(Language.show(R.string.alert_title_error))
											.setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
											.setCancelable(false)
											.show();
									}
								}
							}
						});
					}
					catch (JSONException e1)
					{
						e1.printStackTrace();
						
						progressDialog.dismiss();
						
						new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
							.setMessage(Language.show(R.string.alert_message_connection_error))
							.setTitle(Language.show(R.string.alert_title_error))
							.setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
							.setCancelable(false)
							.show();
					}
				}
				else
				{
					// Not installed: the refetch rebuilds the views with the download button
					// visible.
					fetchOffer();	
				}
			}
		});
		
		if (offer.getStatus().compareTo("accept") == 0)
		{
			if (!Util.isAppInstalled(this, offer.getPackageName()))
			{
				downloadButton.setVisibility(View.VISIBLE);
			}
			else
			{
				redeemButton.setVisibility(View.VISIBLE);
			}
			
			// Counts the remaining seconds down and refetches the offer when time runs out
			countDownTimer = new CountDownTimer(offer.getTimeLeft() * 1000, 1000)
			{
			    // Each tick stores the whole seconds left, rounded up, as the offer's timeLeft, and
			    // that value is what the label shows. For example, 90 seconds left gives a 90000 ms
			    // timer with 1000 ms ticks.
			    public void onTick(long millisUntilFinished) 
			    {
			    	offer.setTimeLeft((int) Math.ceil(millisUntilFinished / 1000.0));
			    	updateTimeLeftTime();
			    }

			    public void onFinish() 
			    {
			    	// When time runs out the server's answer decides what is shown next; any
			    	// status other than accept or available closes the screen.
			    	fetchOffer();
			    }
			}.start();
			
			// Fills the label straight away rather than waiting for the timer's first tick.
			updateTimeLeftTime();
			
			timeLeftText.setVisibility(View.VISIBLE);
		}
		else
		{
			acceptButton.setVisibility(View.VISIBLE);
		}
		
		actionDescriptionText.setText(Language.show(R.string.offer_download_action_description));
		actionStepText.setText(offer.getActionStep());
		
		descriptionText.setText(offer.getDescription());
		
		offerLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Formats the seconds left as hours, minutes and seconds, leaving out hours and minutes when
	 * they are zero; seconds always appear. For example, 3725 gives 1 hour, then 125 % 60 leaves 2
	 * minutes and 5 seconds, while 3605 gives 1 hour and 5 seconds with no minutes.
	 */
	private void updateTimeLeftTime()
	{
		TextView timeLeftText = (TextView)findViewById(R.id.OfferWallDownloadOfferActionTimeLeft);
		
		int timeLeft = offer.getTimeLeft();
		
		String timeLeftString = "";
		
		if (timeLeft >= 3600)
		{
			// Integer division already drops the remainder, so floor does not change the value.
			timeLeftString += (int)Math.floor(timeLeft / 3600) + Language.show(R.string.unit_hour);
			timeLeft = timeLeft % 3600;
		}
		
		if (timeLeft >= 60)
		{
			timeLeftString += (int)Math.floor(timeLeft / 60) + Language.show(R.string.unit_mintue);
			timeLeft = timeLeft % 60;
		}
		
		timeLeftString += timeLeft + Language.show(R.string.unit_second);
		
		// The assembled string is inserted into the localized time-left sentence.
		timeLeftText.setText(Language.show(R.string.offer_download_time_left, new String[]{timeLeftString}));
	}

    @Override 
    public void onResume() 
    {
    	super.onResume();
    	
    	// Runs on first display, since offer is null then, and on every return from the store or
    	// another app, unless the offer is complete.
    	if (offer == null || offer.getStatus().compareTo("complete") != 0)
    	{
    		fetchOffer();
    	}
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	// The dialog and timer can outlive the activity, so both are released here to stop late
    	// ticks or a leaked dialog window.
    	if (progressDialog != null)
    	{
    		progressDialog.dismiss();
    	}
    	
    	if (countDownTimer != null)
    	{
    		countDownTimer.cancel();
    	}
    }
    
    /**
     * Shared exit path for the error alerts and the completion alert: it releases the same
     * resources as onDestroy, then closes the screen.
     */
    private void finishOfferWallDetail()
    {
    	if (progressDialog != null)
    	{
    		progressDialog.dismiss();
    	}
    	
    	if (countDownTimer != null)
    	{
    		countDownTimer.cancel();
    	}
    	
    	finish();
    }
}
