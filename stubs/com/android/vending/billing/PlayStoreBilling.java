/* Stand-in for the Play Store's billing service as bound by the app: knows its product catalogue and answers unpaid (nothing owned, no payment method). */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

public class PlayStoreBilling extends IInAppBillingService.Stub {
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	protected final JSONObject catalogue;

	/** catalogue: { "<productId>": { "type": "inapp"|"subs", "name", "description", "price", "currency" }, ... } */
	public PlayStoreBilling(JSONObject catalogue) {
		this.catalogue = catalogue;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
		Bundle result = new Bundle();
		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (ids != null) {
			try {
				for (String id : ids) {
					JSONObject product = id == null ? null : catalogue.optJSONObject(id);
					if (product != null && product.optString("type", "inapp").equals(type)) {
						details.add(skuDetails(id, product).toString());
					}
				}
			} catch (JSONException e) {
				result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
				return result;
			}
		}
		result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	private JSONObject skuDetails(String id, JSONObject product) throws JSONException {
		double price = product.optDouble("price", 0);
		String currency = product.optString("currency", "USD");
		String amount = String.format(Locale.US, "%.2f", price);
		JSONObject sku = new JSONObject();
		sku.put("productId", id);
		sku.put("type", product.optString("type", "inapp"));
		sku.put("price", currency.equals("USD") ? "$" + amount : currency + " " + amount);
		sku.put("price_amount_micros", Math.round(price * 1000000));
		sku.put("price_currency_code", currency);
		sku.put("title", product.optString("name", ""));
		sku.put("description", product.optString("description", ""));
		return sku;
	}

	/** Nothing is owned. */
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<String>());
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
		// This is a fixed answer whatever the token; the real service consumes an owned purchase
		// and answers 0, but here nothing is ever owned.
		return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}

	/** No payment method on this device: no BUY_INTENT. */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
		Bundle result = new Bundle();
		// The sku and type are ignored; the real service, when billing is available, answers 0
		// with a BUY_INTENT pending intent that opens the purchase flow.
		result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		return result;
	}
}
