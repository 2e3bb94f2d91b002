/*
 * Tests the offer wall from start-up through the listing and the four offer screens (download,
 * rate, survey, Tapjoy), each of which sends coins to OnAddCoin when redeemed. The tests tap
 * through the UI, install packages on the device, stop the server and move its clock, then check
 * the screens, dialogs, other-app intents, server actions and the server's per-user offer records.
 * offersShowTheirStatus checks each offer type's status rendering from JSON built by entry, and
 * timeLeftShownFor pins the download countdown to a chosen number of seconds.
 */
package com.elrenix.devsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvalia.androidplugin.Plugin;
import com.pollfish.Pollfish;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class OfferWallTest extends SdkTestCase {
	/**
	 * Sets a fixed user id so the server's record for that user can be read later.
	 */
	private void openOffer(int row) {
		initOfferWall();
		Plugin.SetUID("mei");
		Plugin.ShowOfferWall();
		device.settle();
		device.tap("OfferWallList", row);
	}

	private String timeLeft() {
		return ((TextView)device.topActivity().findViewById(R.id.OfferWallDownloadOfferActionTimeLeft)).getText().toString();
	}

	private void pullToRefresh() throws Exception {
		// SwipeRefreshLayout has no public way to trigger its listener, so reflection reads the
		// private mListener and calls onRefresh as a pull would.
		Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
		field.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener)field.get(device.topActivity().findViewById(R.id.OfferWallSwipeLayout))).onRefresh();
		device.settle();
	}

	/** Job 8: InitOfferWall starts the SDK with the server's config; SetOfferWallListener takes the coins and debug. */
	@Test
	public void initOfferWallStartsTheSdkAndListenersReachUnity() {
		initOfferWall();
		assertTrue(LSDevSDK.isConfigFetch);
		assertEquals("金幣", LSDevSDK.getUnit());
		assertEquals(Arrays.asList("true"), sent("OnDebug"));

		Plugin.SetOfferWallListener("Shop", "OnCoins", "OnDebugMode", "OnA", "OnB");
		device.settle();
		// Once SetOfferWallListener has run, coins go to Shop's OnCoins, and the earlier OnAddCoin
		// callback gets nothing.
		LSDevSDK.listener.onAddCoin(25);
		LSDevSDK.listener.setDebugMode(false);
		assertEquals(Arrays.asList("25"), sent("OnCoins"));
		assertEquals(Arrays.asList("false"), sent("OnDebugMode"));
		assertEquals("Shop", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[0]);
		assertTrue(sent("OnAddCoin").isEmpty());
	}

	/** Job 9: ShowOfferWall opens the offer wall, filled with the server's offers; refresh; error dialog. */
	@Test
	public void showOfferWallListsTheServersOffers() throws Exception {
		initOfferWall();
		Plugin.ShowOfferWall();
		device.settle();

		assertTrue(device.topActivity() instanceof OfferWallActivity);
		ListView list = (ListView)device.topActivity().findViewById(R.id.OfferWallList);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("益智探險樂園", ((Offer)list.getAdapter().getItem(0)).getTitle());
		assertEquals("完成任務即可免費獲得金幣！", ((TextView)device.topActivity().findViewById(R.id.OfferWallReminder)).getText().toString());

		device.install("com.example.puzzlequestland");
		pullToRefresh();
		// Installing the download offer's package and refreshing hides that offer, leaving three
		// with the rate offer first.
		assertEquals(2, actions().stream().filter("offerwall_list"::equals).count());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("為本遊戲評分", ((Offer)list.getAdapter().getItem(0)).getTitle());

		// With the server stopped, a refresh shows the connection error dialog, and confirming it
		// closes the wall.
		device.server.stop();
		pullToRefresh();
		assertTrue(device.screen(), device.screen().contains("dialog: 錯誤: 無法連線到伺服器，請稍後再試。"));
		device.pressDialog("positive");
		assertTrue(device.topActivity() instanceof Plugin);
	}

	/** Job 10: a download offer is accepted, installed from the store and redeemed for coins. */
	@Test
	public void downloadOfferRedeemsCoinsOnceInstalled() throws Exception {
		openOffer(0);
		assertTrue(device.topActivity() instanceof OfferWallDownloadOfferActivity);
		device.tap("OfferWallDownloadOfferAcceptButton", 0);
		assertTrue(device.screen(), device.screen().contains("請到商店安裝應用程式"));
		device.pressDialog("positive");
		// The store intent opens the offer's package page.
		assertTrue(device.otherApps.get(0).getData().toString().endsWith("id=com.example.puzzlequestland"));

		device.install("com.example.puzzlequestland");
		device.back();
		device.tap("OfferWallDownloadOfferRedeemButton", 0);
		assertEquals(Arrays.asList("300"), sent("OnAddCoin"));
		// Redeeming marks the offer complete in the server's record for this user.
		assertEquals("complete", device.server.user("demo-app-key", "mei").getAsJsonObject("offers")
				.getAsJsonObject("download_1").get("status").getAsString());
		device.pressDialog("positive");
		assertTrue(device.topActivity() instanceof OfferWallActivity);
	}

	/** Job 11: the rate offer is accepted, rated in the store and redeemed for coins. */
	@Test
	public void rateOfferRedeemsCoinsAfterRating() {
		openOffer(1);
		device.tap("OfferWallRateOfferAcceptButton", 0);
		device.pressDialog("positive");
		assertTrue(device.screen(), device.screen().contains("請在商店為應用程式評分"));
		device.pressDialog("positive");
		assertTrue(device.otherApps.get(0).getData().toString().endsWith("id=com.elrenix.demogame"));

		device.back();
		device.tap("OfferWallRateOfferRedeemButton", 0);
		assertEquals(Arrays.asList("100"), sent("OnAddCoin"));
		assertEquals("offerwall_rate_redeem", actions().get(actions().size() - 1));
	}

	/** Job 12: a survey is shown, completed and redeemed for its prize; a wait for a survey ends with its screen. */
	@Test
	public void pollOfferRedeemsTheSurveyPrize() {
		openOffer(2);
		device.tap("OfferWallPollfishOfferAcceptButton", 0);
		assertTrue(device.screen(), device.screen().contains("完成即可獲得 40 金幣"));
		device.pressDialog("positive");
		assertTrue(actions().contains("offerwall_pollfish_complete"));
		device.tap("OfferWallPollfishOfferRedeemButton", 0);
		assertEquals(Arrays.asList("40"), sent("OnAddCoin"));

		device.pressDialog("positive");
		device.back();
		// A survey price of 0 makes this accept wait for a survey; the price is restored before
		// the rotate, and only one start is recorded.
		Pollfish.surveyPrice = 0;
		device.tap("OfferWallList", 2);
		device.tap("OfferWallPollfishOfferAcceptButton", 0);
		Pollfish.surveyPrice = 40;
		device.rotate();
		device.waitSeconds(6);
		assertEquals(1, Collections.frequency(actions(), "offerwall_pollfish_start"));
	}

	/** Job 13: the Tapjoy screen collects pending points, then opens Tapjoy's offer wall. */
	@Test
	public void tapjoyOfferCollectsPointsAndOpensTheWall() {
		openOffer(3);
		assertTrue(device.topActivity() instanceof OfferWallTapjoyOfferActivity);
		// The accept button stays hidden until the pending points are collected.
		assertFalse(device.topActivity().findViewById(R.id.OfferWallTapjoyOfferAcceptButton).isShown());
		device.tap("OfferWallTapjoyOfferRedeemButton", 0);
		assertEquals(Arrays.asList("30"), sent("OnAddCoin"));
		device.pressDialog("positive");
		device.tap("OfferWallTapjoyOfferAcceptButton", 0);
		assertEquals("com.tapjoy.SHOW_OFFERS", device.otherApps.get(0).getAction());
	}

	/**
	 * Minimal offer JSON; the package id is the one the test installs, so installed and
	 * not-installed cases can be compared.
	 */
	private JSONObject entry(String type, String status, int prize) throws Exception {
		return new JSONObject().put("id", 1).put("logo_url", "u").put("name", "n").put("short_description", "s")
				.put("action_step", "a").put("description", "d").put("prize", prize).put("prize_tag", "9")
				.put("status", status).put("type", type).put("is_highlight", "false")
				.put("package_id", "com.example.puzzlequestland").put("time_left", 60).put("complete_count", 1);
	}

	private void check(Offer offer, String text, int colour, boolean shown) {
		assertEquals(text, offer.getStatusText(plugin));
		assertEquals(colour, offer.getStatusBackgroundColor(plugin));
		assertEquals(shown, offer.canShowInList(plugin));
	}

	/** Rule: each offer type's status text, colour and place in the list, per status. */
	@Test
	public void offersShowTheirStatus() throws Exception {
		initOfferWall();
		// ARGB colours.
		int green = 0xff11ba00, blue = 0xff49b3d8, grey = 0xffaaaaaa;
		check(new DownloadOffer(entry("download", "accept", 300)), "安裝", green, true);
		check(new DownloadOffer(entry("download", "available", 300)), "開始", green, true);
		check(new DownloadOffer(entry("download", "complete", 300)), "已完成", grey, false);
		check(new RateOffer(entry("rate", "accept", 100)), "評分", green, true);
		check(new RateOffer(entry("rate", "available", 100)), "開始", green, true);
		check(new RateOffer(entry("rate", "complete", 100)), "已完成", grey, true);
		// Empty JSON gives a completed rate offer that is kept out of the list.
		check(new RateOffer(new JSONObject()), "已完成", grey, false);
		check(new PollfishOffer(entry("pollfish", "available", 0)), "開始", green, true);
		check(new TapjoyOffer(entry("tapjoy", "available", 30)), "領取", blue, true);
		check(new TapjoyOffer(entry("tapjoy", "available", 0)), "開始", green, true);
		// After the install and flag changes, each offer is checked again: installed downloads
		// become redeemable or hidden, and disabled survey and Tapjoy offers are hidden.
		device.install("com.example.puzzlequestland");
		RateOffer.isDone = true;
		LSDevSDK.isPollfishEnable = false;
		LSDevSDK.isTapjoyEnable = false;
		check(new DownloadOffer(entry("download", "accept", 300)), "兌換", blue, true);
		check(new DownloadOffer(entry("download", "available", 300)), "開始", green, false);
		check(new RateOffer(entry("rate", "accept", 100)), "兌換", blue, true);
		check(new PollfishOffer(entry("pollfish", "available", 40)), "開始", green, false);
		check(new TapjoyOffer(entry("tapjoy", "available", 30)), "領取", blue, false);
	}

	private String timeLeftShownFor(long seconds) {
		long acceptedAt = device.server.user("demo-app-key", "mei").getAsJsonObject("offers").getAsJsonObject("download_1").get("accepted_at").getAsLong();
		String shown;
		long now;
		do {
			now = System.currentTimeMillis() / 1000;
			// Sets the server clock so that accepted_at plus 3600 minus now equals the seconds
			// wanted.
			device.server.clockOffsetSeconds = acceptedAt + 3600 - seconds - now;
			device.tap("OfferWallDownloadOfferDownloadButton", 0);
			device.back();
			shown = timeLeft();
		} while (now != System.currentTimeMillis() / 1000);
		return shown;
	}

	/** Rule: the download countdown leaves out zero hours and minutes. */
	@Test
	public void downloadCountdownLeavesOutZeroUnits() {
		openOffer(0);
		device.tap("OfferWallDownloadOfferAcceptButton", 0);
		device.pressDialog("positive");
		device.back();
		long[] seconds = { 3600, 3725, 3605, 3595, 59 };
		// 3600 shows 1小時0秒: zero minutes are dropped but zero seconds are kept; 3595 is 59 minutes
		// 55 seconds.
		String[] shown = { "1小時0秒", "1小時2分5秒", "1小時5秒", "59分55秒", "59秒" };
		for (int i = 0; i < seconds.length; i++) {
			assertEquals("剩餘時間：" + shown[i], timeLeftShownFor(seconds[i]));
		}
		device.waitSeconds(1);
		// One second after the 59-second case, the countdown shows 58.
		assertEquals("剩餘時間：58秒", timeLeft());
	}
}
