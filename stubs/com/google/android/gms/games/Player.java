/* Stand-in for Google Play services' Player (Games service): the signed-in player's id, name and icon. */
package com.google.android.gms.games;

public interface Player {
	String getPlayerId();

	String getDisplayName();

	String getIconImageUrl();
}
