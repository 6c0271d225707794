package com.obteria.stub;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's account server, which can't be had here. It serves the
 * SDK's fixed hosts (api.example, api.gamesdk.example and api.notice.example) on
 * 127.0.0.1: start() points the JVM's proxy settings at it and makes the JVM trust its
 * certificate for them; a request that comes in cleartext is served too, and noted.
 * Its own logic is small and real: users in memory, sign and password checks with the
 * SDK's keys, SMS codes per phone (read by a test through smsCode(), as a player reads
 * the SMS), bind phone, ID card, the notice's "no more" and the float menu's state. A test may set a user's flags on its User.
 */
public class AccountServer extends Dispatcher {
	/** settings: the SDK's sign (DES) and password (AES) keys */
	static final String DES_KEY = "obt3456k";
	static final String AES_KEY = "obteriasdk3456ak";
	/** the float menu's sections: update time key, red point key, latest update */
	static final Object[][] SECTIONS = { { "recommend_update_time", "isred", "1700000100" },
			{ "ac_update_time", "isred_ac", "1700000200" }, { "peck_update_time", "isred_peck", "1700000300" },
			{ "message_update_time", "isred_mes", 1700000400 }, { "service_update_time", "isred_kf", 1700000500 } };
	static final int NOTICE_ID = 7;

	public static class User {
		public int uid;
		public String name, password, phone = "", token = "", trueName, idCard;
		public int payUser, identifyAsk = 1, identifyStatus, showMsgModal;
		public boolean noMoreNotice;
		/** the data of the last login reply */
		public JSONObject login;
	}

	private final MockWebServer https = new MockWebServer();
	private final MockWebServer http = new MockWebServer();
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, String> smsCodes = new HashMap<>();
	private final Random random = new Random();
	/** paths of the requests served, in order */
	public final List<String> paths = new ArrayList<>();
	/** paths of the requests that came in cleartext, through the http proxy */
	public final List<String> cleartext = new ArrayList<>();

