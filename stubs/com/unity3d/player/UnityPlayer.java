/* Stand-in for Unity's UnityPlayer (host engine): keeps the current activity and records the messages sent to game objects. */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Every message sent to the game, as {gameObject, methodName, message}. */
	public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		messages.add(new String[] { gameObject, methodName, message });
	}
}
