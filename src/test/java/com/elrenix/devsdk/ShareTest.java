/*
 * Tests of LSDevSDK.shareMessage: with no share app installed it hands a chooser intent to another
 * app, and with one installed it opens ShareActivity showing only that app's choice. Every onShare
 * result is collected in shared in call order. A share ends either with back or with SHARE_RC
 * passed to the screen's onActivityResult.
 */
package com.elrenix.devsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ShareTest extends SdkTestCase {
	private final List<Boolean> shared = new ArrayList<Boolean>();

	private Activity share() {
		LSDevSDK.shareMessage(plugin, "Demo", "Play https://demo.example/go", new ShareCallback() {
			@Override
			public void onShare(boolean success) {
				shared.add(success);
			}
		});
		device.settle();
		return device.topActivity();
	}

	private boolean shown(String idName) {
		return device.topActivity().findViewById(device.app.getResources().getIdentifier(idName, "id", device.app.getPackageName())).getVisibility() == View.VISIBLE;
	}

	/** Job 17: without share apps the chooser opens; a done share reports true and logs "share_log"; a platform app gets its own choice screen. */
	@Test
	public void shareOpensTheChooserOrThePlatformScreenAndLogs() throws Exception {
		initOfferWall();
		share();
		Intent chooser = device.otherApps.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Play https://demo.example/go", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		device.back();
		// Leaving the chooser with back is expected to report false.
		assertEquals(List.of(false), shared);

		device.install("com.twitter.android");
		Activity screen = share();
		assertTrue(screen instanceof ShareActivity);
		assertTrue(shown("ShareTwitterLayout") && !shown("ShareFacebookLayout") && !shown("ShareGooglePlusLayout"));
		device.tap("ShareTwitterLayout", 0);
		assertEquals("com.twitter.android", device.otherApps.get(1).getPackage());
		// The result goes straight to the screen with RESULT_OK and no data, and the test expects
		// this app to count that as done.
		shadowOf(screen).callOnActivityResult(LSDevSDK.SHARE_RC, Activity.RESULT_OK, null);
		device.settle();
		assertEquals(List.of(false, true), shared);
		// Only the finished share logs, so share_log appears once after two shares.
		assertEquals(1, Collections.frequency(actions(), "share_log"));
	}

	/** Rule: one share at a time, back reports false and frees the next, Facebook counts only a "post". */
	@Test
	public void shareControllerRules() throws Exception {
		initOfferWall();
		device.install("com.facebook.katana");
		share();
		share();
		// The second call, made while the first screen is still open, must answer false at once;
		// back then reports the first share's own false.
		assertEquals(List.of(false), shared);
		device.back();
		assertEquals(List.of(false, false), shared);

		Activity screen = share();
		device.tap("ShareFacebookLayout", 0);
		shadowOf(screen).callOnActivityResult(LSDevSDK.SHARE_RC, Activity.RESULT_OK, new Intent());
		// The empty result has already reported false, so this back must add nothing.
		device.back();
		screen = share();
		device.tap("ShareFacebookLayout", 0);
		// Only a completion gesture of "post" gives true and the single share_log.
		shadowOf(screen).callOnActivityResult(LSDevSDK.SHARE_RC, Activity.RESULT_OK, new Intent().putExtra("com.facebook.platform.extra.COMPLETION_GESTURE", "post"));
		device.settle();
		assertEquals(List.of(false, false, false, true), shared);
		assertEquals(1, Collections.frequency(actions(), "share_log"));
	}
}