	public static AccountServer start() throws Exception {
		AccountServer server = new AccountServer();
		HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("api.example")
				.addSubjectAlternativeName("api.gamesdk.example").addSubjectAlternativeName("api.notice.example").build();
		server.https.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
		server.https.setDispatcher(server);
		server.http.setDispatcher(server);
		server.https.start(InetAddress.getByName("127.0.0.1"), 0);
		server.http.start(InetAddress.getByName("127.0.0.1"), 0);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.https.getPort()));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.http.getPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(
				new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
		return server;
	}

	public void stop() throws Exception {
		https.shutdown();
		http.shutdown();
	}

	public synchronized User addUser(String name, String password) {
		User user = new User();
		user.uid = 10000 + users.size() + 1;
		user.name = name;
		user.password = password;
		users.put(name, user);
		return user;
	}

	public synchronized User user(String name) {
		return users.get(name);
	}

	/** the last SMS code sent to this phone */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	@Override
	public MockResponse peek() {
		return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
	}

	@Override
	public synchronized MockResponse dispatch(RecordedRequest request) {
		if ("CONNECT".equals(request.getMethod())) {
			return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
		}
		// through the http proxy the request line holds the whole url
		String target = request.getRequestLine().split(" ")[1];
		if (target.startsWith("http")) {
			target = target.substring(target.indexOf('/', target.indexOf("//") + 2));
			cleartext.add(target.split("\\?")[0]);
		}
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		String sign = q < 0 || !target.startsWith("sign=", q + 1) ? "" : target.substring(q + 6).split("&")[0];
		paths.add(path);
		String body = request.getBody().readUtf8();
		try {
			JSONObject reply;
			if (!body.equals(decryptSign(sign))) {
				reply = fail("签名错误");
			} else {
				reply = serve(path, new JSONObject(body));
			}
			return new MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString());
		} catch (Exception e) {
			return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
		}
	}

	private JSONObject serve(String path, JSONObject js) throws Exception {
		switch (path) {
		case "/v3/user/login":
		case "/v3/user/setidcardandlogin": {
			User user = users.get(js.getString("username"));
			if (user == null) {
				return fail("账号不存在");
			}
			if (!user.password.equals(decrypt(js.getString("password")))) {
				return fail("密码错误");
			}
			return path.endsWith("andlogin") ? setIdCard(user, js, true) : loginReply(user);
		}
		case "/v3/user/register": {
			String name = js.getString("username");
			if (users.containsKey(name)) {
				return fail("该账号已被注册");
			}
			return loginReply(addUser(name, decrypt(js.getString("password"))));
		}
		case "/v3/user/quickreg": {
			String name;
			do {
				name = "yk" + (100000 + random.nextInt(900000));
			} while (users.containsKey(name));
			String password = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
			return ok("获取成功", new JSONObject().put("username", name).put("password", encrypt(password)));
		}
		case "/v3/user/sendsms": {
			String code = String.valueOf(100000 + random.nextInt(900000));
			smsCodes.put(js.getString("phone"), code);
			return ok("验证码已发送", null);
		}
		case "/v3/user/phoneregister": {
			String phone = js.getString("phone");
			if (!js.getString("sms_code").equals(smsCodes.get(phone))) {
				return fail("验证码错误");
			}
			if (users.containsKey(phone) || byPhone(phone) != null) {
				return fail("该手机号已注册");
			}
			User user = addUser(phone, decrypt(js.getString("password")));
			user.phone = phone;
			return loginReply(user);
		}
		case "/v3/user/findpass": {
			String phone = js.getString("phone");
			User user = byPhone(phone);
			if (!js.getString("sms_code").equals(smsCodes.get(phone))) {
				return fail("验证码错误");
			}
			if (user == null) {
				return fail("该手机号未绑定账号");
			}
			user.password = decrypt(js.getString("password"));
			return ok("密码已重置,请重新登录", null);
		}
		}
		User user = byToken(js.optString("token"));
		if (user == null) {
			return fail("登录已失效,请重新登录");
		}
		switch (path) {
		case "/v3/user/bindphone": {
			String phone = js.getString("phone");
			if (!js.getString("sms_code").equals(smsCodes.get(phone))) {
				return fail("验证码错误");
			}
			if (byPhone(phone) != null) {
				return fail("该手机号已绑定其他账号");
			}
			user.phone = phone;
			return ok("绑定成功", new JSONObject().put("userid", user.uid));
		}
		case "/v3/user/setidcard":
			return setIdCard(user, js, false);
		case "/v3/usersdkmessage/setnomore":
			user.noMoreNotice = js.getInt("user_sdk_message_id") == NOTICE_ID && js.getBoolean("no_more_msg");
			return ok("设置成功", null);
		case "/v3/user/floatparams": {
			JSONObject data = new JSONObject();
			for (Object[] section : SECTIONS) {
				long known = Long.parseLong(js.optString((String) section[0], "0"));
				data.put((String) section[1], Long.parseLong(section[2].toString()) > known ? 1 : 0);
				data.put((String) section[0], section[2]);
			}
			return ok("获取成功", data);
		}
		}
		return fail("接口不存在");
	}

	private JSONObject setIdCard(User user, JSONObject js, boolean login) throws Exception {
		if (!js.getString("id_card").matches("[0-9]{17}[0-9Xx]")) {
			return fail("身份证号码格式错误");
		}
		user.trueName = js.getString("true_name");
		user.idCard = js.getString("id_card");
		user.identifyStatus = 1;
		return login ? loginReply(user) : ok("认证成功", new JSONObject().put("identify_status", 1));
	}

	private JSONObject loginReply(User user) throws Exception {
		user.token = UUID.randomUUID().toString();
		int tstamp = (int) (System.currentTimeMillis() / 1000);
		JSONObject data = new JSONObject().put("userid", user.uid).put("phone", user.phone).put("qq", "")
				.put("token", user.token).put("is_pay_user", user.payUser).put("tstamp", tstamp)
				.put("sign", md5(user.uid + "_" + tstamp + "_" + user.token))
				.put("identify_msg", "根据国家规定,游戏用户需要进行实名认证")
				.put("identify_status", user.identifyStatus)
				.put("identify_ask", user.identifyStatus == 1 ? 1 : user.identifyAsk)
				.put("show_msg_modal", user.showMsgModal == 1 && !user.noMoreNotice ? 1 : 0)
				.put("msg_url", "https://api.notice.example/v3/usersdkmessage/show")
				.put("user_sdk_message_id", NOTICE_ID);
		user.login = data;
		return ok("登录成功", data);
	}

	private User byToken(String token) {
		for (User user : users.values()) {
			if (!token.isEmpty() && token.equals(user.token)) {
				return user;
			}
		}
		return null;
	}

	private User byPhone(String phone) {
		for (User user : users.values()) {
			if (phone.equals(user.phone)) {
				return user;
			}
		}
		return null;
	}

	private static JSONObject ok(String msg, JSONObject data) throws JSONException {
		return new JSONObject().put("errno", 1).put("msg", msg).put("data", data == null ? new JSONObject() : data);
	}

	private static JSONObject fail(String msg) throws JSONException {
		return new JSONObject().put("errno", 0).put("msg", msg);
	}

	private static String decryptSign(String hex) {
		try {
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			return new String(cipher("DES", DES_KEY, Cipher.DECRYPT_MODE).doFinal(bytes), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	static String encrypt(String text) throws Exception {
		return Base64.getEncoder().encodeToString(cipher("AES", AES_KEY, Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")));
	}

	static String decrypt(String text) throws Exception {
		return new String(cipher("AES", AES_KEY, Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), "UTF-8");
	}

	private static Cipher cipher(String algorithm, String key, int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), algorithm));
		return cipher;
	}

	private static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
