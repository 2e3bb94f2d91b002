package com.elrenix.devsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.ixvalia.androidplugin.Plugin;

import org.junit.Test;

public class OfferWallTest extends SdkTestCase {
	/** Job 9: ShowOfferWall opens the offer wall, filled with the server's offers. */
	@Test
	public void showOfferWallListsTheServersOffers() {
		initOfferWall();
		Plugin.ShowOfferWall();
		device.settle();

		assertTrue(device.topActivity() instanceof OfferWallActivity);
		ListView list = (ListView)device.topActivity().findViewById(R.id.OfferWallList);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("益智探險樂園", ((Offer)list.getAdapter().getItem(0)).getTitle());
		assertEquals("完成任務即可免費獲得金幣！", ((TextView)device.topActivity().findViewById(R.id.OfferWallReminder)).getText().toString());
	}
}
