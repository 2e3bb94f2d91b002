package com.elrenix.devsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvalia.androidplugin.Plugin;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import sdkserver.SdkServer;
import unityhost.Device;

public class AdTest extends SdkTestCase {
	/** Job 18: ShowAd shows the AdMob ad of "ad_config_get", reports "ad_show" and keeps its 60 s cooldown. */
	@Test
	public void showAdShowsTheConfiguredAdOncePerCooldown() {
		initOfferWall();
		device.waitSeconds(2);
		Plugin.ShowAd();
		device.waitSeconds(3);
		Plugin.ShowAd();
		device.waitSeconds(3);

		assertEquals(List.of("{\"ad_network\":\"admob\"}"), data(device.server, "ad_show"));
		assertEquals(List.of(), data(device.server, "ad_miss"));
	}

	/** AdController: a failing Appodeal falls back to AdMob; after the cooldown and a retried config that breaks AdMob too, "ad_miss" and, offline, an alert. */
	@Test
	public void failedAdFallsBackToAdmobThenMisses() throws Exception {
		SdkServer failingAppodeal = server("{ad_list:['appodeal','admob'],config:{appodeal:{ad_start:0,ad_end:0,ad_id:''}},cd_time:60}");
		SdkServer failingBoth = server("{ad_list:['admob','appodeal'],config:{admob:{id:'bad',ad_start:0,ad_end:0},"
				+ "appodeal:{ad_start:0,ad_end:0,ad_id:''}},cd_time:60}");
		API.url = failingAppodeal.url();
		initOfferWall();
		device.waitSeconds(2);
		Plugin.ShowAd();
		device.settle();
		assertEquals(List.of("{\"ad_network\":\"admob\"}"), data(failingAppodeal, "ad_show"));

		API.url = failingBoth.url();
		device.waitSeconds(61);
		shadowOf((ConnectivityManager)plugin.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Plugin.ShowAd();
		device.settle();
		assertEquals(List.of(), data(failingBoth, "ad_show"));
		assertEquals(List.of("{}"), data(failingBoth, "ad_miss"));
		assertEquals(plugin.getString(R.string.alert_message_ad_no_network), shadowOf((AlertDialog)device.dialog()).getMessage().toString());
		failingAppodeal.stop();
		failingBoth.stop();
	}

	/** Job 27: LoadInterstitialAd reports the loaded ad, DisplayInterstitial shows it and reports it closed. */
	@Test
	public void interstitialLoadsShowsAndCloses() {
		Plugin.LoadInterstitialAd("ca-app-pub-1234567890123456/1234567890", "Game", "OnLoaded", "OnFailed", "OnClosed");
		device.settle();
		assertEquals(List.of("nothing"), sent("OnLoaded"));
		assertEquals(List.of(), sent("OnClosed"));
		Plugin.DisplayInterstitial();
		device.settle();
		assertEquals(List.of("nothing"), sent("OnClosed"));
		assertEquals(List.of(), sent("OnFailed"));
	}

	/** Job 27 rule: an invalid first ad unit id fails and is kept, so a later valid id fails too and nothing shows. */
	@Test
	public void interstitialKeepsTheFirstAdUnitId() {
		Plugin.LoadInterstitialAd("bad-id", "Game", "OnLoaded", "OnFailed", "OnClosed");
		device.settle();
		Plugin.LoadInterstitialAd("ca-app-pub-1234567890123456/1234567890", "Game", "OnLoaded", "OnFailed", "OnClosed");
		device.settle();
		Plugin.DisplayInterstitial();
		device.settle();
		assertEquals(List.of("nothing", "nothing"), sent("OnFailed"));
		assertEquals(List.of(), sent("OnLoaded"));
		assertEquals(List.of(), sent("OnClosed"));
	}

	private static SdkServer server(String adConfig) throws Exception {
		JsonObject root = JsonParser.parseString(Files.readString(Device.DATA.toPath())).getAsJsonObject();
		root.getAsJsonArray("apps").get(0).getAsJsonObject().add("ad_config", JsonParser.parseString(adConfig));
		File file = new File("target/ad-" + adConfig.hashCode() + ".json");
		Files.writeString(file.toPath(), root.toString());
		SdkServer server = new SdkServer(file);
		server.start(0);
		return server;
	}
}
