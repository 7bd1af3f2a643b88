/*
 * Stand-in for the EV charging service's API server, for tests and tries only. A MockWebServer
 * acts as an HTTPS proxy (tunnel mode) with the key in stubs/stub.p12, so the client reaches it
 * unchanged through the JVM's https.proxyHost/https.proxyPort and trust-store settings. It serves
 * the locations of stubs/locations.json and keeps tokens and charge sessions in memory.
 */
package evapi;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServerStub extends Dispatcher {

	public static final String KEY_STORE_PASSWORD = "changeit";
	static final int TOKEN_SECONDS = 3600;

	private final String clientId;
	private final String clientSecret;
	private final JSONArray locations;
	private final Set<String> fields = new HashSet<>();
	/** Issued token to the time, in milliseconds, at which it expires. */
	private final Map<String, Long> tokens = new HashMap<>();
	private final Map<String, JSONObject> sessions = new LinkedHashMap<>();

	ApiServerStub(String clientId, String clientSecret, JSONArray locations) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.locations = locations;
		for (Object location : locations)
			fields.addAll(((JSONObject) location).keySet());
	}

	/** Starts the stand-in on the given port (0: any free one) for the given client credentials. */
	public static MockWebServer start(int port, String clientId, String clientSecret) throws Exception {
		char[] password = KEY_STORE_PASSWORD.toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/stub.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		MockWebServer server = new MockWebServer();
		server.useHttps(ssl.getSocketFactory(), true);
		server.setDispatcher(new ApiServerStub(clientId, clientSecret,
				new JSONArray(Files.readString(Path.of("stubs/locations.json")))));
		server.start(port);
		return server;
	}

	/** Arguments: port, client id, client secret. */
	public static void main(String[] args) throws Exception {
		MockWebServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("API stand-in listening on port " + server.getPort());
	}

	/** Each connection opens with CONNECT, answered by switching to TLS. */
	@Override
	public MockResponse peek() {
		return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
	}

	@Override
	public synchronized MockResponse dispatch(RecordedRequest request) {
		if ("CONNECT".equals(request.getMethod()))
			return peek();
		HttpUrl url = request.getRequestUrl();
		String route = request.getMethod() + " " + url.encodedPath();
		JSONObject reply = new JSONObject().put("RequestId", request.getHeader("RequestId"));
		try {
			if (route.equals("POST /v1/oauth/token"))
				return reply(200, token(request.getBody().readUtf8()));
			String authorization = request.getHeader("Authorization");
			Long expiry = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
			if (expiry == null || expiry < System.currentTimeMillis())
				throw new Failure(401, "Unauthorized", "Missing, unknown or expired token");
			return reply(200, reply.put("Status", "SUCCESS").put("Data", JSONObject.wrap(answer(route, url, request))));
		} catch (Failure failure) {
			JSONObject error = new JSONObject().put("Code", "E0" + failure.status).put("Title", failure.title)
					.put("Detail", failure.getMessage()).put("AdditionalInfo", new JSONObject());
			return reply(failure.status, reply.put("Status", "FAILED").put("Errors", new JSONArray().put(error)));
		}
	}

	private Object answer(String route, HttpUrl url, RecordedRequest request) {
		switch (route) {
		case "GET /locations/v1/ev":
			return filter(url, Set.of());
		case "GET /locations/v1/ev/nearby":
			return nearby(url);
		case "GET /locations/v1/ev/markers":
			return markers(url);
		case "POST /ev/v1/charge-session/start":
			return start(json(request));
		case "POST /ev/v1/charge-session/stop":
			return stop(json(request));
		case "GET /ev/v1/charge-session/retrieve":
			return session(url.queryParameter("SessionId"));
		case "GET /ev/v1/charge-session/active":
			List<JSONObject> active = new ArrayList<>();
			for (JSONObject session : sessions.values())
				if (session.getString("EmaId").equals(url.queryParameter("EmaId"))
						&& session.getString("State").equals("Started"))
					active.add(session);
			return active;
		}
		List<String> segments = url.pathSegments();
		if (route.startsWith("GET /locations/v1/ev/") && segments.size() == 4) {
			for (Object location : locations)
				if (((JSONObject) location).getString("Id").equals(segments.get(3)))
					return location;
			throw new Failure(404, "Not Found", "No location " + segments.get(3));
		}
		throw new Failure(404, "Not Found", "No such resource: " + route);
	}

	private JSONObject token(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
					nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
		}
		if (!"client_credentials".equals(form.get("grant_type")) || !clientId.equals(form.get("client_id"))
				|| !clientSecret.equals(form.get("client_secret")))
			throw new Failure(401, "Unauthorized", "Invalid Credentials");
		String token = UUID.randomUUID().toString();
		tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
		return new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", TOKEN_SECONDS);
	}

	/**
	 * The locations whose fields match every query parameter but the reserved ones, as text and
	 * ignoring case; a repeated parameter matches any of its values.
	 */
	private List<JSONObject> filter(HttpUrl url, Set<String> reserved) {
		List<JSONObject> kept = new ArrayList<>();
		for (String name : url.queryParameterNames())
			if (!reserved.contains(name) && !fields.contains(name))
				throw new Failure(400, "Bad Request", "No location field " + name);
		for (Object item : locations) {
			JSONObject location = (JSONObject) item;
			boolean keep = true;
			for (String name : url.queryParameterNames())
				if (!reserved.contains(name))
					keep &= url.queryParameterValues(name).stream()
							.anyMatch(value -> String.valueOf(location.opt(name)).equalsIgnoreCase(value));
			if (keep)
				kept.add(location);
		}
		return kept;
	}

	/** The filtered locations, nearest first, each with its great-circle Distance in km. */
	private List<JSONObject> nearby(HttpUrl url) {
		double latitude = Math.toRadians(number(url, "latitude"));
		double longitude = Math.toRadians(number(url, "longitude"));
		List<JSONObject> near = new ArrayList<>();
		for (JSONObject location : filter(url, Set.of("latitude", "longitude"))) {
			double lat = Math.toRadians(location.getDouble("latitude"));
			double lon = Math.toRadians(location.getDouble("longitude"));
			double a = Math.pow(Math.sin((lat - latitude) / 2), 2)
					+ Math.cos(latitude) * Math.cos(lat) * Math.pow(Math.sin((lon - longitude) / 2), 2);
			near.add(new JSONObject(location.toString()).put("Distance", 2 * 6371.0 * Math.asin(Math.sqrt(a))));
		}
		near.sort((one, other) -> Double.compare(one.getDouble("Distance"), other.getDouble("Distance")));
		return near;
	}

	/** A marker for each filtered location inside the west/south/east/north box. */
	private List<JSONObject> markers(HttpUrl url) {
		double west = number(url, "west"), south = number(url, "south"), east = number(url, "east"),
				north = number(url, "north");
		number(url, "zoom");
		List<JSONObject> markers = new ArrayList<>();
		for (JSONObject location : filter(url, Set.of("west", "south", "east", "north", "zoom"))) {
			double lat = location.getDouble("latitude"), lon = location.getDouble("longitude");
			if (lat >= south && lat <= north && lon >= west && lon <= east)
				markers.add(new JSONObject().put("Id", location.get("Id")).put("latitude", lat).put("longitude", lon));
		}
		return markers;
	}

	private JSONObject start(JSONObject body) {
		String chargeNumber = body.optString("EvChargeNumber", null), evseId = body.optString("EvseId", null);
		if (chargeNumber == null || evseId == null)
			throw new Failure(400, "Bad Request", "EvChargeNumber and EvseId are required");
		JSONObject evse = evse(evseId);
		if (!evse.getString("Status").equals("Available"))
			throw new Failure(409, "Conflict", "EVSE " + evseId + " is " + evse.getString("Status"));
		evse.put("Status", "Charging");
		String id = UUID.randomUUID().toString();
		sessions.put(id, new JSONObject().put("SessionId", id).put("EmaId", chargeNumber).put("EvseId", evseId)
				.put("State", "Started").put("StartedAt", Instant.now().toString()));
		return new JSONObject().put("SessionId", id);
	}

	private JSONObject stop(JSONObject body) {
		JSONObject session = session(body.optString("SessionId", null));
		if (!session.getString("State").equals("Started"))
			throw new Failure(409, "Conflict", "Session " + session.getString("SessionId") + " is already stopped");
		evse(session.getString("EvseId")).put("Status", "Available");
		return session.put("State", "Stopped").put("StoppedAt", Instant.now().toString());
	}

	private JSONObject session(String id) {
		JSONObject session = sessions.get(id);
		if (session == null)
			throw new Failure(404, "Not Found", "No session " + id);
		return session;
	}

	private JSONObject evse(String evseId) {
		for (Object location : locations)
			for (Object evse : ((JSONObject) location).getJSONArray("Evses"))
				if (((JSONObject) evse).getString("EvseId").equals(evseId))
					return (JSONObject) evse;
		throw new Failure(404, "Not Found", "No EVSE " + evseId);
	}

	private static double number(HttpUrl url, String name) {
		try {
			return Double.parseDouble(url.queryParameter(name));
		} catch (NullPointerException | NumberFormatException e) {
			throw new Failure(400, "Bad Request", name + " must be a number");
		}
	}

	private static JSONObject json(RecordedRequest request) {
		try {
			return new JSONObject(request.getBody().readUtf8());
		} catch (JSONException e) {
			throw new Failure(400, "Bad Request", "The body is not a JSON object");
		}
	}

	private static MockResponse reply(int status, JSONObject body) {
		return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
				.setBody(body.toString());
	}

	private static class Failure extends RuntimeException {
		final int status;
		final String title;

		Failure(int status, String title, String detail) {
			super(detail);
			this.status = status;
			this.title = title;
		}
	}
}
