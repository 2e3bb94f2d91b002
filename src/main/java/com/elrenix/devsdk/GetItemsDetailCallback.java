/*
 * Adapts the generic Callback: onFinished casts its first argument to a list of billing items,
 * possibly null, and passes it on.
 */
package com.elrenix.devsdk;

import java.util.ArrayList;

public abstract class GetItemsDetailCallback implements Callback {

	@Override
	public void onFinished(Object... object) {
		@SuppressWarnings("unchecked")
		ArrayList<GoogleBillingItem> itemsDetail = (ArrayList<GoogleBillingItem>)object[0];
		onGetItemsDetail(itemsDetail);
	}
	
	public abstract void onGetItemsDetail(ArrayList<GoogleBillingItem> itemsDetail);

}
