/*
 * Runs the in-app purchase flow started by GoogleBillingController.purchase. onCreate launches the
 * buy PendingIntent for a result, and onActivityResult reports the outcome through
 * GoogleBillingController.purchaseCallback and then finishes. A successful reply is sent with its
 * signature in a purchase_complete server request. Only when the server confirms does it record
 * analytics, consume the product so it can be bought again, increment LSDevSDK.userPurchaseCount
 * and report success with the order and product ids. The other paths in onCreate and
 * onActivityResult report (false, null, null).
 */
package com.elrenix.devsdk;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingPurchaseActivity extends LSDevSDKBaseActivity {

	private static final int PURCHASE_REQUEST_CODE = 1001;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // When the SDK is not initialised, the activity closes without calling purchaseCallback.
        if(!LSDevSDK.isInit)
        {
        	finish();
        	return;
        }
        
        Log.v("GoogleBillingPurchaseActivity");
        
        Intent intent = getIntent();
        PendingIntent pendingIntent = intent.getParcelableExtra("pendingIntent");
        
        if(pendingIntent!=null)
        {
	        try {
	            // The empty fill-in Intent and zero flags add nothing, and the store's reply comes
	            // back to onActivityResult tagged with PURCHASE_REQUEST_CODE.
	            startIntentSenderForResult(pendingIntent.getIntentSender(),
	            		PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
	        } catch (IntentSender.SendIntentException e) {
	        	Log.v("startIntentSenderForResult error");
	        	e.printStackTrace();
	        	GoogleBillingController.purchaseCallback.onFinished(false,null,null);
	    		finish();
	        }
        }
        else
        {
        	GoogleBillingController.purchaseCallback.onFinished(false,null,null);
    		finish();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	Log.v("GoogleBillingActivity onActivityResult: "+resultCode);

    	
    	// Other request codes are ignored, so the activity stays open and no callback is made.
    	if(requestCode == PURCHASE_REQUEST_CODE)
    	{
	        if (data != null) {
	            // RESPONSE_CODE defaults to 0 when it is absent and is only logged, because the
	            // branch below depends on resultCode.
	            final int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	            final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	            
	            Log.v("responseCode: "+responseCode);
	            Log.v("purchaseData: "+purchaseData);
	            Log.v("dataSignature: "+dataSignature);
	            
	            if (resultCode == RESULT_OK) {
	            	try
	            	{
	            		JSONObject params=new JSONObject();
	            		// The raw purchase JSON and its signature go to the server, whose result
	            		// field decides success or failure.
	            		params.put("billing_payload", purchaseData);
	            		params.put("billing_signature", dataSignature);
	            		
	            		API api=new API();
	            		api.request("purchase_complete", params, new APICallback(){

							@Override
							public void onFinished(Object... object) {
								// The server's data object must supply price, name, order_id and
								// product_id, and a missing field leads to the JSONException path,
								// which reports failure.
								JSONObject data = (JSONObject)object[0];
								try {
									boolean result = data.getBoolean("result");
									String resultCode = data.getString("resultCode");
									JSONObject respData = data.getJSONObject("data");
									
									if(result)
									{
										Double price = respData.getDouble("price");
										String name = respData.getString("name");
										String orderId = respData.getString("order_id");
										
										
										String productId = respData.getString("product_id");
										
										
							    		    // The transaction and item hits share orderId, and
							    		    // GoogleAnalyticsController drops both when analytics
							    		    // was never initialised.
							    		    GoogleAnalyticsController.sendTransactionRecord(GoogleBillingPurchaseActivity.this, orderId, "google_billing", price);
							    		    GoogleAnalyticsController.sendGoogleItemRecord(GoogleBillingPurchaseActivity.this, orderId, name, productId, price);
							    		    
							    		    // The consume result is ignored, and success is
							    		    // reported without waiting for it.
							    		    GoogleBillingController.consumePurchase(GoogleBillingPurchaseActivity.this,productId,new ConsumePurchaseCallback(){

												@Override
												public void onConsumePurchase(
														Boolean success) {
													
												}
							    		    	
							    		    });
							    		    
							    		    LSDevSDK.userPurchaseCount++;
							    		    
							    		    // Success carries the order id and product id as given
							    		    // by the server, not as read from the store reply.
							    		    GoogleBillingController.purchaseCallback.onFinished(true,orderId,productId);
						    				GoogleBillingPurchaseActivity.this.finish();
						    				
							    		    
										}
										else
										{
											GoogleBillingController.purchaseCallback.onFinished(false,null,null);
						    				GoogleBillingPurchaseActivity.this.finish();
										}
									
									} catch (JSONException e) {
										GoogleBillingController.purchaseCallback.onFinished(false,null,null);
						    			GoogleBillingPurchaseActivity.this.finish();
									}
							}
	            			
	            		});
	            	
	            	} catch (JSONException e) {
	    				GoogleBillingController.purchaseCallback.onFinished(false,null,null);
		    			finish();
	    			}
	            }
	            else
	            {
	            	GoogleBillingController.purchaseCallback.onFinished(false,null,null);
	    			finish();
	            }
	        }
	        else
	        {
	        	GoogleBillingController.purchaseCallback.onFinished(false,null,null);
		    	finish();
	        }
    	}
    }
}
