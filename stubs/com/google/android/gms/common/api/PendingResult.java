/* Stand-in for Google Play services' PendingResult: a result that is delivered to its callback on the main looper. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}

	/** The stand-in's results are ready at once, so the time limit is never reached. */
	public void setResultCallback(ResultCallback<R> callback, long maxTime, TimeUnit unit) {
		setResultCallback(callback);
	}
}
