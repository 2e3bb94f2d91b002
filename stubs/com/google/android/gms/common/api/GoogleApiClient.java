/* Stand-in for Google Play services' GoogleApiClient (sign-in service): connects when the host has signed in an account, else asks for sign-in. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
		}

		public Builder(Context context, ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener) {
			addConnectionCallbacks(connectedListener);
			addOnConnectionFailedListener(connectionFailedListener);
		}

		/**
		 * The api and scope are ignored here, whereas the library registers them with the client
		 * it builds.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			if (listener != null) {
				connectionCallbacks.add(listener);
			}
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			if (listener != null) {
				failedListeners.add(listener);
			}
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(connectionCallbacks, failedListeners);
		}
	}

	private final List<ConnectionCallbacks> connectionCallbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private boolean connected = false;
	/** Counts disconnects, so that a connect still pending at a disconnect is dropped. */
	private int disconnects = 0;

	private GoogleApiClient(List<ConnectionCallbacks> connectionCallbacks, List<OnConnectionFailedListener> failedListeners) {
		this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(connectionCallbacks);
		this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
	}

	public void connect() {
		final int disconnectsAtConnect = disconnects;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (disconnects != disconnectsAtConnect) {
					return;
				}
				// Whether the connect succeeds depends only on the host having set an account, not
				// on the apis or scopes asked for; the library asks Play services.
				if (SignedInAccount.current != null) {
					connected = true;
					for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks)) {
						callbacks.onConnected(null);
					}
				} else {
					connected = false;
					ConnectionResult result = new ConnectionResult(CommonStatusCodes.SIGN_IN_REQUIRED, true);
					for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
						listener.onConnectionFailed(result);
					}
				}
			}
		});
	}

	public void disconnect() {
		disconnects++;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
