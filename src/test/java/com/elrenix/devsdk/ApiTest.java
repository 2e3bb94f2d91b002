/*
 * Tests how API answers are checked and what an unreachable server gives, and checks placeholder
 * filling in Language.show. The tests rely on the device, server and plugin that SdkTestCase
 * provides.
 */
package com.elrenix.devsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class ApiTest extends SdkTestCase {
	private static String answer(String result, String code, String data, String signed) throws Exception {
		// The signature is the MD5 of the signed text as lowercase hex. %032x zero-pads it to 32
		// digits, because BigInteger drops leading zeros.
		String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8"))));
		return new JSONObject().put("result", result).put("resultCode", code).put("data", data).put("hash", hash).toString();
	}

	/** Rule: an answer counts only when signed with the secret; empty, forged and unreadable ones fail. */
	@Test
	public void answersAreCheckedAgainstTheirSignature() throws Exception {
		LSDevSDK.secret = "demo-secret";
		// The text this test signs is data, "|", result, "|", resultCode, then the secret; the
		// hash matches, so the data string comes back parsed as an object.
		JSONObject good = API.apiPostProcess(answer("true", "ok", "{\"prize\":5}", "{\"prize\":5}|true|okdemo-secret"));
		assertTrue(good.getBoolean("result"));
		assertEquals(5, good.getJSONObject("data").getInt("prize"));
		// A false answer keeps its own resultCode although its hash signs nothing, and its "[]"
		// data comes back as an empty object.
		JSONObject refused = API.apiPostProcess(answer("false", "no_points", "[]", ""));
		assertFalse(refused.getBoolean("result"));
		assertEquals("no_points", refused.getString("resultCode"));
		assertEquals(0, refused.getJSONObject("data").length());
		// The data says 500 while the hash signs 5, so the answer becomes request_2 and its data
		// is emptied.
		JSONObject forged = API.apiPostProcess(answer("true", "ok", "{\"prize\":500}", "{\"prize\":5}|true|okdemo-secret"));
		assertFalse(forged.getBoolean("result"));
		assertEquals("request_2", forged.getString("resultCode"));
		assertEquals(0, forged.getJSONObject("data").length());
		assertEquals("request_1", API.apiPostProcess(new String("")).getString("resultCode"));
		assertEquals("request_3", API.apiPostProcess("<html>busy</html>").getString("resultCode"));
	}

	/** Rule: a request that reaches no server gives "" and an API answer request_1. */
	@Test
	public void requestWithoutServerGivesEmptyAnswer() throws Exception {
		// With the server stopped, post returns "", and API turns that into a false answer with
		// request_1.
		device.server.stop();
		assertEquals("", new Request().post(API.url, new HashMap<String, String>()));
		JSONObject answer = new API().request("heartbeat_beat", new JSONObject());
		assertFalse(answer.getBoolean("result"));
		assertEquals("request_1", answer.getString("resultCode"));
	}

	/** Rule: Language.show fills ##$1##, ##$2## ... in order, at every occurrence. */
	@Test
	public void languageShowFillsEveryPlaceholder() {
		// The seventh value, the unit, fills every one of its six occurrences, while the other six
		// values each fill one place in order.
		assertEquals("每日獎勵依貢獻度排名而定：\n第 1 名：100 金幣\n第 2 名：50 金幣\n第 3 名：10 金幣\n第 4 至 10 名：5 金幣\n第 11 至 50 名：2 金幣\n其他貢獻者：1 金幣",
				Language.show(plugin, R.string.alert_message_offer_contribution_today_bonus_explain, new String[] {"100", "50", "10", "5", "2", "1", "金幣"}));
	}
}
