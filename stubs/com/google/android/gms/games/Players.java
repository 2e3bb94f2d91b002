/* Stand-in for Google Play services' Players API (Games service): the signed-in player. */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Players {
	Player getCurrentPlayer(GoogleApiClient client);
}
