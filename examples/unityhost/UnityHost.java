/*
 * The Unity host example. Unity is the host that loads this plug-in and is not rebuilt: this plays
 * its part. It starts the phone (Device: the SDK server stand-in and the other stand-ins, under
 * Robolectric), launches Plugin as Unity's player launches the game's main activity, then runs
 * the game's calls from a text file, one a line:
 *
 *   Method arg ...     calls Plugin's public static method of that name, as Unity's
 *                      AndroidJavaClass.CallStatic does; "quoted text" is one String argument,
 *                      a,b,c is a String[]
 *   tap <view id name> [row]   dialog positive|negative|neutral   back   wait <seconds>   screen
 *   install <package>   done   referrer <text>
 *                      what the user, another app or the Play Store does on the phone
 *   requests           the requests that the SDK's server received since the last "requests"
 *
 * After each line the main looper and background tasks run; every UnitySendMessage, every
 * notification and every return value is printed. Run: mvn -q test-compile exec:exec -Dcalls=examples/session.txt
 */
package unityhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixvalia.androidplugin.Plugin;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class UnityHost {
	public static void main(String[] args) {
		System.setProperty("unityhost.calls", args[0]);
		Result result = new JUnitCore().run(UnityHost.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("host stopped: " + failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception {
		Device device = new Device(Device.playStore());
		try {
			device.launchGame();
			print(device);
			for (String line : Files.readAllLines(Paths.get(System.getProperty("unityhost.calls")), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				try {
					run(device, words(line));
				} catch (Exception e) {
					Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
					System.out.println("  error: " + cause);
				}
				print(device);
			}
		} finally {
			device.shutdown();
		}
	}

	private static void run(Device device, List<String> words) throws Exception {
		String name = words.get(0);
		List<String> args = words.subList(1, words.size());
		if (name.equals("tap")) {
			device.tap(args.get(0), args.size() > 1 ? Integer.parseInt(args.get(1)) : 0);
		} else if (name.equals("dialog")) {
			device.pressDialog(args.get(0));
		} else if (name.equals("back")) {
			device.back();
		} else if (name.equals("wait")) {
			for (double left = Double.parseDouble(args.get(0)); left > 0; left--) {
				device.waitSeconds(Math.min(left, 1));
				print(device);
			}
		} else if (name.equals("screen")) {
			System.out.print(device.screen());
		} else if (name.equals("install")) {
			device.install(args.get(0));
		} else if (name.equals("done")) {
			device.done();
		} else if (name.equals("referrer")) {
			device.referrer(String.join(" ", args));
		} else if (name.equals("requests")) {
			for (; requestsShown < device.server.requests.size(); requestsShown++) {
				SdkServer.Received request = device.server.requests.get(requestsShown);
				System.out.println("  request: " + request.action() + " user=" + request.user() + " data=" + request.data());
			}
		} else {
			Object value = call(name, args);
			device.settle();
			if (value != NO_VALUE) {
				System.out.println("  = " + value);
			}
		}
	}

	private static final Object NO_VALUE = new Object();

	/** Picks the overload that takes these words; an unquoted number prefers a number parameter. */
	private static Object call(String name, List<String> args) throws Exception {
		List<Method> methods = new ArrayList<Method>();
		for (Method method : Plugin.class.getMethods()) {
			if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == args.size()) {
				methods.add(method);
			}
		}
		methods.sort((a, b) -> strings(a) - strings(b));
		for (Method method : methods) {
			Object[] values = new Object[args.size()];
			boolean fits = true;
			for (int i = 0; i < values.length && fits; i++) {
				values[i] = convert(args.get(i), method.getParameterTypes()[i]);
				fits = values[i] != null || (args.get(i).equals("null") && !method.getParameterTypes()[i].isPrimitive());
			}
			if (fits) {
				Object value = method.invoke(null, values);
				return method.getReturnType() == void.class ? NO_VALUE : value;
			}
		}
		throw new NoSuchMethodException("Plugin." + name + " with " + args.size() + " arguments " + args);
	}

	private static int strings(Method method) {
		int count = 0;
		for (Class<?> type : method.getParameterTypes()) {
			count += type == String.class || type == String[].class ? 1 : 0;
		}
		return count;
	}

	private static Object convert(String word, Class<?> type) {
		boolean quoted = word.length() >= 2 && word.startsWith("\"") && word.endsWith("\"");
		String text = quoted ? word.substring(1, word.length() - 1) : word;
		if (type == String.class) {
			return word.equals("null") ? null : text;
		}
		if (type == String[].class) {
			return text.isEmpty() ? new String[0] : text.split(",");
		}
		if (quoted) {
			return null;
		}
		try {
			if (type == int.class) return Integer.valueOf(text);
			if (type == long.class) return Long.valueOf(text);
			if (type == double.class) return Double.valueOf(text);
			if (type == boolean.class && (text.equals("true") || text.equals("false"))) return Boolean.valueOf(text);
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}

	private static List<String> words(String line) {
		List<String> words = new ArrayList<String>();
		Matcher matcher = Pattern.compile("\"[^\"]*\"|\\S+").matcher(line);
		while (matcher.find()) {
			words.add(matcher.group());
		}
		return words;
	}

	private static int otherAppsShown = 0;
	private static int requestsShown = 0;
	private static final Set<Notification> notificationsShown = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());

	/** Every message the plug-in sent to the game, every other app it opened and every notification it posted, since the last print. */
	private static void print(Device device) {
		NotificationManager notifications = (NotificationManager)device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			if (notificationsShown.add(notification)) {
				System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		for (; otherAppsShown < device.otherApps.size(); otherAppsShown++) {
			Intent intent = device.otherApps.get(otherAppsShown);
			StringBuilder extras = new StringBuilder();
			for (String key : intent.getExtras() == null ? new TreeSet<String>() : new TreeSet<String>(intent.getExtras().keySet())) {
				extras.append(" ").append(key).append("=").append(String.valueOf(intent.getExtras().get(key)).replace("\n", "\\n"));
			}
			System.out.println("  opens another app: " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()) + extras);
		}
		synchronized (UnityPlayer.messages) {
			for (String[] message : UnityPlayer.messages) {
				System.out.println("  UnitySendMessage(" + message[0] + ", " + message[1] + ", \"" + message[2] + "\")");
			}
			UnityPlayer.messages.clear();
		}
	}
}
