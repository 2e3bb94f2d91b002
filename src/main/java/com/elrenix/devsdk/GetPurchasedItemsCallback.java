/*
 * Adapts the generic Callback: onFinished casts its first argument to a list of purchase JSON
 * objects, which is null on failure, and forwards it.
 */
package com.elrenix.devsdk;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class GetPurchasedItemsCallback implements Callback {

	@Override
	public void onFinished(Object... object) {
		@SuppressWarnings("unchecked")
		ArrayList<JSONObject> itemsDetail = (ArrayList<JSONObject>)object[0];
		onGetPurchasedItems(itemsDetail);
	}
	
	public abstract void onGetPurchasedItems(ArrayList<JSONObject> itemsDetail);

}
