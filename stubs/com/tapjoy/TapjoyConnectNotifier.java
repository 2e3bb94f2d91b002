/* Stand-in for Tapjoy's TapjoyConnectNotifier (offer network): the result of connecting. */
package com.tapjoy;

public interface TapjoyConnectNotifier {
	void connectSuccess();

	void connectFail();
}
