/* Stand-in for Google Play services' Leaderboards API (Games service): submits scores and opens the leaderboards screen. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Leaderboards {
	void submitScore(GoogleApiClient client, String leaderboardId, long score);

	Intent getAllLeaderboardsIntent(GoogleApiClient client);
}
