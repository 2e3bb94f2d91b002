/*
 * Adapts the generic Callback: onFinished casts its first argument to a list of subscription
 * statuses and forwards it, and the controller passes a non-null list on every path.
 */
package com.elrenix.devsdk;

import java.util.ArrayList;

public abstract class GetSubscriptionItemsStatusCallback implements Callback {

	@Override
	public void onFinished(Object... object) {
		@SuppressWarnings("unchecked")
		ArrayList<GoogleBillingSubscriptionItemStatus> infos = (ArrayList<GoogleBillingSubscriptionItemStatus>)object[0];
		onGetSubscriptionItemsStatus(infos);
	}
	
	public abstract void onGetSubscriptionItemsStatus(ArrayList<GoogleBillingSubscriptionItemStatus> infos);

}
