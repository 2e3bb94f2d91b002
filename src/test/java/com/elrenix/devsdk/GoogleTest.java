/*
 * Tests Play Games and Google+ sign-in, score and achievement reports, people queries and
 * GoogleGameController's friend list and finishLogin. SignedInAccount.current is the account the
 * SDK sees; setting it to null makes sign-in go through the sign-in screens, where device.back()
 * cancels. The string constants give the expected id, name and avatar URL of the signed-in account
 * and of its people, in the account's order.
 */
package com.elrenix.devsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.google.android.gms.common.api.SignedInAccount;
import com.google.android.gms.plus.model.people.SimplePerson;
import com.ixvalia.androidplugin.Plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class GoogleTest extends SdkTestCase {
	private static final String MEI = "112233445566778899001,Mei Lin,http://127.0.0.1/avatar/mei.png";
	private static final String WEI = "100000000000000000001,Wei Chen,http://127.0.0.1/avatar/wei.png";
	private static final String YU = "100000000000000000002,Yu Ting,http://127.0.0.1/avatar/yu.png";
	private static final String HAO = "100000000000000000003,Hao Wang,http://127.0.0.1/avatar/hao.png";

	private void loginGpgs() {
		// settle lets the login reply arrive before the test reads it.
		Plugin.LoginGPGS("Game", "OnLogin", "OnFail");
		device.settle();
	}

	private void loginPlus() {
		Plugin.LoginGooglePlus("Game", "OnPlus", "OnPlusFail");
		device.settle();
	}

	/** Job 28: LoginGPGS (also when logged in), IsLoginGPGS, LogoutGPGS; fails before init and, via the resolve-error screen, without an account, with the sign-in failed dialog. */
	@Test
	public void loginGpgsReportsThePlayer() {
		loginGpgs();
		// Login before init fails with an empty message.
		assertEquals(List.of(""), sent("OnFail"));
		initOfferWall();
		loginGpgs();
		assertTrue(Plugin.IsLoginGPGS());
		// A second login while already logged in reports the player again, giving two MEI entries.
		loginGpgs();
		assertEquals(List.of(MEI, MEI), sent("OnLogin"));
		Plugin.LogoutGPGS();
		device.settle();
		assertFalse(Plugin.IsLoginGPGS());

		SignedInAccount.current = null;
		Plugin.LoginGPGS("Game", "OnLogin", "OnFail");
		// Idles only the main looper, so the started resolve-error activity can be inspected
		// before settle launches the sign-in intent.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GoogleGameResolveErrorActivity.class.getName(), shadowOf(plugin).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		device.settle();
		assertEquals("com.google.android.gms.SIGN_IN", device.otherApps.get(0).getAction());
		// Backing out of sign-in sends the second failure, returns to plugin and shows the sign-in
		// failed dialog.
		device.back();
		assertEquals(List.of("", ""), sent("OnFail"));
		assertSame(plugin, device.topActivity());
		assertEquals(Language.show(R.string.google_game_sign_in_failed), shadowOf((AlertDialog)device.dialog()).getMessage().toString());
	}

	/** Job 29: after login, progress and score reach the Games account; the achievement and leaderboard screens open. */
	@Test
	public void gpgsReportsReachTheAccount() {
		initOfferWall();
		loginGpgs();
		Plugin.GPGSReportProgress("ach_first_win");
		Plugin.GPGSReportScore("lb_high", 1500);
		device.settle();
		assertEquals(Set.of("ach_first_win"), SignedInAccount.current.unlockedAchievements);
		assertEquals(Long.valueOf(1500), SignedInAccount.current.scores.get("lb_high"));
		GoogleGameController.showAchievement(plugin);
		device.settle();
		// Closes the achievements screen so the leaderboard screen is recorded as the second
		// other-app intent.
		device.back();
		GoogleGameController.showLeaderboard(plugin);
		device.settle();
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", device.otherApps.get(0).getAction());
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", device.otherApps.get(1).getAction());
	}

	/** Job 30: LoginGooglePlus, the account's getters, LogoutGooglePlus; without an account the sign-in screen (9000) and its cancel. */
	@Test
	public void loginGooglePlusGivesTheAccount() {
		loginPlus();
		// A successful Google+ login replies with the message nothing.
		assertEquals(List.of("nothing"), sent("OnPlus"));
		assertTrue(Plugin.IsLoginGooglePlus());
		assertEquals(MEI, Plugin.GetGooglePlusID() + "," + Plugin.GetGooglePlusDisplayName() + "," + Plugin.GetGooglePlusImageUrl());
		Plugin.LogoutGooglePlus();
		assertFalse(Plugin.IsLoginGooglePlus());

		SignedInAccount.current = null;
		Plugin.LoginGooglePlus("Game", "OnPlus", "OnPlusFail");
		shadowOf(Looper.getMainLooper()).idle();
		// Without an account, sign-in is started for result with request code 9000.
		assertEquals(9000, shadowOf(plugin).peekNextStartedActivityForResult().requestCode);
		device.settle();
		assertEquals("com.google.android.gms.SIGN_IN", device.otherApps.get(0).getAction());
		device.back();
		assertEquals(List.of("nothing"), sent("OnPlusFail"));
		assertFalse(Plugin.IsLoginGooglePlus());
	}

	/** Job 31: QueryGooglePlusFriends lists the account's people; QueryGooglePlusGuests the listed ones. */
	@Test
	public void queryGooglePlusPeople() {
		loginPlus();
		Plugin.QueryGooglePlusFriends("Game", "OnFriends");
		device.settle();
		assertEquals(List.of(WEI + "," + YU + "," + HAO), sent("OnFriends"));
		Plugin.QueryGooglePlusGuests(new String[] { "100000000000000000003", "100000000000000000001" }, "Game", "OnGuests");
		device.settle();
		// Guests come back in the order asked, HAO then WEI, not in the account's order.
		assertEquals(List.of(HAO + "," + WEI), sent("OnGuests"));
	}

	/** Rule: QueryGooglePlusGuests drops ids that are not 21 digits (shorter, longer, non-numeric, null) and trims spaces. */
	@Test
	public void guestQueryKeepsOnly21DigitIds() {
		String[] odd = { "10000000000000000004", "1000000000000000000005", "10000000000000000000x" };
		for (String id : odd) {
			// The odd ids are added to the account, so only the id check can drop them from the
			// reply.
			SignedInAccount.current.people.add(new SimplePerson(id, "Odd", "u"));
		}
		loginPlus();
		// Of the five ids, only the one padded with spaces passes after trimming.
		Plugin.QueryGooglePlusGuests(new String[] { odd[0], odd[1], odd[2], null, " 100000000000000000002 " }, "Game", "OnGuests");
		device.settle();
		assertEquals(List.of(YU), sent("OnGuests"));
	}

	/** Job 34: getFriendList gives the account's people after login, null when not connected. */
	@Test
	public void friendListGivesThePeople() {
		initOfferWall();
		List<String> got = new ArrayList<String>();
		GetFriendListCallback callback = new GetFriendListCallback() {
			public void onGetFriendList(ArrayList<GoogleUser> users) {
				// A null list becomes null, and any list becomes comma-joined id, name and URL
				// triples.
				String text = users == null ? null : "";
				for (int i = 0; users != null && i < users.size(); i++) {
					text += (i > 0 ? "," : "") + users.get(i).getId() + "," + users.get(i).getName() + "," + users.get(i).getAvatarURL();
				}
				got.add(text);
			}
		};
		// The first call comes before login and gets null; the second comes after login and gets
		// the people.
		GoogleGameController.getFriendList(plugin, callback);
		loginGpgs();
		GoogleGameController.getFriendList(plugin, callback);
		device.settle();
		assertNull(got.get(0));
		assertEquals(WEI + "," + YU + "," + HAO, got.get(1));
	}

	/** Rule: finishLogin turns a missing id or token into failure with "" strings; null name and url become "". */
	@Test
	public void finishLoginNeedsIdAndToken() {
		initOfferWall();
		List<String> got = new ArrayList<String>();
		GoogleGameController.login(plugin, new LoginCallback() {
			public void onLogin(boolean ok, String id, String name, String url, String token) {
				got.add(ok + "," + id + "," + name + "," + url + "," + token);
			}
		});
		// settle completes the real login, which gives the first entry with the account's token.
		device.settle();
		GoogleGameController.finishLogin(true, null, "n", "u", "t");
		GoogleGameController.finishLogin(true, "", "n", "u", "t");
		GoogleGameController.finishLogin(true, "id", "n", "u", null);
		GoogleGameController.finishLogin(true, "id", "n", "u", "");
		GoogleGameController.finishLogin(false, "id", "n", "u", "t");
		GoogleGameController.finishLogin(true, "id", null, null, "t");
		String failed = "false,,,,";
		// Null or empty id or token, or ok false, each give the failed form; null name and URL
		// become empty strings.
		assertEquals(List.of("true," + MEI + ",token-mei", failed, failed, failed, failed, failed, "true,id,,,t"), got);
	}
}
