/*
 * Robolectric tests of the static Plugin calls that a Unity game makes, each run on a fresh device
 * set up by SdkTestCase. Effects are read back after device.settle or waitSeconds, from the
 * content view, the SDK's log tag, the fake server's requests in order (through actions() and
 * data()), the alarm and notification shadows, and the intents handed to other apps.
 */
package com.elrenix.devsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixvalia.androidplugin.Plugin;
import com.ixvalia.androidplugin.TimeAlarmReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

public class PluginTest extends SdkTestCase {
	/** Job 1: the game starts full screen and hands its pauses and resumes to the SDK's heartbeat. */
	@Test
	public void startHandsTheLifecycleToTheSdk() {
		assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
				plugin.findViewById(android.R.id.content).getSystemUiVisibility());
		initOfferWall();
		// Support hands a mail intent to another app, which puts the game in the background, so
		// the 61 s wait is expected to add no beat to the one sent at init.
		Plugin.Support("Mei", "10", "2");
		device.settle();
		device.waitSeconds(61);
		assertEquals(1, Collections.frequency(actions(), "heartbeat_beat"));
		device.back();
		// Back brings the game to the front again, and the resume is expected to send a second
		// beat at once.
		assertEquals(2, Collections.frequency(actions(), "heartbeat_beat"));
	}

	/** Job 2: SetDebug turns the SDK's verbose log on and off. */
	@Test
	public void setDebugTurnsTheSdkLogOnAndOff() {
		Plugin.SetDebug(true);
		Plugin.ShowOfferWall();
		device.settle();
		Plugin.SetDebug(false);
		Plugin.ShowOfferWall();
		device.settle();
		// Both ShowOfferWall calls come before init, yet only one log line is expected: only the
		// call made while debug is on may log.
		assertEquals(1, ShadowLog.getLogsForTag("LSDevSDK").size());
		assertEquals("showOfferWall before init", ShadowLog.getLogsForTag("LSDevSDK").get(0).msg);
	}

	/** Job 3: SetRemoteDebug posts the phone's log lines to the server until it is turned off. */
	@Test
	public void setRemoteDebugPostsTheLogUntilStopped() {
		Plugin.SetDebug(true);
		initOfferWall();
		Plugin.SetRemoteDebug(true);
		device.settle();
		// The first logcat_log post is expected to hold the SDK's own heartbeat line, which is
		// written while debug is on.
		assertTrue(data(device.server, "logcat_log").get(0).contains("LSDevSDK: Heartbeat start"));
		Plugin.SetRemoteDebug(false);
		// The count is taken after remote debug is turned off, and three more seconds must add no
		// post, so a posting loop left running fails here.
		int posts = data(device.server, "logcat_log").size();
		device.waitSeconds(3);
		assertEquals(posts, data(device.server, "logcat_log").size());
	}

	/** Job 4: SetUsingLanguage switches the SDK screens and the currency name between zh and en; an unknown code keeps it. */
	@Test
	public void setUsingLanguageSwitchesTheSdkScreens() {
		initOfferWall();
		Plugin.SetUsingLanguage("en_us");
		// fr_fr is unknown, so the language must stay en from the call before, even on this zh-rTW
		// device.
		Plugin.SetUsingLanguage("fr_fr");
		assertEquals("Free Rewards 300 Coins", offerWallTitleAndFirstPrize());
		device.back();
		Plugin.SetUsingLanguage("zh_tw");
		assertEquals("免費獎勵 300 金幣", offerWallTitleAndFirstPrize());
	}

	/**
	 * Opens the offer wall and joins its head title with row 0's prize text; that row is built
	 * through the adapter, so no layout pass is needed.
	 */
	private String offerWallTitleAndFirstPrize() {
		Plugin.ShowOfferWall();
		device.settle();
		ListView list = (ListView)device.topActivity().findViewById(R.id.OfferWallList);
		TextView prize = (TextView)list.getAdapter().getView(0, null, list).findViewById(R.id.ItemPrize);
		return ((TextView)device.topActivity().findViewById(R.id.OfferWallHeadTitle)).getText() + " " + prize.getText();
	}

	/** Job 5: the app's version, package, name, IMEI and installed apps. */
	@Test
	public void appInfo() throws Exception {
		assertEquals("1.0", Plugin.GetVersionName());
		assertEquals(1, Plugin.GetVersionCode());
		assertEquals("com.ixvalia.androidplugin", Plugin.GetPackageName());
		assertEquals("DevSDK 範例", Plugin.GetAppName());
		assertEquals("356938035643809", Plugin.GetIMEI());
		device.install("com.elrenix.othergame");
		assertTrue(Plugin.IsAppInstalled("com.elrenix.othergame"));
		assertFalse(Plugin.IsAppInstalled("com.elrenix.missing"));
	}

	/** Job 6: ScheduleNotification sets alarms that show the notification under its id; CancelNotification clears them. */
	@Test
	public void scheduleNotificationShowsItAtItsTime() {
		// before and after bracket both calls, so an alarm set for now plus its delay in ms must
		// fall between them plus that delay; 60 s gives 60000 ms and 3600 s gives 3600000 ms.
		long before = System.currentTimeMillis();
		Plugin.ScheduleNotification(R.drawable.icon, "Gift", "A gift waits", 60);
		// This overload files the notification under id 7; the first call gives no id, and the
		// id-less CancelNotification clears it later.
		Plugin.ScheduleNotification(7, R.drawable.icon, "Daily", "Come back", 3600);
		long after = System.currentTimeMillis();
		ShadowAlarmManager alarms = shadowOf((AlarmManager)plugin.getSystemService(Context.ALARM_SERVICE));
		assertEquals(2, alarms.getScheduledAlarms().size());
		ScheduledAlarm gift = alarms.peekNextScheduledAlarm();
		assertTrue(gift.triggerAtTime >= before + 60000 && gift.triggerAtTime <= after + 60000);
		// The receiver is called directly with the alarm's saved intent, so that intent alone must
		// carry the title and the text.
		new TimeAlarmReceiver().onReceive(plugin, shadowOf(gift.operation).getSavedIntent());
		Notification shown = shadowOf((NotificationManager)plugin.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Gift", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("A gift waits", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Without an id, only the gift alarm may go; the daily one must remain next, with its own
		// trigger time.
		Plugin.CancelNotification();
		long daily = alarms.peekNextScheduledAlarm().triggerAtTime;
		assertTrue(daily >= before + 3600000 && daily <= after + 3600000);
		new TimeAlarmReceiver().onReceive(plugin, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
		// Two notifications are expected, so the daily one under id 7 must not replace the gift's.
		assertEquals(2, shadowOf((NotificationManager)plugin.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
		Plugin.CancelNotification(7);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	/** Job 7: SetUID puts the uid on the SDK's requests, the analytics tracker and Tapjoy's offer wall. */
	@Test
	public void setUidReachesServerAnalyticsAndTapjoy() {
		initOfferWall();
		Plugin.SetUID("player-42");
		Plugin.ShowOfferWall();
		device.settle();
		List<sdkserver.SdkServer.Received> requests = device.server.requests;
		// The first request is sent at init, before SetUID, so it must lack the uid; the last one,
		// from ShowOfferWall, must carry it.
		assertFalse(requests.get(0).user().equals("player-42"));
		assertEquals("player-42", requests.get(requests.size() - 1).user());
		assertEquals("player-42", GoogleAnalytics.getInstance(plugin).newTracker("UA-12345678-1").get("&uid"));
		TapjoyController.showOfferWall();
		device.settle();
		// The offer wall runs in another app, and the intent that opens it must carry the uid as
		// user_id.
		assertEquals("player-42", device.otherApps.get(0).getStringExtra("user_id"));
	}

	/** Job 26: CurrencyUpdate and WinRateUpdate give the SDK the game's coins and win rate. */
	@Test
	public void currencyAndWinRateReachTheSdk() {
		initOfferWall();
		Plugin.CurrencyUpdate("123456");
		Plugin.WinRateUpdate("87.5");
		assertEquals(123456, LSDevSDK.listener.getCoin());
		assertEquals(87.5, LSDevSDK.listener.getWinRate(), 0);
	}
}
