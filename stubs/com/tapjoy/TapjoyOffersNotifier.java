/* Stand-in for Tapjoy's TapjoyOffersNotifier (offer network): the result of opening the offer wall. */
package com.tapjoy;

public interface TapjoyOffersNotifier {
	void getOffersResponse();

	void getOffersResponseFailed(String error);
}
