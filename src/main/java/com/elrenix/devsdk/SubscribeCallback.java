package com.elrenix.devsdk;

public abstract class SubscribeCallback implements Callback {
	@Override
	public void onFinished(Object... object) {
		// Expects four elements in this fixed order: Boolean success, Integer seconds, String
		// order id, String product id. Fewer elements throw ArrayIndexOutOfBoundsException, and
		// wrong types throw ClassCastException.
		Boolean success = (Boolean)object[0];
		Integer secondsToExpiration = (Integer)object[1];
		String orderId = (String)object[2];
		String productId = (String)object[3];
		
		onSubscribe(success, secondsToExpiration,orderId,productId);
	}
	
	/**
	 * Called after user subscribed to a product
	 * 
	 * @param success user subscribed successfully
	 * @param secondsToExpiration seconds to expiration
	 * @param orderId order id
	 * @param productId product id
	 */
	public abstract void onSubscribe(Boolean success, Integer secondsToExpiration, String orderId, String productId);
}
