/* Stand-in for Google Play services' Achievements API (Games service): unlocks achievements and opens the achievements screen. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Achievements {
	void unlock(GoogleApiClient client, String id);

	Intent getAchievementsIntent(GoogleApiClient client);
}
