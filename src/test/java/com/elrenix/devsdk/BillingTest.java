/*
 * Exercises in-app purchases and subscriptions through the Plugin entry points against PaidStore,
 * a PlayStoreBilling subclass that adds owned purchases, consumes them by token and returns a buy
 * intent for PlayScreen. The static store field is what links the test to PlayScreen: playStore()
 * assigns it, each test sets store.sale, and PlayScreen reports that sale as bought. After
 * device.settle() runs the queued work, the tests assert on the messages sent to each callback,
 * the tokens consumed, the server actions, the purchase count and the analytics hits.
 */
package com.elrenix.devsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.PlayStoreBilling;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ixvalia.androidplugin.Plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import unityhost.Device;

public class BillingTest extends SdkTestCase {
	/**
	 * Static because PlayScreen is started as an activity and has no reference to the test, so it
	 * reads the current store from here; playStore() replaces it for each test.
	 */
	private static PaidStore store;

	static class PaidStore extends PlayStoreBilling {
		/**
		 * Both lists are synchronized, but iterating one still needs its lock, which
		 * consumePurchase takes. owned holds purchase JSON strings and consumed holds tokens in
		 * the order they were consumed.
		 */
		final List<String> owned = Collections.synchronizedList(new ArrayList<String>());
		final List<String> consumed = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * When false, getBuyIntent falls back to the base class, which billingFailsWhenUnavailable
		 * uses for its unpaid case.
		 */
		boolean paid = true;
		/**
		 * The purchase JSON that PlayScreen returns; it must be set before a buy reaches
		 * PlayScreen, or a null is added to owned and returned.
		 */
		String sale;

