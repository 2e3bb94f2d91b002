/*
 * Wraps another Callback: takes the raw response string from obj[0], runs API.apiPostProcess on it
 * and hands the result on.
 */
package com.elrenix.devsdk;

public class RequestCallback implements Callback {
	Callback callback;

	public RequestCallback(Callback callback) {
		this.callback = callback;
	}
	
	@Override
	public void onFinished(Object... obj) {
		String content = (String)obj[0];
		Object afterContent = API.apiPostProcess(content);

		// Do callback
		callback.onFinished(afterContent);
	}
}
