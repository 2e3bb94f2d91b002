/*
 * Tests local notifications: Plugin registration and cancellation, NotificationTask.schedule's
 * trigger arithmetic, and NotificationController's saved task list and request-code counter.
 * alarms() reads Robolectric's shadow AlarmManager and maps each task id to its alarm, keeping
 * only alarms whose PendingIntent targets NotificationTaskReceiver. Firing alarms, the boot
 * broadcast and the notifications shown are then checked against the saved tasks.
 */
package com.elrenix.devsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.ixvalia.androidplugin.Plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationTest extends SdkTestCase {
	/** Job 24: RegisterNotification schedules tasks; their alarms show them, repeats stay, boot reschedules, CancelNotification(String) removes. */
	@Test
	public void registeredNotificationsAreShownRepeatedAndCancelled() {
		// In milliseconds, to match alarm trigger times.
		long now = Util.getCurrentTimeStamp() * 1000L;
		// The last two arguments are a delay and a repeat interval in seconds; 0 means a one-shot.
		Plugin.RegisterNotification("gift", "icon", "Gift", "Your gift is ready", 3600, 0);
		Plugin.RegisterNotification("daily", "icon", "Daily", "Come back", 60, 86400);
		device.settle();
		ScheduledAlarm gift = alarms().get("gift");
		ScheduledAlarm daily = alarms().get("daily");
		assertAround(now + 3600000, gift.triggerAtTime);
		assertEquals(0, gift.interval);
		assertAround(now + 60000, daily.triggerAtTime);
		assertEquals(86400000, daily.interval);

		// After firing, the one-shot gift task is removed and the repeating daily task stays with
		// one completion.
		alarmManager().fireAlarm(gift);
		alarmManager().fireAlarm(daily);
		device.settle();
		List<Notification> shown = shadowOf((NotificationManager)plugin.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals("Gift", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your gift is ready", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.icon, shown.get(0).getSmallIcon().getResId());
		assertEquals("Daily", shown.get(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertNull(NotificationController.findNotificationTaskById("gift"));
		assertEquals(1, NotificationController.findNotificationTaskById("daily").getCompleteCount());

		((AlarmManager)plugin.getSystemService(Context.ALARM_SERVICE)).cancel(daily.operation);
		plugin.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		device.settle();
		assertEquals(List.of("daily"), List.copyOf(alarms().keySet()));
		assertEquals(daily.triggerAtTime, alarms().get("daily").triggerAtTime);

		Plugin.CancelNotification("daily");
		device.settle();
		assertEquals(0, alarms().size());
		assertNull(NotificationController.findNotificationTaskById("daily"));
	}

	/** NotificationTask.schedule: a one-shot alarm at triggerTime; a fired repeating task skips ahead to the first trigger at or after now. */
	@Test
	public void scheduleSetsOneShotsAndSkipsFiredRepeatsAhead() {
		int now = Util.getCurrentTimeStamp();
		new NotificationTask(1, "once", "icon", "T", "M", now + 100, 0, 0).schedule(plugin);
		// Never fired (count 0), so the past trigger is kept as it is.
		new NotificationTask(2, "unfired", "icon", "T", "M", now - 130, 60, 0).schedule(plugin);
		// Fired once, so it skips ahead in 60-second steps: now-130 plus 180 gives now+50, the
		// first trigger at or after now.
		new NotificationTask(3, "late", "icon", "T", "M", now - 130, 60, 1).schedule(plugin);
		// Fired, but its trigger is already in the future, so it stays at now+30.
		new NotificationTask(4, "ahead", "icon", "T", "M", now + 30, 60, 1).schedule(plugin);

		Map<String, ScheduledAlarm> alarms = alarms();
		assertEquals((now + 100) * 1000L, alarms.get("once").triggerAtTime);
		assertEquals(0, alarms.get("once").interval);
		assertEquals((now - 130) * 1000L, alarms.get("unfired").triggerAtTime);
		assertEquals((now + 50) * 1000L, alarms.get("late").triggerAtTime);
		assertEquals(60000, alarms.get("late").interval);
		assertEquals((now + 30) * 1000L, alarms.get("ahead").triggerAtTime);
	}

	/** NotificationController: saved tasks are read back, an existing id is replaced, empty or null fields are ignored, all is saved. */
	@Test
	public void controllerReadsReplacesIgnoresAndSaves() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(plugin);
		// A pre-saved task and a request-code counter of 8 are read back when the controller
		// loads.
		preferences.edit().putString("notification", new Gson().toJson(List.of(new NotificationTask(7, "saved", "icon", "Saved", "M", 2000000000, 0, 0))))
				.putInt("notificationRequestCode", 8).commit();
		Plugin.RegisterNotification("gift", "icon", "Gift", "M", 60, 0);
		// Replaces the first gift; the two gift registrations take codes 8 and 9, so the
		// replacement has 9 and the counter ends at 10.
		Plugin.RegisterNotification("gift", "icon", "Bigger gift", "M", 120, 0);
		Plugin.RegisterNotification("empty", "", "Empty", "M", 60, 0);
		Plugin.RegisterNotification("null", "icon", null, "M", 60, 0);
		device.settle();

		assertEquals("Saved", NotificationController.findNotificationTaskById("saved").getTitle());
		assertNull(NotificationController.findNotificationTaskById("empty"));
		assertNull(NotificationController.findNotificationTaskById("null"));
		// Only the replacing gift has an alarm; the loaded task is not scheduled here.
		assertEquals(1, alarmManager().getScheduledAlarms().size());
		assertEquals(9, shadowOf(alarms().get("gift").operation).getRequestCode());
		NotificationTask[] saved = new Gson().fromJson(preferences.getString("notification", ""), NotificationTask[].class);
		assertEquals(2, saved.length);
		// The replaced task is saved after the loaded one.
		assertEquals("Bigger gift", saved[1].getTitle());
		assertEquals(9, saved[1].getRequestCode());
		assertEquals(10, preferences.getInt("notificationRequestCode", 0));
	}

	private static void assertAround(long expected, long actual) {
		// Allows the alarm up to 5 seconds late, never early.
		assertTrue(actual + " is not " + expected, actual >= expected && actual <= expected + 5000);
	}

	private ShadowAlarmManager alarmManager() {
		return shadowOf((AlarmManager)plugin.getSystemService(Context.ALARM_SERVICE));
	}

	private Map<String, ScheduledAlarm> alarms() {
		Map<String, ScheduledAlarm> alarms = new HashMap<String, ScheduledAlarm>();
		for (ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent().getClassName().equals(NotificationTaskReceiver.class.getName())) {
				alarms.put(intent.getStringExtra("id"), alarm);
			}
		}
		return alarms;
	}
}
