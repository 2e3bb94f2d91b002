/*
 * Shows four support actions (pay, share, watch an ad and rate), and locks each button for 60
 * seconds after it is pressed. onCreate wires every button to start its own CountDownTimer,
 * disable and gray the button, and then trigger the action through LSDevSDK or Util. Each timer
 * writes the remaining seconds into its button, then restores the label, clickability and
 * background when it ends. onDestroy cancels whichever timers exist, so none keep updating views
 * after the page is gone.
 */
package com.elrenix.devsdk;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

/**
 *	<p><strong>OfferWallSupportUsActivity</strong> 支持工作室的頁面</p>
 */
public class OfferWallSupportUsActivity extends LSDevSDKBaseActivity
{
	/**
	 *	支持工作室[付費]倒數計時器
	 */
	private CountDownTimer	payCountDownTimer;

	/**
	 *	支持工作室[分享]倒數計時器
	 */
	private CountDownTimer	shareCountDownTimer;

	/**
	 *	支持工作室[看廣告]倒數計時器
	 */
	private CountDownTimer	seeAdCountDownTimer;

	/**
	 *	支持工作室[評分]倒數計時器
	 */
	private CountDownTimer	rateCountDownTimer;

	/**
	 *	建構子事件
	 *
	 *	@param savedInstanceState   記錄 Activity 中曾儲存的內容, 可能為 Null
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
        // Both the SDK init flag and the fetched-config flag are required; otherwise the page
        // closes before any view or timer is created.
        if (!LSDevSDK.isInit || !LSDevSDK.isConfigFetch){
        	finish();
        }
        else{       	
		
        	this.setContentView(R.layout.offer_wall_support_us);
			
	        final ImageView btnBack = (ImageView) findViewById(R.id.OfferWallHeadBack);
	        final TextView headTitle = (TextView) findViewById(R.id.OfferWallHeadTitle);
	        final TextView payButton = (TextView) findViewById(R.id.OfferWallSupportUsPayButton);
	        final TextView shareButton = (TextView) findViewById(R.id.OfferWallSupportUsShareButton);
	        final TextView seeAdButton = (TextView) findViewById(R.id.OfferWallSupportUsSeeAdButton);
	        final TextView rateButton = (TextView) findViewById(R.id.OfferWallSupportUsRateButton);
	        
	        btnBack.setOnClickListener(new OnClickListener(){
	            @Override
	            public void onClick(View v)
	            {
	                onBackPressed();
	            }	
	        });
	        
	        headTitle.setText(Language.show(R.string.offer_contribution_support_title));
	        // These listeners use timer fields that are assigned later in this method. That works
	        // because no click can arrive before onCreate returns.
	        payButton.setOnClickListener(new OnClickListener(){
	            @Override
	            public void onClick(View v)
	            {
	            	// The timer starts and the button is disabled before the purchase begins, so
	            	// repeat presses are blocked for the full minute whatever the purchase result.
	            	payCountDownTimer.start();
	            	payButton.setClickable(false);
	            	payButton.setBackgroundColor(Color.LTGRAY);
	            	// Starts a Google billing purchase of the SDK's donation package.
	            	LSDevSDK.purchaseWithGoogleBilling(OfferWallSupportUsActivity.this, LSDevSDK.donatePackage, "", new PurchaseCallback(){
	            		@Override
	            		public void onPurchase(Boolean result, String orderId, String productId)
	            		{
	            		}
	            	});
	            }	
	        });
	        
	        shareButton.setOnClickListener(new OnClickListener(){
	            @Override
	            public void onClick(View v)
	            {
	            	shareCountDownTimer.start();
	            	shareButton.setClickable(false);
	            	shareButton.setBackgroundColor(Color.LTGRAY);
	            	// The title gets the app name. The message gets the app name, the formatted
	            	// coin count, the win rate truncated to an int (e.g. 67.8 becomes 67) and the
	            	// share link, in that order.
	            	LSDevSDK.shareMessage(OfferWallSupportUsActivity.this,
              			Language.show(R.string.share_content_title, new String[] { Util.getApplicationName(OfferWallSupportUsActivity.this) }),
              			Language.show(R.string.share_content_msg, new String[] { Util.getApplicationName(OfferWallSupportUsActivity.this),
              				Util.formatNumber(LSDevSDK.listener.getCoin()),
              				String.valueOf((int)LSDevSDK.listener.getWinRate()),
          					LSDevSDK.shareLink}),
          					new ShareCallback(){
          						@Override
          						public void onShare(boolean result) {}});
	            }	
	        });
	        seeAdButton.setOnClickListener(new OnClickListener(){
	            @Override
	            public void onClick(View v)
	            {
	            	seeAdCountDownTimer.start();
	            	seeAdButton.setClickable(false);
	            	seeAdButton.setBackgroundColor(Color.LTGRAY);
	            	// The ad is shown only after the lock has started, so a second tap cannot
	            	// request another ad within the minute.
	            	LSDevSDK.showAd(OfferWallSupportUsActivity.this);
	            }	
	        });
	        rateButton.setOnClickListener(new OnClickListener(){
	            @Override
	            public void onClick(View v)
	            {
	            	rateCountDownTimer.start();
	            	rateButton.setClickable(false);
	            	rateButton.setBackgroundColor(Color.LTGRAY);
	            	// Opens the store page of the host app itself, through its own package name,
	            	// not an offer's package.
	            	Util.openAppStore(OfferWallSupportUsActivity.this, getPackageName());
	            }	
	        });
	        
	        // Runs for 60 * 1000 ms in total, with a tick about every 1000 ms.
	        payCountDownTimer = new CountDownTimer(60 * 1000, 1000){
	            @Override
	            public void onTick(long millisUntilFinished)
	            {
	                // Pins the current width so that replacing the label with a short number does
	                // not shrink the button.
	                payButton.setWidth(payButton.getWidth());
	                // millisUntilFinished / 1000 is long division, so the value is already
	                // truncated before Math.floor; e.g. 45,600 ms shows 45.
	                payButton.setText(String.valueOf( (int) Math.floor(millisUntilFinished / 1000) ));
	            }
	            @Override
	            public void onFinish()
	            {
	                // End of the lock: the label resource, clickability and the normal background
	                // color are restored.
	                payButton.setText(R.string.btn_experience);
	                payButton.setClickable(true);
	                payButton.setBackgroundColor(Color.rgb(73, 179, 216));
	            }
	        };
	        
	        // Same 60-second lock as the pay timer, applied to the share button.
	        shareCountDownTimer = new CountDownTimer(60 * 1000, 1000){
	            @Override
	            public void onTick(long millisUntilFinished)
	            {
	                shareButton.setWidth(shareButton.getWidth());
	                shareButton.setText(String.valueOf( (int) Math.floor(millisUntilFinished / 1000) ));
	            }
	            @Override
	            public void onFinish()
	            {
	                shareButton.setText(R.string.btn_experience);
	                shareButton.setClickable(true);
	                shareButton.setBackgroundColor(Color.rgb(73, 179, 216));
	            }
	        };
	        
	        // Same 60-second lock, applied to the ad button.
	        seeAdCountDownTimer = new CountDownTimer(60 * 1000, 1000){
	            @Override
	            public void onTick(long millisUntilFinished)
	            {
	                seeAdButton.setWidth(seeAdButton.getWidth());
	                seeAdButton.setText(String.valueOf( (int) Math.floor(millisUntilFinished / 1000) ));
	            }
	            @Override
	            public void onFinish()
	            {
	                seeAdButton.setText(R.string.btn_experience);
	                seeAdButton.setClickable(true);
	                seeAdButton.setBackgroundColor(Color.rgb(73, 179, 216));
	            }
	        };
	        
	        // Same 60-second lock, applied to the rate button.
	        rateCountDownTimer = new CountDownTimer(60 * 1000, 1000){
	            @Override
	            public void onTick(long millisUntilFinished)
	            {
	                rateButton.setWidth(rateButton.getWidth());
	                rateButton.setText(String.valueOf( (int) Math.floor(millisUntilFinished / 1000) ));
	            }
	            @Override
	            public void onFinish()
	            {
	                rateButton.setText(R.string.btn_experience);
	                rateButton.setClickable(true);
	                rateButton.setBackgroundColor(Color.rgb(73, 179, 216));
	            }
			};
        }
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// The null checks cover the early finish in onCreate, where no timer was created;
		// cancelling stops the tick and finish callbacks from touching views after destroy.
		if (payCountDownTimer != null)
			payCountDownTimer.cancel();
		if (shareCountDownTimer != null)
			shareCountDownTimer.cancel();
		if (seeAdCountDownTimer != null)
			seeAdCountDownTimer.cancel();
		if (rateCountDownTimer != null)
			rateCountDownTimer.cancel();
	}
}
