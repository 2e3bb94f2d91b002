package com.elrenix.devsdk;

public abstract class ShareCallback implements Callback {
	@Override
	public void onFinished(Object... object) {
		// object[0] must be a Boolean. A null makes the unboxing into onShare throw.
		Boolean success = (Boolean)object[0];
		onShare(success);
	}
	
	/**
	 * Called when share is finished
	 * 
	 * @param success user share successfully
	 */
	public abstract void onShare(boolean success);
}
