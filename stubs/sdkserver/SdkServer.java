// A stand-in for the SDK's game server, a plain stand-in: answers API.java's form posts from
// data.json beside it, keeps per-user state in memory, and serves placeholder logo images.
package sdkserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class SdkServer {
	/** One received API request, as the server saw and answered it. */
	public record Received(String appKey, String action, String user, String data, boolean result, String resultCode) {}

	/** Every API request received, in order. */
	public final List<Received> requests = new CopyOnWriteArrayList<>();

	/** Added to the real clock (seconds); tests move days with it. */
	public volatile long clockOffsetSeconds = 0;

	private final Map<String, JsonObject> apps = new HashMap<>();
	private final Map<String, JsonObject> users = new HashMap<>();
	private final Map<String, Integer> completeCounts = new HashMap<>();
	private final Map<String, String> orders = new HashMap<>();
	private final Map<String, byte[]> logos = new HashMap<>();
	private long pollSeq = 0;
	private HttpServer server;
	private int port;

	private static class Refused extends RuntimeException {
		Refused(String code) {
			super(code);
		}
	}

	public SdkServer(File dataFile) throws IOException {
		JsonObject root = JsonParser.parseString(Files.readString(dataFile.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement e : root.getAsJsonArray("apps")) {
			JsonObject app = e.getAsJsonObject();
			apps.put(app.get("appKey").getAsString(), app);
		}
	}

	public static void main(String[] args) throws IOException {
		SdkServer s = new SdkServer(new File(args.length > 0 ? args[0] : "stubs/sdkserver/data.json"));
		s.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println(s.url());
	}

	public int start(int port) throws IOException {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		server.start();
		this.port = server.getAddress().getPort();
		return this.port;
	}

	public String url() {
		return "http://127.0.0.1:" + port + "/";
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The clock, in epoch seconds. */
	public long now() {
		return System.currentTimeMillis() / 1000 + clockOffsetSeconds;
	}

	/** A copy of a user's state, or null when the user never called. */
	public synchronized JsonObject user(String appKey, String userKey) {
		JsonObject u = users.get(appKey + "\n" + userKey);
		return u == null ? null : u.deepCopy();
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (ex.getRequestMethod().equals("POST")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				send(ex, 200, "application/json; charset=utf-8", answer(parseForm(body)).getBytes(StandardCharsets.UTF_8));
			} else if (path.matches("/logo/[A-Za-z0-9_-]+\\.png")) {
				send(ex, 200, "image/png", logo(path.substring(6, path.length() - 4)));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> fields = new TreeMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	private synchronized String answer(Map<String, String> fields) {
		String appKey = fields.getOrDefault("appKey", "");
		String action = fields.getOrDefault("action", "");
		String dataText = fields.getOrDefault("data", "");
		String userKey = fields.getOrDefault("uid", "");
		if (userKey.isEmpty()) {
			userKey = fields.getOrDefault("uuid", "");
		}
		if (userKey.isEmpty()) {
			userKey = fields.getOrDefault("deviceId", "");
		}
		JsonObject app = apps.get(appKey);
		String secret = app == null ? "" : app.get("secret").getAsString();
		JsonObject data = null;
		String code = "ok";
		if (app == null) {
			code = "app_error";
		} else if (!md5(join(fields, "hash") + secret).equals(fields.get("hash"))) {
			code = "hash_error";
		} else {
			try {
				JsonObject in = dataText.isEmpty() ? new JsonObject() : JsonParser.parseString(dataText).getAsJsonObject();
				String lang = fields.getOrDefault("lang", "").toLowerCase().startsWith("zh") ? "zh" : "en";
				data = handle(app, userState(appKey, userKey, app), in, action, lang);
			} catch (Refused e) {
				code = e.getMessage();
			} catch (RuntimeException e) {
				code = "param_error";
			}
		}
		boolean ok = data != null;
		requests.add(new Received(appKey, action, userKey, dataText, ok, code));
		String outData = data == null || data.size() == 0 ? "[]" : data.toString();
		String result = ok ? "true" : "false";
		JsonObject out = new JsonObject();
		out.addProperty("result", result);
		out.addProperty("resultCode", code);
		out.addProperty("data", outData);
		out.addProperty("hash", md5(outData + "|" + result + "|" + code + secret));
		return ascii(out.toString());
	}

	private JsonObject userState(String appKey, String userKey, JsonObject app) {
		JsonObject u = users.get(appKey + "\n" + userKey);
		if (u == null) {
			u = new JsonObject();
			u.addProperty("purchase_count", 0);
			u.add("subscriptions", new JsonObject());
			u.addProperty("beats", 0);
			u.addProperty("shares", 0);
			u.addProperty("ad_shows", 0);
			u.addProperty("ad_misses", 0);
			u.add("log", new JsonArray());
			u.addProperty("referrer", "");
			u.add("offers", new JsonObject());
			u.addProperty("poll_pending", 0);
			JsonObject tapjoy = offerOf(app, "tapjoy");
			u.addProperty("tapjoy_points", tapjoy == null ? 0 : num(tapjoy, "initial_points"));
			u.addProperty("contribution_day", "");
			u.addProperty("today_contribution", 0);
			u.addProperty("sign_day", "");
			users.put(appKey + "\n" + userKey, u);
		}
		return u;
	}

	private JsonObject handle(JsonObject app, JsonObject u, JsonObject in, String action, String lang) {
		JsonObject out = new JsonObject();
		switch (action) {
		case "sdk_config_get":
			out = localize(app.get("config"), lang).getAsJsonObject();
			out.addProperty("purchase_count", num(u, "purchase_count"));
			break;
		case "ad_config_get":
			out = app.getAsJsonObject("ad_config").deepCopy();
			break;
		case "ad_show":
			add(u, "ad_shows", 1);
			break;
		case "ad_miss":
			add(u, "ad_misses", 1);
			break;
		case "heartbeat_beat":
			add(u, "beats", 1);
			break;
		case "share_log":
			add(u, "shares", 1);
			break;
		case "logcat_log":
			u.getAsJsonArray("log").add(text(in, "log"));
			break;
		case "referrer_log":
			u.addProperty("referrer", text(in, "referrer"));
			break;
		case "offerwall_list":
			JsonArray wall = new JsonArray();
			for (JsonElement o : app.getAsJsonArray("offers")) {
				wall.add(offer(app, o.getAsJsonObject(), u, lang));
			}
			out.addProperty("reminder", app.has("reminder") ? localize(app.get("reminder"), lang).getAsString() : "");
			out.add("wall", wall);
			break;
		case "offerwall_download_get":
			out.add("wall_info", offer(app, download(app, in), u, lang));
			break;
		case "offerwall_download_accept": {
			JsonObject o = download(app, in);
			JsonObject st = state(u, key(o));
			String status = st.get("status").getAsString();
			if (status.equals("complete")) {
				throw new Refused("state_error");
			}
			if (!status.equals("accept") || timeLeft(o, st) == 0) {
				st.addProperty("status", "accept");
				st.addProperty("accepted_at", now());
			}
			out.addProperty("time_left", timeLeft(o, st));
			break;
		}
		case "offerwall_download_redeem": {
			JsonObject o = download(app, in);
			JsonObject st = state(u, key(o));
			if (!st.get("status").getAsString().equals("accept") || timeLeft(o, st) == 0) {
				throw new Refused("state_error");
			}
			st.addProperty("status", "complete");
			completed(app, o);
			out.addProperty("prize", num(o, "prize"));
			break;
		}
		case "offerwall_rate_accept": {
			JsonObject st = state(u, "rate");
			if (offerOf(app, "rate") == null || st.get("status").getAsString().equals("complete")) {
				throw new Refused("state_error");
			}
			st.addProperty("status", "accept");
			break;
		}
		case "offerwall_rate_redeem": {
			JsonObject o = offerOf(app, "rate");
			JsonObject st = state(u, "rate");
			if (o == null || !st.get("status").getAsString().equals("accept")) {
				throw new Refused("state_error");
			}
			st.addProperty("status", "complete");
			completed(app, o);
			out.addProperty("prize", num(o, "prize"));
			break;
		}
		case "offerwall_pollfish_get":
			out.add("pollfish_info", offer(app, must(offerOf(app, "pollfish")), u, lang));
			break;
		case "offerwall_pollfish_start": {
			JsonObject poll = new JsonObject();
			poll.addProperty("id", "poll-" + (++pollSeq));
			poll.addProperty("prize", in.get("prize").getAsInt());
			u.add("poll", poll);
			out.addProperty("poll_id", poll.get("id").getAsString());
			break;
		}
		case "offerwall_pollfish_complete": {
			JsonObject poll = u.getAsJsonObject("poll");
			if (poll == null || !poll.get("id").getAsString().equals(text(in, "poll_id"))) {
				throw new Refused("state_error");
			}
			u.remove("poll");
			add(u, "poll_pending", num(poll, "prize"));
			break;
		}
		case "offerwall_pollfish_redeem": {
			int prize = num(u, "poll_pending");
			u.addProperty("poll_pending", 0);
			if (prize > 0) {
				completed(app, must(offerOf(app, "pollfish")));
			}
			out.addProperty("prize", prize);
			break;
		}
		case "offerwall_tapjoy_get":
			out.add("tapjoy_info", offer(app, must(offerOf(app, "tapjoy")), u, lang));
			break;
		case "offerwall_tapjoy_redeem": {
			int prize = num(u, "tapjoy_points");
			if (prize <= 0) {
				throw new Refused("no_points");
			}
			u.addProperty("tapjoy_points", 0);
			completed(app, must(offerOf(app, "tapjoy")));
			out.addProperty("prize", prize);
			break;
		}
		case "contribution_info":
			out = contribution(app, u, lang);
			break;
		case "contribution_redeem": {
			JsonObject c = app.getAsJsonObject("contribution");
			String today = today();
			if (u.get("sign_day").getAsString().equals(today)) {
				throw new Refused("already_signed");
			}
			rollDay(u);
			u.addProperty("sign_day", today);
			add(u, "today_contribution", num(c, "sign_contribution"));
			out.addProperty("prize", num(c, "sign_prize"));
			out.addProperty("sign_contribution", num(c, "sign_contribution"));
			out.addProperty("today_end_second", secondsToMidnight());
			break;
		}
		case "purchase_complete": {
			JsonObject payload = JsonParser.parseString(text(in, "billing_payload")).getAsJsonObject();
			String productId = text(payload, "productId");
			JsonObject product = app.getAsJsonObject("products").getAsJsonObject(productId);
			if (text(in, "billing_signature").isEmpty() || product == null) {
				throw new Refused("purchase_error");
			}
			String orderId = text(payload, "orderId").isEmpty() ? text(payload, "purchaseToken") : text(payload, "orderId");
			String orderKey = app.get("appKey").getAsString() + "\n" + orderId;
			boolean isNew = !orders.containsKey(orderKey);
			if (isNew) {
				orders.put(orderKey, productId);
				add(u, "purchase_count", 1);
				if (text(product, "type").equals("subs")) {
					u.getAsJsonObject("subscriptions").addProperty(productId, now() + num(product, "period"));
				}
			}
			out.addProperty("price", product.get("price").getAsDouble());
			out.addProperty("name", text(product, "name"));
			out.addProperty("order_id", orderId);
			out.addProperty("product_id", productId);
			out.addProperty("is_new_order", isNew);
			break;
		}
		case "purchase_subscription_status": {
			JsonObject infos = new JsonObject();
			JsonObject subs = u.getAsJsonObject("subscriptions");
			for (String id : text(in, "product_ids").split(",")) {
				if (id.trim().isEmpty()) {
					continue;
				}
				long left = subs.has(id.trim()) ? subs.get(id.trim()).getAsLong() - now() : 0;
				JsonObject info = new JsonObject();
				info.addProperty("is_active", left > 0);
				info.addProperty("seconds_to_expiration", Math.max(0, left));
				infos.add(id.trim(), info);
			}
			out.add("infos", infos);
			break;
		}
		default:
			throw new Refused("action_error");
		}
		return out;
	}

	private JsonObject offer(JsonObject app, JsonObject o, JsonObject u, String lang) {
		JsonObject w = localize(o, lang).getAsJsonObject();
		w.remove("logo");
		w.remove("install_time");
		w.remove("initial_points");
		String type = text(o, "type");
		w.addProperty("logo_url", url() + "logo/" + (o.has("logo") ? text(o, "logo") : type) + ".png");
		w.addProperty("is_highlight", o.has("is_highlight") ? text(o, "is_highlight") : "false");
		w.addProperty("complete_count", completeCount(app, o));
		if (type.equals("download") || type.equals("rate")) {
			JsonObject st = state(u, key(o));
			String status = st.get("status").getAsString();
			if (type.equals("download")) {
				long left = timeLeft(o, st);
				// An accepted download whose time ran out can be taken again.
				status = status.equals("accept") && left == 0 ? "available" : status;
				w.addProperty("time_left", left);
			}
			w.addProperty("status", status);
		} else {
			w.addProperty("status", "available");
			w.addProperty("prize", num(u, type.equals("tapjoy") ? "tapjoy_points" : "poll_pending"));
		}
		return w;
	}

	private JsonObject contribution(JsonObject app, JsonObject u, String lang) {
		JsonObject c = app.getAsJsonObject("contribution");
		rollDay(u);
		int mine = num(u, "today_contribution");
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement p : c.getAsJsonArray("players")) {
			list.add(p.getAsJsonObject().deepCopy());
		}
		JsonObject me = new JsonObject();
		if (mine > 0) {
			me.add("name", localize(c.get("you"), lang));
			me.addProperty("contribution", mine);
			list.add(me);
		}
		list.sort((a, b) -> num(b, "contribution") - num(a, "contribution"));
		JsonArray ranks = new JsonArray();
		int myRank = 0;
		for (int i = 0; i < list.size(); i++) {
			JsonObject r = new JsonObject();
			r.addProperty("rank", i + 1);
			r.addProperty("name", text(list.get(i), "name"));
			r.addProperty("contribution", num(list.get(i), "contribution"));
			ranks.add(r);
			if (list.get(i) == me) {
				myRank = i + 1;
			}
		}
		JsonObject out = new JsonObject();
		out.addProperty("today_contribution", mine);
		out.addProperty("today_rank", myRank);
		out.addProperty("yesterday_contribution", num(c, "yesterday_contribution"));
		out.addProperty("yesterday_rank", num(c, "yesterday_rank"));
		out.addProperty("prize", num(c, "sign_prize"));
		out.addProperty("can_redeem", u.get("sign_day").getAsString().equals(today()) ? "false" : "true");
		out.addProperty("day_time_left", secondsToMidnight());
		out.add("rank_list", ranks);
		return out;
	}

	/** Starts the user's contribution over when the server's day has changed. */
	private void rollDay(JsonObject u) {
		if (!u.get("contribution_day").getAsString().equals(today())) {
			u.addProperty("contribution_day", today());
			u.addProperty("today_contribution", 0);
		}
	}

	private String today() {
		return Instant.ofEpochSecond(now()).atZone(ZoneId.systemDefault()).toLocalDate().toString();
	}

	private long secondsToMidnight() {
		LocalDate day = Instant.ofEpochSecond(now()).atZone(ZoneId.systemDefault()).toLocalDate();
		return day.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() - now();
	}

	private static JsonObject offerOf(JsonObject app, String type) {
		for (JsonElement o : app.getAsJsonArray("offers")) {
			if (text(o.getAsJsonObject(), "type").equals(type)) {
				return o.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject download(JsonObject app, JsonObject in) {
		String id = text(in, "wall_id");
		for (JsonElement o : app.getAsJsonArray("offers")) {
			JsonObject offer = o.getAsJsonObject();
			if (text(offer, "type").equals("download") && text(offer, "id").equals(id)) {
				return offer;
			}
		}
		throw new Refused("offer_error");
	}

	private static JsonObject must(JsonObject offer) {
		if (offer == null) {
			throw new Refused("offer_error");
		}
		return offer;
	}

	private static String key(JsonObject o) {
		return text(o, "type").equals("download") ? "download_" + text(o, "id") : text(o, "type");
	}

	/** The user's state of a download or rate offer: {status, accepted_at}. */
	private static JsonObject state(JsonObject u, String key) {
		JsonObject offers = u.getAsJsonObject("offers");
		if (!offers.has(key)) {
			JsonObject st = new JsonObject();
			st.addProperty("status", "available");
			st.addProperty("accepted_at", 0);
			offers.add(key, st);
		}
		return offers.getAsJsonObject(key);
	}

	private long timeLeft(JsonObject o, JsonObject st) {
		if (!st.get("status").getAsString().equals("accept")) {
			return 0;
		}
		return Math.max(0, st.get("accepted_at").getAsLong() + num(o, "install_time") - now());
	}

	private int completeCount(JsonObject app, JsonObject o) {
		return completeCounts.getOrDefault(app.get("appKey").getAsString() + "\n" + key(o), num(o, "complete_count"));
	}

	private void completed(JsonObject app, JsonObject o) {
		completeCounts.put(app.get("appKey").getAsString() + "\n" + key(o), completeCount(app, o) + 1);
	}

	/** Replaces every {"en": .., "zh": ..} object by the text for lang (en when missing). */
	private static JsonElement localize(JsonElement e, String lang) {
		if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			if (o.has("en") && o.keySet().stream().allMatch(k -> k.equals("en") || k.equals("zh"))) {
				return o.has(lang) ? o.get(lang) : o.get("en");
			}
			JsonObject copy = new JsonObject();
			for (String k : o.keySet()) {
				copy.add(k, localize(o.get(k), lang));
			}
			return copy;
		}
		if (e.isJsonArray()) {
			JsonArray copy = new JsonArray();
			for (JsonElement x : e.getAsJsonArray()) {
				copy.add(localize(x, lang));
			}
			return copy;
		}
		return e.deepCopy();
	}

	private static String text(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static int num(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	private static void add(JsonObject o, String name, int n) {
		o.addProperty(name, num(o, name) + n);
	}

	/** The values of all fields but one, ordered by field name, joined by "|". */
	private static String join(Map<String, String> fields, String except) {
		List<String> values = new ArrayList<>();
		for (Map.Entry<String, String> f : new TreeMap<>(fields).entrySet()) {
			if (!f.getKey().equals(except)) {
				values.add(f.getValue());
			}
		}
		return String.join("|", values);
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Escapes every non-ASCII character, so the answer reads the same in any charset. */
	private static String ascii(String s) {
		StringBuilder out = new StringBuilder();
		for (char ch : s.toCharArray()) {
			out.append(ch < 0x7f ? String.valueOf(ch) : String.format("\\u%04x", (int) ch));
		}
		return out.toString();
	}

	private synchronized byte[] logo(String name) throws IOException {
		byte[] png = logos.get(name);
		if (png == null) {
			int colour = switch (name) {
			case "download" -> 0x11ba00;
			case "rate" -> 0xf5a623;
			case "pollfish" -> 0x49b3d8;
			case "tapjoy" -> 0x8e44ad;
			default -> name.hashCode() & 0xffffff;
			};
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 64; y++) {
				for (int x = 0; x < 64; x++) {
					img.setRGB(x, y, colour);
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(img, "png", bytes);
			png = bytes.toByteArray();
			logos.put(name, png);
		}
		return png;
	}
}
