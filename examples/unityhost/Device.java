/*
 * Part of the Unity host example (Unity itself is not rebuilt): the phone that the game runs on,
 * under Robolectric. It starts the SDK server stand-in and points API at it, installs the other
 * stand-ins (Play Store billing, the signed-in Google account, the survey panel, the log buffer),
 * launches Plugin as Unity's player launches its main activity, and plays the activity manager,
 * the alarm manager, the Play Store and the user: screens started by the app are launched on a
 * stack, finished ones return their results, alarms go off as the clock runs, apps get installed,
 * and taps, dialog buttons and back reach the screen on top.
 */
package unityhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBilling;
import com.elrenix.devsdk.API;
import com.google.android.gms.common.api.SignedInAccount;
import com.google.android.gms.plus.model.people.SimplePerson;
import com.ixvalia.androidplugin.Plugin;
import com.pollfish.Pollfish;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import sdkserver.SdkServer;

public class Device {
	public static final File DATA = new File("stubs/sdkserver/data.json");

	public final SdkServer server;
	public final Application app;
	/** Intents for other apps (store, mail, share targets, Tapjoy's wall ...), in order. */
	public final List<Intent> otherApps = new ArrayList<Intent>();
	private final List<Screen> stack = new ArrayList<Screen>();
	/** AsyncTasks handed to the pool and not yet done (a task handed to an idle worker is not "active" yet). */
	private final AtomicInteger tasks = new AtomicInteger();
	/**
	 * When each alarm is due on the clock that wait moves (elapsed realtime), worked out when it is
	 * first seen: the app sets wall clock times from System.currentTimeMillis(), which under
	 * Robolectric follows the real clock and not the looper's.
	 */
	private final Map<ScheduledAlarm, Long> alarmsDue = new IdentityHashMap<ScheduledAlarm, Long>();

