/*
 * Runs a subscription purchase and confirms it with the server before reporting back. It is
 * started with a "pendingIntent" extra, which it launches as the purchase flow. The flow's result
 * arrives in onActivityResult, which sends the purchase data and signature to the server as a
 * "purchase_complete" request. On server success it checks the product's subscription status
 * through GoogleBillingController. The outcome goes to GoogleBillingController.subscribeCallback;
 * failures pass (false, null, null, null).
 */
package com.elrenix.devsdk;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingSubscribeActivity extends LSDevSDKBaseActivity {

	private static final int PURCHASE_REQUEST_CODE = 1001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the SDK is not initialised, the activity closes without calling subscribeCallback.
		if (!LSDevSDK.isInit) {
			finish();
			return;
		}
		
		Log.v("GoogleBillingSubscribeActivity");
		
		// Without this extra the subscription is reported as failed at once.
		PendingIntent pendingIntent = getIntent().getParcelableExtra("pendingIntent");
		if (pendingIntent != null) {
			try {
				// The purchase result comes back to onActivityResult under PURCHASE_REQUEST_CODE.
				// Zero flags leave the launched intent unchanged.
				startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				Log.v("startIntentSenderForResult error");

				e.printStackTrace();
				
				// The purchase flow could not be launched, so no result will arrive in
				// onActivityResult; failure is reported here instead.
				GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
				
				finish();
			}
		}
		else {
			GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
			
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("GoogleBillingSubscribeActivity onActivityResult: " + resultCode);
		
		// A result with any other request code is ignored and leaves the activity open without a
		// callback.
		if (requestCode == PURCHASE_REQUEST_CODE) {
			if (data != null) {
				// responseCode is 0 when the extra is absent; it is only logged, and the branch
				// below depends on resultCode alone.
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				Log.v("responseCode: " + responseCode);
				Log.v("purchaseData: " + purchaseData);
				Log.v("dataSignature: " + dataSignature);
				
				if (resultCode == RESULT_OK) {
					try {
						JSONObject param = new JSONObject();
						// Either value may be null if the flow returned without that extra.
						param.put("billing_payload", purchaseData);
						param.put("billing_signature", dataSignature);

				        API api = new API();
				        api.request("purchase_complete", param, new APICallback() {

					      	@Override
							public void onFinished(Object... object) {
					      		// The first callback argument is taken as the JSON response. A
					      		// missing "result", "resultCode" or "data" field throws
					      		// JSONException and is reported as a failure; "resultCode" is read
					      		// only for that check.
					      		JSONObject result = (JSONObject)object[0];

				      			try {
				      				boolean isSuccess = result.getBoolean("result");
				      				result.getString("resultCode");
				      				JSONObject data = result.getJSONObject("data");
				      				
									if (isSuccess) {
										// These are final so the nested status callback can read
										// them after this method returns.
										final Double price = data.getDouble("price");
										final String name =  data.getString("name");
						                final String orderId =  data.getString("order_id");
						                final String productId =  data.getString("product_id");
						                final boolean isNewOrder =  data.getBoolean("is_new_order");
						                
										// Only the purchased product is queried; the double-brace
										// initialiser builds a one-item list.
										GoogleBillingController.getSubscriptionItemsStatus(GoogleBillingSubscribeActivity.this, new ArrayList<String>() {{
									            add(productId);
									        }},
									        new GetSubscriptionItemsStatusCallback() {
												@Override
												public void onGetSubscriptionItemsStatus(ArrayList<GoogleBillingSubscriptionItemStatus> items) {
													if (items != null) {
										                for (int i = 0; i < items.size(); i++) {
										                	// The first item with the purchased product id
										                	// decides the outcome.
										                	if (items.get(i).getProductId().equals(productId)) {
												                if (items.get(i).isActive()) {
												                	int secondsToExpiration = items.get(i).getSecondsToExpiration();
												                	
												                	LSDevSDK.userPurchaseCount++;
												                	
												                	// The first argument is isNewOrder, so an active
												                	// subscription for an order the server already knew
												                	// is reported as false but still carries the expiry
												                	// seconds and ids.
												                	GoogleBillingController.subscribeCallback.onFinished(isNewOrder, secondsToExpiration, orderId, productId);
												                	
												                	// Analytics are recorded only for new orders, so a
												                	// known order is not recorded again.
												                	if (isNewOrder) {
												                		GoogleAnalyticsController.sendTransactionRecord(GoogleBillingSubscribeActivity.this, orderId, "google_billing", price);
												    		        	GoogleAnalyticsController.sendGoogleItemRecord(GoogleBillingSubscribeActivity.this, orderId, name, productId, price);
												                	}
												                }
												                else {
												                	GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
												                }
												                
												                finish();
												                
												                // Returning skips the no-match failure below.
												                return;
										                	}
										                }
										                
										                // No returned item had the purchased product id.
										                GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
										                
										                finish();
													}
													else {
										                GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
										                
										                finish();
													}
												 }
									        });
									}
									else {
						                GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
						                
						                finish();
									}
				      			} catch (JSONException e) {
					                GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
					                
					                finish();
				      			}
				      		}
				        });
					} catch (JSONException e) {
				    	// Building the request parameters failed, so no request is sent.
				    	GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
				    	finish();
					}
				}
				else {
					GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
					
					finish();
				}
			}
			else {
				GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
				
				finish();
			}
		}
	}
}
