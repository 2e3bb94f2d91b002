/*
 * Host hooks for coin grants, debug mode, coin balance and win rate.
 */
package com.elrenix.devsdk;

public interface LSDevSDKListener {
	public void onAddCoin(int amount);
	public void setDebugMode(boolean mode);
	public long getCoin();
	public double getWinRate();
}
