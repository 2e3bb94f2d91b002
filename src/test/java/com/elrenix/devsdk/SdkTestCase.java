package com.elrenix.devsdk;

import com.android.vending.billing.PlayStoreBilling;
import com.ixvalia.androidplugin.Plugin;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unityhost.Device;

/**
 * Each test runs on a fresh phone (Device) with the game launched, as the Unity host runs it.
 * The SDK keeps its state in static fields, which Robolectric keeps from test to test, so they
 * are put back to their first values before each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public abstract class SdkTestCase {
	private static Map<Field, Object> firstValues;

	protected Device device;
	protected Plugin plugin;

	@Before
	public void startPhone() throws Exception {
		resetStatics();
		device = new Device(playStore());
		plugin = device.launchGame();
	}

	@After
	public void stopPhone() {
		device.settle();
		device.shutdown();
	}

	protected PlayStoreBilling playStore() throws Exception {
		return Device.playStore();
	}

	protected void initOfferWall() {
		Plugin.InitOfferWall("demo-app-key", "demo-secret", "Game", "OnAddCoin", "OnDebug");
		device.settle();
	}

	/** The payloads the plug-in sent to the game under this callback name. */
	protected List<String> sent(String method) {
		List<String> payloads = new ArrayList<String>();
		synchronized (UnityPlayer.messages) {
			for (String[] message : UnityPlayer.messages) {
				if (message[1].equals(method)) {
					payloads.add(message[2]);
				}
			}
		}
		return payloads;
	}

	/** The actions the server took from this phone, in order. */
	protected List<String> actions() {
		List<String> actions = new ArrayList<String>();
		for (sdkserver.SdkServer.Received received : device.server.requests) {
			actions.add(received.action());
		}
		return actions;
	}

	/** The data the server received with this action, in order. */
	protected static List<String> data(sdkserver.SdkServer server, String action) {
		List<String> data = new ArrayList<String>();
		for (sdkserver.SdkServer.Received received : server.requests) {
			if (received.action().equals(action)) {
				data.add(received.data());
			}
		}
		return data;
	}

	private static void resetStatics() throws Exception {
		if (firstValues == null) {
			firstValues = new HashMap<Field, Object>();
			Path classes = new File("target/classes").toPath();
			List<Path> files = new ArrayList<Path>();
			try (Stream<Path> walk = Files.walk(classes)) {
				walk.filter(p -> p.toString().endsWith(".class") && !p.startsWith(classes.resolve("android"))
						&& !p.startsWith(classes.resolve("androidx"))).forEach(files::add);
			}
			for (Path file : files) {
				String name = classes.relativize(file).toString().replace(".class", "").replace('/', '.');
				for (Field field : Class.forName(name, true, SdkTestCase.class.getClassLoader()).getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
						field.setAccessible(true);
						firstValues.put(field, field.get(null));
					}
				}
			}
		}
		for (Map.Entry<Field, Object> entry : firstValues.entrySet()) {
			entry.getKey().set(null, entry.getValue());
		}
		UnityPlayer.messages.clear();
	}
}
