/*
 * Tests the daily contribution screen, its leaderboard, the support-us screen and the lobby pop-up
 * by tapping through the UI and shifting the server clock. playStore() returns a PlayStoreBilling
 * built on an empty JSONObject that records each SKU asked for a buy intent, so the tests can
 * check which product was requested without completing a purchase. serverDayEndsIn places the
 * server so that its local day ends a chosen number of seconds from now, and the tests read the
 * shown texts, saved preferences, scheduled alarms and server actions.
 */
package com.elrenix.devsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBilling;
import com.ixvalia.androidplugin.Plugin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ContributionTest extends SdkTestCase {
	/**
	 * SKUs in the order getBuyIntent was called.
	 */
	private final List<String> buyAsked = new ArrayList<String>();

	@Override
	protected PlayStoreBilling playStore() {
		return new PlayStoreBilling(new JSONObject()) {
			@Override
			public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) throws RemoteException {
				buyAsked.add(sku);
				return super.getBuyIntent(v, pkg, sku, type, payload);
			}
		};
	}

	private void serverDayEndsIn(long seconds) {
		ZoneId zone = ZoneId.systemDefault();
		// Takes away the current offset to get the unshifted time, so calling this again replaces
		// the shift instead of adding to it.
		long now = device.server.now() - device.server.clockOffsetSeconds;
		// The new offset puts server time at that date's local midnight minus seconds; with
		// seconds 3600, the server stands at 23:00 on the day before.
		device.server.clockOffsetSeconds = LocalDate.of(2030, 1, 1).atStartOfDay(zone).toEpochSecond() - seconds - now;
	}

	private void openContribution() {
		initOfferWall();
		Plugin.ShowOfferWall();
		device.settle();
		device.tap("OfferWallSignButton", 0);
	}

	private String texts() {
		// Removes bracketed parts of the screen dump and folds all whitespace to single spaces, so
		// the checks can match plain phrases.
		return device.screen().replaceAll("\\[[^]]*]", "").replaceAll("\\s+", " ");
	}

	private String text(int id) {
		return ((TextView)device.topActivity().findViewById(id)).getText().toString();
	}

	/** Job 14: the contribution screen shows the server's info and prize tiers; signing pays, reminds and saves the next sign time; a screen turned away starts no countdown. */
	@Test
	public void signingTheContributionPaysThePrizeAndSetsTheReminder() {
		openContribution();
		assertTrue(texts().contains("今日：0 點，第 -- 名 昨日：30 點，第 4 名"));
		assertEquals("今日簽到獎勵：50 金幣", text(R.id.OfferWallContributionPrizeText));
		assertEquals("簽到", text(R.id.OfferWallContributionSignButton));
		device.tap("OfferWallContributionPrizeExplainIcon", 0);
		assertTrue(texts().contains("第 1 名：32 金幣 第 2 名：16 金幣 第 3 名：3 金幣 第 4 至 10 名：1 金幣 第 11 至 50 名：0 金幣 其他貢獻者：0 金幣"));
		device.pressDialog("positive");
		// With an hour left in the server day, signing should set the next sign time to about now
		// plus 3600.
		serverDayEndsIn(3600);
		device.tap("OfferWallContributionSignButton", 0);
		assertEquals(List.of("50"), sent("OnAddCoin"));
		int next = PreferenceManager.getDefaultSharedPreferences(device.app).getInt("nextSignAvailableTime", 0);
		// Allows 2 seconds of drift between signing and this check.
		assertTrue(Math.abs(next - Util.getCurrentTimeStamp() - 3600) <= 2);
		ScheduledAlarm alarm = shadowOf((AlarmManager)device.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals("contribution", shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"));
		// The reminder repeats daily and is set for local noon within the first day after the next
		// sign time.
		assertEquals(86400000L, alarm.interval);
		assertTrue(alarm.triggerAtTime / 1000 >= next && alarm.triggerAtTime / 1000 < next + 86400);
		assertEquals(LocalTime.NOON, LocalTime.ofInstant(Instant.ofEpochMilli(alarm.triggerAtTime), ZoneId.systemDefault()));
		device.pressDialog("positive");
		assertTrue(texts().contains("今日：10 點，第 5 名"));
		assertEquals("已簽到", text(R.id.OfferWallContributionSignButton));

		// Counts info requests so far, so the assertion below only counts those from the rotations
		// and the rollover.
		int infos = Collections.frequency(actions(), "contribution_info");
		serverDayEndsIn(3);
		// Both rotations happen while holding the server's monitor, before settle lets the screens
		// run.
		synchronized (device.server) {
			device.rotate();
			device.rotate();
		}
		device.settle();
		device.server.clockOffsetSeconds += 5;
		device.waitSeconds(5);
		// Three more requests fit one from each recreated screen plus one when the day rolls over;
		// any more would come from a countdown left by a destroyed screen.
		assertEquals(infos + 3, Collections.frequency(actions(), "contribution_info"));
	}

	/** Rule: the time left leaves out zero hours and minutes, counts down, and a new day starts at the server's midnight. */
	@Test
	public void timeLeftLeavesOutZeroHoursAndMinutes() {
		// 3750 seconds is 1 hour, 2 minutes and 30 seconds, so the minutes are shown.
		serverDayEndsIn(3750);
		openContribution();
		assertTrue(text(R.id.OfferWallContributionMyInfoTimeLeft).matches("今日剩餘時間：1小時2分\\d+秒"));
		device.waitSeconds(120);
		// 120 seconds later, 3630 are left, which is 1 hour, 0 minutes and 30 seconds, so the zero
		// minutes are left out.
		assertTrue(text(R.id.OfferWallContributionMyInfoTimeLeft).matches("今日剩餘時間：1小時\\d+秒"));
		serverDayEndsIn(59);
		device.back();
		device.tap("OfferWallSignButton", 0);
		assertTrue(text(R.id.OfferWallContributionMyInfoTimeLeft).matches("今日剩餘時間：\\d+秒"));
		device.server.clockOffsetSeconds += 60;
		device.waitSeconds(60);
		// The clock shift and the wait together carry the server about a minute past midnight, so
		// a new day shows 23 hours and 50-odd minutes.
		assertTrue(text(R.id.OfferWallContributionMyInfoTimeLeft).matches("今日剩餘時間：23小時5\\d分\\d+秒"));
	}

	/** Job 15: the leaderboard lists the server's ranks under a header row. */
	@Test
	public void leaderboardListsTheServersRanks() {
		openContribution();
		device.tap("OfferWallContributionMyInfoLeaderboardButton", 0);
		assertTrue(device.topActivity() instanceof OfferWallContributionLeaderboardActivity);
		assertTrue(texts().endsWith(" 排行榜 名次 名稱 貢獻度 1 Alice 120P 2 Bob 80P 3 Chen 45P 4 Dana 20P 5 Emil 5P "));
	}

	/** Job 16: support us pays the donate product, shares, shows an ad and rates; each button locks for 60 s. */
	@Test
	public void supportUsButtonsActAndLockForAMinute() {
		openContribution();
		device.tap("OfferWallContributionSupportButton", 0);
		assertTrue(device.topActivity() instanceof OfferWallSupportUsActivity);
		device.waitSeconds(1);
		device.tap("OfferWallSupportUsPayButton", 0);
		assertEquals(List.of("donate_1"), buyAsked);
		device.tap("OfferWallSupportUsSeeAdButton", 0);
		device.tap("OfferWallSupportUsRateButton", 0);
		// Rate opens the store details page for this app's own package; the ad button opens no
		// other app, so share becomes the second entry.
		assertTrue(device.otherApps.get(0).getDataString().endsWith("details?id=" + device.app.getPackageName()));
		device.back();
		device.tap("OfferWallSupportUsShareButton", 0);
		assertEquals(Intent.ACTION_CHOOSER, device.otherApps.get(1).getAction());
		device.back();
		// Thirty seconds into the 60-second lock, each button is disabled and shows the seconds
		// left.
		device.waitSeconds(30);
		int[] buttons = { R.id.OfferWallSupportUsPayButton, R.id.OfferWallSupportUsShareButton, R.id.OfferWallSupportUsSeeAdButton, R.id.OfferWallSupportUsRateButton };
		for (int id : buttons) {
			assertFalse(device.topActivity().findViewById(id).isClickable());
			assertEquals("30", text(id));
		}
		device.waitSeconds(30);
		for (int id : buttons) {
			assertTrue(device.topActivity().findViewById(id).isClickable());
			assertEquals("前往", text(id));
		}
		assertTrue(actions().contains("ad_show"));
		// The base store never completes the donation, so no purchase is reported.
		assertFalse(actions().contains("purchase_complete"));
	}

	/** Job 19: the lobby pop-up offers the contribution until it is signed; confirming opens it. */
	@Test
	public void lobbyPopupOffersTheContributionUntilSigned() {
		initOfferWall();
		assertEquals("", Plugin.GetLobbyPopupMessage(false));
		// The fields are message, confirm text, cancel text and the target screen id, joined by
		// <sp>.
		String popup = "每日獎勵已經準備好了，快回來簽到領取吧！<sp>確定<sp>取消<sp>contribution";
		assertEquals(popup, Plugin.GetLobbyPopupMessage(true));
		Plugin.GetLobbyPopupMessage("Game", "OnLobby", true);
		device.settle();
		assertEquals(List.of(popup), sent("OnLobby"));
		Plugin.ConfirmLobbyPopupMessage();
		device.settle();
		assertTrue(device.topActivity() instanceof OfferWallContributionActivity);
		serverDayEndsIn(3600);
		device.tap("OfferWallContributionSignButton", 0);
		// Once signed, the pop-up message is empty again.
		assertEquals("", Plugin.GetLobbyPopupMessage(true));
	}
}