		PaidStore() throws Exception {
			super(Device.products());
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) throws RemoteException {
			Bundle result = super.getPurchases(apiVersion, packageName, type, token);
			// Appends this store's owned purchases to the list the base already fills, so the base
			// result must contain INAPP_PURCHASE_DATA_LIST.
			result.getStringArrayList("INAPP_PURCHASE_DATA_LIST").addAll(owned);
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String token) throws RemoteException {
			// The method returns right after remove(), so the loop never goes on over a list it
			// has changed, and holding the lock keeps PlayScreen from adding mid-iteration.
			synchronized (owned) {
				for (String purchase : owned) {
					// Matches on the exact "purchaseToken":"<token>" text in the JSON; for
					// example, tok-GPA.0 matches the string purchase("GPA.0", ...) builds.
					if (purchase.contains("\"purchaseToken\":\"" + token + "\"")) {
						owned.remove(purchase);
						consumed.add(token);
						return 0;
					}
				}
			}
			// Tokens this store does not own go to the base class, whose answer the failure test
			// expects to come back as false.
			return super.consumePurchase(apiVersion, packageName, token);
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) throws RemoteException {
			if (!paid) {
				return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			// Code 0 plus a PendingIntent for PlayScreen makes the buy flow open an activity in
			// this process instead of another app.
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(RuntimeEnvironment.getApplication(), PlayScreen.class), 0));
			return result;
		}
	}

	@Override
	protected PlayStoreBilling playStore() throws Exception {
		// Keeps the instance the SDK uses in the static field, so PlayScreen adds to the same
		// owned list.
		return store = new PaidStore();
	}

	/**
	 * The token is "tok-" plus the order id, so purchase("GPA.1", "coins_100") carries tok-GPA.1,
	 * which is what consumePurchase searches for and what store.consumed records.
	 */
	private String purchase(String orderId, String productId) throws Exception {
		return new JSONObject().put("orderId", orderId).put("packageName", plugin.getPackageName()).put("productId", productId)
				.put("purchaseTime", 1700000000000L).put("purchaseState", 0).put("purchaseToken", "tok-" + orderId)
				.put("developerPayload", "").toString();
	}

	public static class PlayScreen extends Activity {
		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			// Marks the sale as owned before returning it, so the SDK's later consume of its token
			// succeeds and shows up in consumed.
			store.owned.add(store.sale);
			setResult(RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", store.sale).putExtra("INAPP_DATA_SIGNATURE", "sig"));
			finish();
		}
	}

	private Tracker tracker() {
		return GoogleAnalytics.getInstance(plugin).newTracker("UA-12345678-1");
	}

	private void assertSeconds(String seconds) {
		// Accepts values within 10 of 2592000, which is 30 days of seconds, to allow for time
		// passing during the test; 2591995 passes and 2592010 fails, because a difference of 10 is
		// not below 10.
		assertTrue(seconds, Math.abs(Integer.parseInt(seconds) - 2592000) < 10);
	}

	/** Job 20: IABPurchase consumes the owned copy, buys, has the server check, consumes and reports. */
	@Test
	public void iabPurchaseBuysChecksAndConsumes() throws Exception {
		initOfferWall();
		// The copy already owned must be consumed before the buy, so tok-GPA.0 comes before
		// tok-GPA.1 in consumed.
		store.owned.add(purchase("GPA.0", "coins_100"));
		store.sale = purchase("GPA.1", "coins_100");
		Plugin.IABPurchase("Game", "OnIAB", "coins_100");
		device.settle();

		// The reply is success, order id and product id joined by <sp>.
		assertEquals(Arrays.asList("true<sp>GPA.1<sp>coins_100"), sent("OnIAB"));
		assertEquals(Arrays.asList("tok-GPA.0", "tok-GPA.1"), store.consumed);
		assertTrue(actions().contains("purchase_complete"));
		assertEquals(1, LSDevSDK.userPurchaseCount);
		// Two hits: first a transaction hit with order id and revenue, then an item hit with the
		// product code.
		assertEquals(2, tracker().hits.size());
		assertEquals("GPA.1", tracker().hits.get(0).get("&ti"));
		assertEquals("0.99", tracker().hits.get(0).get("&tr"));
		assertEquals("coins_100", tracker().hits.get(1).get("&ic"));
	}

	/** Job 21: QueryIAB sends the Play Store's details of the in-app items. */
	@Test
	public void queryIabSendsItemDetails() {
		initOfferWall();
		Plugin.QueryIAB("Game", "OnQuery", new String[] {"coins_100", "vip_month", "coins_500"});
		device.settle();

		// Three SKUs are asked for but only the two in-app items come back, each ended by <end>;
		// vip_month does not appear.
		assertEquals(Arrays.asList("coins_100<sp>inapp<sp>$0.99<sp>990000<sp>USD<sp>100 Coins<sp>A small bag of 100 coins.<end>"
				+ "coins_500<sp>inapp<sp>$3.99<sp>3990000<sp>USD<sp>500 Coins<sp>A chest of 500 coins.<end>"), sent("OnQuery"));
	}

	/** Job 22: Subscribe buys, has the server check and reports the live status. */
	@Test
	public void subscribeReportsTheServersExpiry() throws Exception {
		initOfferWall();
		store.sale = purchase("GPA.2", "vip_month");
		Plugin.Subscribe("Game", "OnSub", "vip_month");
		device.settle();

		// The fields are success, seconds left (about 30 days), order id and product id.
		String[] result = sent("OnSub").get(0).split("<sp>");
		assertEquals("true", result[0]);
		assertSeconds(result[1]);
		assertEquals("GPA.2 vip_month", result[2] + " " + result[3]);
		assertTrue(actions().containsAll(Arrays.asList("purchase_complete", "purchase_subscription_status")));
		assertEquals(1, LSDevSDK.userPurchaseCount);
		assertEquals(2, tracker().hits.size());
	}

	private void serverBuys(String purchase) throws Exception {
		// Sends purchase_complete to the server directly, so the server records the order without
		// any store flow.
		new API().request("purchase_complete", new JSONObject().put("billing_payload", purchase).put("billing_signature", "sig"));
	}

	/** Job 23: QuerySubscriptionStatus sends the server's status of each subscription. */
	@Test
	public void querySubscriptionStatusSendsTheServersStatus() throws Exception {
		initOfferWall();
		Plugin.QuerySubscriptionStatus("Game", "OnStatus", new String[] {"vip_month"});
		device.settle();
		serverBuys(purchase("GPA.3", "vip_month"));
		Plugin.QuerySubscriptionStatus("Game", "OnStatus", new String[] {"vip_month"});
		device.settle();

		// Before any purchase the server reports not active with 0 seconds.
		assertEquals("vip_month<sp>false<sp>0<end>", sent("OnStatus").get(0));
		// Splits on both separators, so the fields land at indices 0 to 2: id, active and seconds.
		String[] status = sent("OnStatus").get(1).split("<sp>|<end>");
		assertEquals("vip_month true", status[0] + " " + status[1]);
		assertSeconds(status[2]);
	}

	/** Job 35: getPurchasedItems lists the owned purchases and consumePurchase consumes one. */
	@Test
	public void ownedPurchasesAreListedAndConsumed() throws Exception {
		initOfferWall();
		store.owned.addAll(Arrays.asList(purchase("GPA.4", "coins_100"), purchase("GPA.5", "coins_500")));
		List<Object> results = new ArrayList<Object>();
		GoogleBillingController.getPurchasedItems(plugin, "inapp", new GetPurchasedItemsCallback() {
			public void onGetPurchasedItems(ArrayList<JSONObject> items) {
				results.add(items.get(0).toString() + items.get(1).toString());
			}
		});
		device.settle();
		GoogleBillingController.consumePurchase(plugin, "coins_500", new ConsumePurchaseCallback() {
			public void onConsumePurchase(Boolean result) {
				results.add(result);
			}
		});
		device.settle();

		// The listing callback sees both owned purchases in order, then the consume of coins_500
		// reports true.
		assertEquals(Arrays.asList(purchase("GPA.4", "coins_100") + purchase("GPA.5", "coins_500"), true), results);
		assertEquals(Arrays.asList("tok-GPA.5"), store.consumed);
	}

	/** Rules: no billing before init; unpaid, unowned and bad-type calls fail. */
	@Test
	public void billingFailsWhenUnavailable() {
		// Set before initOfferWall, so the store is reachable but the first three calls come
		// before init; those calls produce the lone empty OnQuery reply and the first failure each
		// for OnIAB and OnSub.
		GoogleBillingController.mService = store;
		Plugin.QueryIAB("Game", "OnQuery", new String[] {"coins_100"});
		Plugin.IABPurchase("Game", "OnIAB", "coins_100");
		Plugin.Subscribe("Game", "OnSub", "vip_month");
		device.settle();
		initOfferWall();
		// The second failures come after init, from the base buy intent now that paid is false.
		store.paid = false;
		Plugin.IABPurchase("Game", "OnIAB", "coins_100");
		Plugin.Subscribe("Game", "OnSub", "vip_month");
		device.settle();
		List<Object> results = new ArrayList<Object>();
		GoogleBillingController.consumePurchase(plugin, "coins_100", new ConsumePurchaseCallback() {
			public void onConsumePurchase(Boolean result) {
				results.add(result);
			}
		});
		GoogleBillingController.getPurchasedItems(plugin, "bogus", new GetPurchasedItemsCallback() {
			public void onGetPurchasedItems(ArrayList<JSONObject> items) {
				results.add(items);
			}
		});
		device.settle();

		assertEquals(Arrays.asList(""), sent("OnQuery"));
		assertEquals(Collections.nCopies(2, "false<sp>null<sp>null"), sent("OnIAB"));
		assertEquals(Collections.nCopies(2, "false<sp>null<sp>null<sp>null"), sent("OnSub"));
		// The bad-type listing reports null before the consume of the unowned coins_100 reports
		// false.
		assertEquals(Arrays.asList(null, false), results);
	}

	/** Rule: an order bought before reports isNewOrder false without analytics; an expired one reports nulls. */
	@Test
	public void subscribeReportsOldAndExpiredOrders() throws Exception {
		initOfferWall();
		// The server already has GPA.6, so the Subscribe that buys the same order reports false as
		// its first field and sends no analytics hits.
		serverBuys(purchase("GPA.6", "vip_month"));
		store.sale = purchase("GPA.6", "vip_month");
		Plugin.Subscribe("Game", "OnSub", "vip_month");
		device.settle();
		// Moves the server clock 60 seconds past 30 days, so the subscription has lapsed and the
		// second Subscribe reply is all nulls after false.
		device.server.clockOffsetSeconds = 2592000 + 60;
		Plugin.Subscribe("Game", "OnSub", "vip_month");
		device.settle();

		String[] result = sent("OnSub").get(0).split("<sp>");
		assertEquals("false", result[0]);
		assertSeconds(result[1]);
		assertEquals("GPA.6 vip_month", result[2] + " " + result[3]);
		assertEquals("false<sp>null<sp>null<sp>null", sent("OnSub").get(1));
		assertTrue(tracker().hits.isEmpty());
	}
}
