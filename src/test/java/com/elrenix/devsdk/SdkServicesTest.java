package com.elrenix.devsdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ixvalia.androidplugin.Plugin;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SdkServicesTest extends SdkTestCase {
	private void sendReferrer(String referrer) {
		device.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		device.settle();
	}

	private String serverReferrer() {
		return device.server.user("demo-app-key", "u1").get("referrer").getAsString();
	}

	private int beats() {
		return Collections.frequency(actions(), "heartbeat_beat");
	}

	/** Job 25: Support mails customer service with name, coin and gem, then uid and version. */
	@Test
	public void supportMailsCustomerService() {
		Plugin.SetUID("u1");
		initOfferWall();
		Plugin.Support("Mei", "1200", "35");
		device.settle();
		Intent mail = device.otherApps.get(0);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@demogame.example", mail.getDataString());
		assertEquals("Name: Mei\nCoin: 1200\nGem: 35\nUID: u1\nVersion: 1\n", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Job 32: the install referrer is stored decoded, sent at init when it came before, and at once after init; a malformed one is dropped. */
	@Test
	public void installReferrerIsStoredAndSent() {
		Plugin.SetUID("u1");
		sendReferrer("utm_source%3Dads%26utm_term%3Dcoin+game");
		assertEquals("utm_source=ads&utm_term=coin game", PreferenceManager.getDefaultSharedPreferences(device.app).getString("referrer", ""));
		assertEquals(List.of(), actions());
		initOfferWall();
		assertEquals("utm_source=ads&utm_term=coin game", serverReferrer());
		sendReferrer("utm_source%3Dmail");
		assertEquals("utm_source=mail", serverReferrer());
		sendReferrer("utm_source%3");
		assertEquals(2, Collections.frequency(actions(), "referrer_log"));
	}

	/** Job 33: a heartbeat at start and every 60 s in the foreground, none in the background. */
	@Test
	public void heartbeatOnlyInTheForeground() {
		initOfferWall();
		device.waitSeconds(59);
		assertEquals(1, beats());
		device.waitSeconds(2);
		assertEquals(2, beats());
		plugin.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")));
		device.settle();
		device.waitSeconds(120);
		assertEquals(2, beats());
	}
}
