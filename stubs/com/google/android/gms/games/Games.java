/* Stand-in for Google Play services' Games (Games service): player, achievements and leaderboards of the signed-in account, recorded in that account. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.SignedInAccount;
import com.google.android.gms.common.api.Status;

public class Games {
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	public static final Players Players = new Players() {
		@Override
		public Player getCurrentPlayer(GoogleApiClient client) {
			final SignedInAccount account = connectedAccount(client);
			if (account == null) {
				return null;
			}
			return new Player() {
				@Override
				public String getPlayerId() {
					return account.id;
				}

				@Override
				public String getDisplayName() {
					return account.displayName;
				}

				@Override
				public String getIconImageUrl() {
					return account.imageUrl;
				}
			};
		}
	};

	public static final Achievements Achievements = new Achievements() {
		@Override
		public void unlock(GoogleApiClient client, String id) {
			// The id is recorded in the account at once instead of being sent to the Games
			// service.
			requireAccount(client).unlockedAchievements.add(id);
		}

		@Override
		public Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}
	};

	public static final Leaderboards Leaderboards = new Leaderboards() {
		@Override
		public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			SignedInAccount account = requireAccount(client);
			synchronized (account.scores) {
				Long best = account.scores.get(leaderboardId);
				// Only a higher score replaces the stored one, whereas library leaderboards can
				// also be set to rank lower scores as better.
				if (best == null || score > best.longValue()) {
					account.scores.put(leaderboardId, Long.valueOf(score));
				}
			}
		}

		@Override
		public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
		}
	};

	public static String getCurrentAccountName(GoogleApiClient client) {
		SignedInAccount account = connectedAccount(client);
		return account == null ? null : account.accountName;
	}

	/** The device account stays signed in; the caller disconnects its client. */
	public static PendingResult<Status> signOut(GoogleApiClient client) {
		int code = connectedAccount(client) == null ? CommonStatusCodes.SIGN_IN_REQUIRED : CommonStatusCodes.SUCCESS;
		return new PendingResult<Status>(new Status(code));
	}

	private static SignedInAccount connectedAccount(GoogleApiClient client) {
		if (client == null || !client.isConnected()) {
			return null;
		}
		return SignedInAccount.current;
	}

	private static SignedInAccount requireAccount(GoogleApiClient client) {
		SignedInAccount account = connectedAccount(client);
		if (account == null) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return account;
	}
}
