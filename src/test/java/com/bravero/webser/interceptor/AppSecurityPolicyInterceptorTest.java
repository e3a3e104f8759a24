/*
 * Starts one StubServer for the whole class with three extra handlers, then sends plain HTTP GETs
 * whose parameters are signed the way the client signs them. Each test checks the rc field of the
 * JSON reply, or the web policy's HTML page, for one rule. The rules are app key and signature,
 * token and sign-in, web-client-only handlers, and the web policy's refusal page.
 */
package com.bravero.webser.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.stub.JsonController;
import com.bravero.webser.stub.StubServer;
import com.bravero.webser.util.Signature;
import com.bravero.webser.util.Util;
import com.bravero.webser.web.WebPolicyTestController;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The policy in its host, the stand-in server, through real HTTP requests.
 */
public class AppSecurityPolicyInterceptorTest {

	/**
	 * One key and secret pair for the TV client and one for the web client; the server accepts
	 * signatures made with either pair.
	 */
	private static final String TV_KEY = "btime_tv_app_key_01";
	private static final String TV_SECRET = "btime_tv_app_secret_01";
	private static final String WEB_KEY = "btime_web_app_key_01";
	private static final String WEB_SECRET = "btime_web_app_secret_01";

	/** Needs sign-in: no Public in its name. */
	public static class SignedInOnly extends JsonController {
		/**
		 * Returns an empty CommonRes, which the tests read as rc 0, so a non-zero rc does not come
		 * from this handler.
		 */
		@Override
		protected CommonRes handle(HttpServletRequest request) {
			return new CommonRes();
		}
	}

	/** Web client only. */
	public static class StatsInternal extends SignedInOnly {
	}

	private static StubServer server;

	@BeforeClass
	public static void startServer() {
		// Port 0 lets the server take any free port; requests reach it through getBaseUrl.
		server = StubServer.start(0);
		server.addHandler("/test/signed_in", new SignedInOnly());
		server.addHandler("/test/internal", new StatsInternal());
		server.addHandler("/web/test", new WebPolicyTestController());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void appKeyAndSignature() throws Exception {
		// A request without appKey and sign, and one with an unknown key, both get 1002; a known
		// key with a signature made from the wrong secret gets 1005.
		assertEquals(1002, rc(get("/auth", params("devId", "tv-1"), null)));
		assertEquals(1002, rc(get("/auth", signed("no_such_key", TV_SECRET, "devId", "tv-1"), null)));
		Map<String, String> forged = signed(TV_KEY, "wrong_secret", "devId", "tv-1");
		assertEquals(1005, rc(get("/auth", forged, null)));

		JsonObject res = get("/auth", signed(TV_KEY, TV_SECRET, "devId", "tv box 1"), null);
		assertEquals(0, rc(res));
		assertNotNull(res.get("token").getAsString());
	}

	@Test
	public void tokenAndSignin() throws Exception {
		String path = "/baby/relative/add/current_user";
		// Without a token the bind path gets 1007, and with an unknown token 1008. The real device
		// token still gets 1006 on a handler that needs sign-in until the bind succeeds.
		assertEquals(1007, rc(get(path, signed(TV_KEY, TV_SECRET, "inviteCode", "123456"), null)));
		assertEquals(1008, rc(get(path, signed(TV_KEY, TV_SECRET, "inviteCode", "123456", "token", "nope"), null)));

		String token = deviceToken();
		assertEquals(1006, rc(get("/test/signed_in", signed(TV_KEY, TV_SECRET, "token", token), null)));
		// A Public handler takes the device token; the bind signs the device in.
		JsonObject bind = get(path, signed(TV_KEY, TV_SECRET, "inviteCode", "123456", "token", token), null);
		assertEquals(0, rc(bind));
		assertEquals(100, bind.getAsJsonObject("babyData").get("BID").getAsInt());
		// Token from the cookie this time.
		assertEquals(0, rc(get("/test/signed_in", signed(TV_KEY, TV_SECRET), "btime.session.token=" + token)));
	}

	@Test
	public void internalOnlyForWebClient() throws Exception {
		String token = deviceToken();
		// The same device token, obtained with the TV key, passes under the web key and is refused
		// with 1005 under the TV key.
		assertEquals(1005, rc(get("/test/internal", signed(TV_KEY, TV_SECRET, "token", token), null)));
		assertEquals(0, rc(get("/test/internal", signed(WEB_KEY, WEB_SECRET, "token", token), null)));
	}

	@Test
	public void webPolicyForwardsFailureToRoot() throws Exception {
		// Uses getText, since the refusal is an HTML page rather than JSON; the page text becomes
		// the assertion message.
		String refused = getText("/web/test", params("token", "nope"), null);
		assertTrue(refused, refused.contains("<html>"));

		String token = deviceToken();
		assertEquals(0, rc(get("/baby/relative/add/current_user",
				signed(TV_KEY, TV_SECRET, "inviteCode", "123456", "token", token), null)));
		assertEquals(0, rc(get("/web/test", signed(WEB_KEY, WEB_SECRET, "token", token), null)));
	}

	private static String deviceToken() throws Exception {
		return get("/auth", signed(TV_KEY, TV_SECRET, "devId", "tv-1"), null).get("token").getAsString();
	}

	private static Map<String, String> params(String... kv) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			params.put(kv[i], kv[i + 1]);
		return params;
	}

	/** appKey, versionCode and the given params, signed as the client signs. */
	private static Map<String, String> signed(String appKey, String secret, String... kv) {
		// Example: devId tv-1 gives the values tv-1, TV_KEY and 1. They are sorted as strings and
		// signed as secret, then the joined values, then secret, with an HMAC keyed by the secret.
		// Parameter names are not signed, and sign is added after the values are collected.
		Map<String, String> params = params(kv);
		params.put("appKey", appKey);
		params.put("versionCode", "1");
		List<String> values = new ArrayList<String>();
		for (String value : params.values())
			values.add(Util.paramURIDecode(value));
		Collections.sort(values);
		StringBuilder data = new StringBuilder(secret);
		for (String value : values)
			data.append(value);
		data.append(secret);
		params.put("sign", Signature.calculateRFC2104HMAC(data.toString(), secret));
		return params;
	}

	private static JsonObject get(String path, Map<String, String> params, String cookie) throws Exception {
		return JsonParser.parseString(getText(path, params, cookie)).getAsJsonObject();
	}

	private static String getText(String path, Map<String, String> params, String cookie) throws Exception {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// LinkedHashMap order is kept, so the query lists the caller's pairs, then appKey and
			// versionCode, then sign, each value URL-encoded.
			query.append(query.length() == 0 ? "?" : "&").append(e.getKey()).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(server.getBaseUrl() + path + query).openConnection();
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		// Every request, refused or not, must answer 200; refusals show only in rc or in the page.
		assertEquals(200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private static int rc(JsonObject res) {
		return res.get("rc").getAsInt();
	}
}