	/** One entry of the back stack: an app screen, or another app's (controller null). */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
		Activity caller;
	}

	/**
	 * The phone as its owner set it up: a Taiwan region (the test or host picks the qualifiers),
	 * the manifest's permissions granted at install, the Play Store, a signed-in Google account
	 * with a few people, a survey panel that has a survey worth 40 cents, and an IMEI. It has been
	 * up for an hour.
	 */
	public Device(PlayStoreBilling billing) throws Exception {
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		server = new SdkServer(DATA);
		server.start(0);
		API.url = server.url();
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					tasks.decrementAndGet();
				}
			});
		});

		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);

		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);

		SignedInAccount account = new SignedInAccount("112233445566778899001", "Mei Lin",
				"http://127.0.0.1/avatar/mei.png", "mei.lin@example.com", "token-mei");
		account.people.add(new SimplePerson("100000000000000000001", "Wei Chen", "http://127.0.0.1/avatar/wei.png"));
		account.people.add(new SimplePerson("100000000000000000002", "Yu Ting", "http://127.0.0.1/avatar/yu.png"));
		account.people.add(new SimplePerson("100000000000000000003", "Hao Wang", "http://127.0.0.1/avatar/hao.png"));
		SignedInAccount.current = account;

		Pollfish.surveyPrice = 40;
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

		String buffer = System.getenv("LOGCAT_BUFFER");
		if (buffer != null) {
			new FileOutputStream(buffer).close();
			ShadowLog.stream = new PrintStream(new FileOutputStream(buffer, true), true);
		}
	}

	/** The products of the server's data file, which the Play Store sells too. */
	public static JSONObject products() throws Exception {
		String data = new String(Files.readAllBytes(DATA.toPath()), "UTF-8");
		return new JSONObject(data).getJSONArray("apps").getJSONObject(0).getJSONObject("products");
	}

	/** The Play Store billing stand-in, with those products. */
	public static PlayStoreBilling playStore() throws Exception {
		return new PlayStoreBilling(products());
	}

	/** Launches the game's main activity, as Unity's player does when the app starts. */
	public Plugin launchGame() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch(intent, null, -1);
		settle();
		return (Plugin)stack.get(0).controller.get();
	}

	private void launch(Intent intent, Activity caller, int requestCode) {
		Screen screen = new Screen();
		screen.intent = intent;
		screen.caller = caller;
		screen.requestCode = requestCode;
		Screen below = top();
		if (below != null && below.controller != null) {
			below.controller.pause();
		}
		stack.add(screen);
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			screen.controller = Robolectric.buildActivity(cls, intent).setup();
		} catch (Exception e) {
			throw new IllegalStateException("cannot launch " + intent, e);
		}
		if (below != null && below.controller != null) {
			below.controller.stop();
		}
	}

	private Screen top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** The app screen on top, or null while another app is in front. */
	public Activity topActivity() {
		Screen top = top();
		return top == null || top.controller == null ? null : top.controller.get();
	}

	/**
	 * Lets the main looper and the background tasks run until nothing is left to do now, with the
	 * clock standing; then starts the screens that were asked for and closes the finished ones.
	 */
	public void settle() {
		int quiet = 0;
		for (int i = 0; i < 3000 && quiet < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			noteAlarms();
			if (tasks.get() > 0 || updateStack()) {
				quiet = 0;
			} else {
				quiet++;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Lets the clock run, one second at a time; each alarm whose time has come goes off. */
	public void waitSeconds(double seconds) {
		for (long ms = Math.round(seconds * 1000); ms > 0; ms -= 1000) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 1000)));
			settle();
			for (ScheduledAlarm alarm; (alarm = dueAlarm()) != null; settle()) {
				long due = alarmsDue.get(alarm);
				alarms().fireAlarm(alarm);
				for (ScheduledAlarm again : alarms().getScheduledAlarms()) {
					if (again.operation == alarm.operation && alarm.interval > 0 && !alarmsDue.containsKey(again)) {
						alarmsDue.put(again, due + alarm.interval);
					}
				}
			}
		}
	}

	private ScheduledAlarm dueAlarm() {
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (alarmsDue.get(alarm) <= SystemClock.elapsedRealtime()) {
				return alarm;
			}
		}
		return null;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
	}

	private void noteAlarms() {
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
			alarmsDue.putIfAbsent(alarm, wallClock ? alarm.triggerAtTime - System.currentTimeMillis() + SystemClock.elapsedRealtime() : alarm.triggerAtTime);
		}
	}

	private boolean updateStack() {
		boolean changed = false;
		Activity current = topActivity();
		ShadowActivity.IntentForResult started;
		while (current != null && (started = shadowOf(current).getNextStartedActivityForResult()) != null) {
			shadowOf(app).getNextStartedActivity();
			ComponentName component = started.intent.getComponent();
			if (component != null && component.getPackageName().equals(app.getPackageName())) {
				launch(started.intent, current, started.requestCode);
			} else {
				Screen other = new Screen();
				other.intent = started.intent;
				other.caller = current;
				other.requestCode = started.requestCode;
				if (current != null) {
					stack.get(stack.size() - 1).controller.pause().stop();
				}
				stack.add(other);
				otherApps.add(started.intent);
			}
			current = topActivity();
			changed = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen screen = stack.get(i);
			if (screen.controller != null && screen.controller.get().isFinishing()) {
				close(i, shadowOf(screen.controller.get()).getResultCode(), shadowOf(screen.controller.get()).getResultIntent());
				changed = true;
			}
		}
		return changed;
	}

	/** Removes a screen; the caller gets its result and the screen below comes back. */
	private void close(int index, int resultCode, Intent data) {
		Screen screen = stack.remove(index);
		boolean wasTop = index == stack.size();
		if (screen.controller != null) {
			screen.controller.pause();
		}
		if (screen.requestCode >= 0 && screen.caller != null) {
			shadowOf(screen.caller).receiveResult(screen.intent, resultCode, data);
		}
		Screen below = top();
		if (wasTop && below != null && below.controller != null && !below.controller.get().isFinishing()) {
			below.controller.restart().resume();
		}
		if (screen.controller != null) {
			screen.controller.stop().destroy();
		}
	}

	/** The dialog showing over the top screen, if any. */
	public Dialog dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Context owner = dialogs.get(i).getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
				owner = ((ContextWrapper)owner).getBaseContext();
			}
			if (dialogs.get(i).isShowing() && owner == topActivity()) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	/**
	 * Taps a view of the top screen by its id name; in a list, the row at index. As a finger, it
	 * reaches only a shown, enabled view that takes taps, with no dialog over the screen.
	 */
	public void tap(String idName, int index) {
		Activity activity = topActivity();
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		View view = activity == null || id == 0 ? null : activity.findViewById(id);
		if (view == null || !view.isShown()) {
			throw new IllegalArgumentException("no view " + idName + " on the screen");
		}
		if (dialog() != null) {
			throw new IllegalStateException("a dialog is open over " + idName);
		}
		if (!view.isEnabled() || !(view.isClickable() || view instanceof AdapterView)) {
			throw new IllegalStateException(idName + " takes no taps now");
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>)view;
			list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
		} else {
			view.performClick();
		}
		settle();
	}

	/** Presses a button of the open dialog: positive, negative or neutral. */
	public void pressDialog(String which) {
		Dialog dialog = dialog();
		if (!(dialog instanceof AlertDialog)) {
			throw new IllegalStateException("no dialog with buttons is open");
		}
		int button = which.equals("positive") ? AlertDialog.BUTTON_POSITIVE
				: which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
		((AlertDialog)dialog).getButton(button).performClick();
		settle();
	}

	/** The back key: a cancelable dialog closes first; another app returns "cancelled". */
	public void back() {
		Dialog dialog = dialog();
		Screen top = top();
		if (dialog != null) {
			if (shadowOf(dialog).isCancelable()) {
				dialog.cancel();
			}
		} else if (top != null && top.controller == null) {
			close(stack.size() - 1, Activity.RESULT_CANCELED, null);
		} else if (top != null) {
			top.controller.get().onBackPressed();
		}
		settle();
	}

	/** The phone turns: Android destroys the top screen and makes it again, without settling. */
	public void rotate() {
		top().controller.recreate();
	}

	/** The other app in front finishes its task with RESULT_OK. */
	public void done() {
		Screen top = top();
		if (top == null || top.controller != null) {
			throw new IllegalStateException("no other app is in front");
		}
		close(stack.size() - 1, Activity.RESULT_OK, new Intent());
		settle();
	}

	/**
	 * The user installs an app. The two share apps that the SDK looks for answer the share intents
	 * that it sends them.
	 */
	public void install(String packageName) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.installPackage(info);
		packages.setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
		IntentFilter share = packageName.equals("com.twitter.android") ? new IntentFilter(Intent.ACTION_SEND, "text/plain")
				: packageName.equals("com.facebook.katana") ? new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY") : null;
		if (share != null) {
			ComponentName activity = new ComponentName(packageName, packageName + ".Share");
			share.addCategory(Intent.CATEGORY_DEFAULT);
			packages.addActivityIfNotPresent(activity);
			packages.addIntentFilterForActivity(activity, share);
		}
		settle();
	}

	/** The Play Store's install referrer broadcast to the game, URL-encoded as the store sends it. */
	public void referrer(String referrer) throws Exception {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", URLEncoder.encode(referrer, "UTF-8")));
		settle();
	}

	/** What the user sees: the screen on top with its visible texts, and the open dialog. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Screen top = top();
		if (top == null) {
			return "screen: none\n";
		}
		if (top.controller == null) {
			out.append("screen: another app: ").append(top.intent).append("\n");
		} else {
			out.append("screen: ").append(top.controller.get().getClass().getSimpleName()).append("\n");
			texts(top.controller.get().getWindow().getDecorView(), "  ", out);
		}
		Dialog dialog = dialog();
		if (dialog instanceof ProgressDialog) {
			out.append("dialog: (progress) ").append(shadowOf((AlertDialog)dialog).getMessage()).append("\n");
		} else if (dialog instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog)dialog;
			out.append("dialog: ").append(shadowOf(alert).getTitle()).append(": ").append(shadowOf(alert).getMessage());
			int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };
			String[] names = { "positive", "negative", "neutral" };
			for (int i = 0; i < 3; i++) {
				if (alert.getButton(buttons[i]) != null && alert.getButton(buttons[i]).getVisibility() == View.VISIBLE) {
					out.append(" [").append(names[i]).append(": ").append(alert.getButton(buttons[i]).getText()).append("]");
				}
			}
			out.append("\n");
		}
		return out.toString();
	}

	private void texts(View view, String indent, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? app.getResources().getResourceEntryName(view.getId()) : null;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
			out.append(indent).append(name == null ? "" : "[" + name + "] ").append(((TextView)view).getText()).append("\n");
		} else if (name != null && view.isClickable() && !(view instanceof ViewGroup)) {
			out.append(indent).append("[").append(name).append("] (image)\n");
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>)view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				out.append(indent).append("[").append(name).append(" ").append(i).append("]\n");
				texts(list.getAdapter().getView(i, null, list), indent + "    ", out);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				texts(((ViewGroup)view).getChildAt(i), indent, out);
			}
		}
	}

	public void shutdown() {
		server.stop();
	}
}
