/*
 * Calls a remote REST service for EV charging locations and charge sessions over HTTPS, using
 * OkHttp and org.json. The constructor fixes the host from an environment name, and each public
 * method then follows the same path. GetAuth posts the client credentials to the token endpoint
 * and the reply is parsed as JSON. If it holds an access_token, a second request goes out with
 * that token as a Bearer header and a fresh getUUID value as RequestId, and the raw body text is
 * returned. Otherwise a fixed JSON error text is returned. No token is kept between calls, so each
 * call makes two round trips.
 */
package shell.ev.locations;

import java.io.IOException;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class EVLocations {

	String host;

	/**
	 * The chosen host stays fixed for the life of the object, so a caller needing both
	 * environments creates two instances.
	 */
	public EVLocations(String environment) throws InvalidEnvironment {
		// Matching is exact and case-sensitive, so only "test" and "prod" pass; any other value,
		// including null, ends in InvalidEnvironment.
		if ("test".equals(environment))
			this.host = "api-test.shell.com";
		else if ("prod".equals(environment))
			this.host = "api.shell.com";
		else
			throw new InvalidEnvironment(
					"Invalid Environment Value : " + environment + "\n Allowed values: test,prod");

	}

	/**
	 * Example: args are the environment, a client id and a client secret; prints the locations.
	 */
	public static void main(String[] args) throws IOException, InvalidEnvironment {
		// args[0] must be exactly "test" or "prod"; with fewer than three arguments an
		// ArrayIndexOutOfBoundsException is thrown before any network call.
		EVLocations locations = new EVLocations(args[0]);
		// Prints whatever getLocations returns: either the service's raw reply or the fixed
		// invalid-credentials JSON.
		System.out.println(locations.getLocations(args[1], args[2]));
	}

	/**
	 * A random (version 4) UUID in its 36-character hyphenated form; each request calls this anew,
	 * so no two requests share a RequestId header value.
	 */
	private final String getUUID() {
		final UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	/**
	 * Runs the client-credentials grant and returns the token endpoint's reply as raw text. The
	 * HTTP status is not checked, so an error reply is returned just like a success, and callers
	 * tell them apart only by whether the JSON contains access_token.
	 */
	private static String GetAuth(String host, String clientid, String clientSecret) throws IOException {
		// A new client is built on every call; nothing is shared with the client that later sends
		// the data request.
		OkHttpClient client = new OkHttpClient();

		RequestBody body = new FormBody.Builder().add("client_id", clientid).add("client_secret", clientSecret)
				.add("grant_type", "client_credentials").build();
		Request request = new Request.Builder().url("https://" + host + "/v1/oauth/token").method("POST", body)
				.addHeader("Content-Type", "application/x-www-form-urlencoded").build();
		// execute() blocks until the reply arrives and throws IOException only on transport
		// failure; a 4xx or 5xx status still returns normally.
		Response response = client.newCall(request).execute();
		// string() reads the whole body into memory, and it can only be read once per response.
		return response.body().string();
	}

	/**
	 * Requests the unfiltered EV location list after authenticating with the given credentials.
	 */
	public String getLocations(String clientid, String clientSecret) throws IOException {
		String TokenResponse = GetAuth(host, clientid, clientSecret);
		// If the token reply is not valid JSON, the org.json constructor throws an unchecked
		// JSONException, which passes straight through to the caller.
		JSONObject tokenJSONObject = new JSONObject(TokenResponse);
		// if credentials are valid
		if (tokenJSONObject.has("access_token")) {

			// Reached only when the key exists, so getString fails only if access_token is not a
			// string.
			String Token = tokenJSONObject.getString("access_token");

			OkHttpClient client = new OkHttpClient();

			// GET takes a null body in OkHttp; the Authorization and RequestId headers are the
			// only ones added to the data request.
			Request request = new Request.Builder().url("https://" + host + "/locations/v1/ev").method("GET", null)

					.addHeader("Authorization", "Bearer " + Token).addHeader("RequestId", getUUID()).build();
			// As in GetAuth, a non-success status is not turned into an exception; its body text
			// is returned as is.
			Response response = client.newCall(request).execute();
			return response.body().string();
		}

		// if credentials are invalid
		else {
			// A fixed reply shaped like a service error, with status FAILED and code E0001. Every
			// method in this class returns this same text, including the same RequestId, so it
			// never matches a getUUID value.
			String InvalidCred = "{\r\n" + "    \"RequestId\": \"233e4567-e89b-12d3-a456-426614174000\",\r\n"
					+ "    \"Status\": \"FAILED\",\r\n" + "    \"Errors\": [\r\n" + "        {\r\n"
					+ "            \"Code\": \"E0001\",\r\n" + "            \"Title\": \"Unauthorized\",\r\n"
					+ "            \"Detail\": \"Invalid Credentials\",\r\n" + "            \"AdditionalInfo\": {}\r\n"
					+ "        }\r\n" + "    ]\r\n" + "}";

			// Returned as text in the same form as a server reply, so callers can parse both
			// outcomes the same way.
			return InvalidCred;
		}
	}

	public String getLocationWithFilter(String clientid, String clientSecret, String Query) throws IOException {
		String TokenResponse = GetAuth(host, clientid, clientSecret);
		JSONObject tokenJSONObject = new JSONObject(TokenResponse);
		// if credentials are valid
		if (tokenJSONObject.has("access_token")) {

			String Token = tokenJSONObject.getString("access_token");

			OkHttpClient client = new OkHttpClient();

			Request request = new Request.Builder().url("https://" + host + "/locations/v1/ev" + "?" + Query)
					.method("GET", null)

					.addHeader("Authorization", "Bearer " + Token).addHeader("RequestId", getUUID()).build();
			Response response = client.newCall(request).execute();
			return response.body().string();
		}

		// if credentials are invalid
		else {
			String InvalidCred = "{\r\n" + "    \"RequestId\": \"233e4567-e89b-12d3-a456-426614174000\",\r\n"
					+ "    \"Status\": \"FAILED\",\r\n" + "    \"Errors\": [\r\n" + "        {\r\n"
					+ "            \"Code\": \"E0001\",\r\n" + "            \"Title\": \"Unauthorized\",\r\n"
					+ "            \"Detail\": \"Invalid Credentials\",\r\n" + "            \"AdditionalInfo\": {}\r\n"
					+ "        }\r\n" + "    ]\r\n" + "}";

			return InvalidCred;

		}
	}

	/**
	 * Id is added as one path segment. For example, Id "123" gives /locations/v1/ev/123; a "/" or
	 * "?" inside Id would change the path or start a query.
	 */
	public String getLocationById(String clientid, String clientSecret, String Id) throws IOException {

		String TokenResponse = GetAuth(host, clientid, clientSecret);
		JSONObject tokenJSONObject = new JSONObject(TokenResponse);
		// if credentials are valid
		if (tokenJSONObject.has("access_token")) {

			String Token = tokenJSONObject.getString("access_token");

			OkHttpClient client = new OkHttpClient();

			Request request = new Request.Builder().url("https://" + host + "/locations/v1/ev" + "/" + Id)
					.method("GET", null)

					.addHeader("Authorization", "Bearer " + Token).addHeader("RequestId", getUUID()).build();
			Response response = client.newCall(request).execute();
			return response.body().string();
		}

		// if credentials are invalid
		else {
			String InvalidCred = "{\r\n" + "    \"RequestId\": \"233e4567-e89b-12d3-a456-426614174000\",\r\n"
					+ "    \"Status\": \"FAILED\",\r\n" + "    \"Errors\": [\r\n" + "        {\r\n"
					+ "            \"Code\": \"E0001\",\r\n" + "            \"Title\": \"Unauthorized\",\r\n"
					+ "            \"Detail\": \"Invalid Credentials\",\r\n" + "            \"AdditionalInfo\": {}\r\n"
					+ "        }\r\n" + "    ]\r\n" + "}";

			return InvalidCred;
		}
	}

	/**
	 * Both coordinates are passed as strings and placed in the URL unchanged. For example,
	 * latitude "51.5" and longitude "-0.1" give
	 * /locations/v1/ev/nearby?latitude=51.5&longitude=-0.1.
	 */
	public String getLocationNearBy(String clientid, String clientSecret, String latitude, String longitude)
			throws IOException {

		String TokenResponse = GetAuth(host, clientid, clientSecret);
		JSONObject tokenJSONObject = new JSONObject(TokenResponse);
		// if credentials are valid
		if (tokenJSONObject.has("access_token")) {

			String Token = tokenJSONObject.getString("access_token");

			OkHttpClient client = new OkHttpClient();

			Request request = new Request.Builder()
					.url("https://" + host + "/locations/v1/ev/nearby?latitude="
							+ latitude + "&longitude=" + longitude)
					.method("GET", null)

					.addHeader("Authorization", "Bearer " + Token)

					.addHeader("RequestId", getUUID()).build();
			Response response = client.newCall(request).execute();
			return response.body().string();
		}

		// if credentials are invalid
		else {
			String InvalidCred = "{\r\n" + "    \"RequestId\": \"233e4567-e89b-12d3-a456-426614174000\",\r\n"
					+ "    \"Status\": \"FAILED\",\r\n" + "    \"Errors\": [\r\n" + "        {\r\n"
					+ "            \"Code\": \"E0001\",\r\n" + "            \"Title\": \"Unauthorized\",\r\n"
					+ "            \"Detail\": \"Invalid Credentials\",\r\n" + "            \"AdditionalInfo\": {}\r\n"
					+ "        }\r\n" + "    ]\r\n" + "}";

			return InvalidCred;
		}
	}

	/**
	 * Same nearby endpoint as getLocationNearBy, but the whole query string comes from the caller
	 * and is appended after "?" unchanged.
	 */
	public String getLocationNearByWithFilter(String clientid, String clientSecret, String Query) throws IOException {
		String TokenResponse = GetAuth(host, clientid, clientSecret);
		JSONObject tokenJSONObject = new JSONObject(TokenResponse);
		// if credentials are valid
		if (tokenJSONObject.has("access_token")) {

			String Token = tokenJSONObject.getString("access_token");

			OkHttpClient client = new OkHttpClient();

			Request request = new Request.Builder().url("https://" + host + "/locations/v1/ev/nearby" + "?" + Query)
					.method("GET", null)

					.addHeader("Authorization", "Bearer " + Token).addHeader("RequestId", getUUID()).build();
			Response response = client.newCall(request).execute();
			return response.body().string();
		}

		// if credentials are invalid
		else {
			String InvalidCred = "{\r\n" + "    \"RequestId\": \"233e4567-e89b-12d3-a456-426614174000\",\r\n"
					+ "    \"Status\": \"FAILED\",\r\n" + "    \"Errors\": [\r\n" + "        {\r\n"
					+ "            \"Code\": \"E0001\",\r\n" + "            \"Title\": \"Unauthorized\",\r\n"
					+ "            \"Detail\": \"Invalid Credentials\",\r\n" + "            \"AdditionalInfo\": {}\r\n"
					+ "        }\r\n" + "    ]\r\n" + "}";

			return InvalidCred;

		}
	}

	/**
	 * The URL lists the bounds in the order west, south, east, north, zoom, which differs from the
	 * parameter order. For example, east "2", west "1", north "4", south "3", zoom "5" gives
	 * ?west=1&south=3&east=2&north=4&zoom=5.
	 */
	public String getLocationByMarkers(String clientid, String clientSecret, String east, String west, String north,
			String south, String zoom) throws IOException {
		String TokenResponse = GetAuth(host, clientid, clientSecret);
		JSONObject tokenJSONObject = new JSONObject(TokenResponse);
		// if credentials are valid
		if (tokenJSONObject.has("access_token")) {

			String Token = tokenJSONObject.getString("access_token");

			OkHttpClient client = new OkHttpClient();

			Request request = new Request.Builder()
					.url("https://" + host + "/locations/v1/ev/markers" + "?" + "west=" + west + "&south=" + south
							+ "&east=" + east + "&north=" + north + "&zoom=" + zoom)
					.method("GET", null)

					.addHeader("Authorization", "Bearer " + Token).addHeader("RequestId", getUUID()).build();
			Response response = client.newCall(request).execute();
			return response.body().string();
		}

		// if credentials are invalid
		else {
			String InvalidCred = "{\r\n" + "    \"RequestId\": \"233e4567-e89b-12d3-a456-426614174000\",\r\n"
					+ "    \"Status\": \"FAILED\",\r\n" + "    \"Errors\": [\r\n" + "        {\r\n"
					+ "            \"Code\": \"E0001\",\r\n" + "            \"Title\": \"Unauthorized\",\r\n"
					+ "            \"Detail\": \"Invalid Credentials\",\r\n" + "            \"AdditionalInfo\": {}\r\n"
					+ "        }\r\n" + "    ]\r\n" + "}";

			return InvalidCred;
		}
	}

	/**
	 * Same markers endpoint, with the caller supplying the complete query string instead of the
	 * five separate bounds.
	 */
	public String getLocationByMarkersWithFilter(String clientid, String clientSecret, String query)
			throws IOException {
		String TokenResponse = GetAuth(host, clientid, clientSecret);
		JSONObject tokenJSONObject = new JSONObject(TokenResponse);
		// if credentials are valid
		if (tokenJSONObject.has("access_token")) {

			String Token = tokenJSONObject.getString("access_token");

			OkHttpClient client = new OkHttpClient();

			Request request = new Request.Builder().url("https://" + host + "/locations/v1/ev/markers" + "?" + query)
					.method("GET", null)

					.addHeader("Authorization", "Bearer " + Token).addHeader("RequestId", getUUID()).build();
			Response response = client.newCall(request).execute();
			return response.body().string();
		}

		// if credentials are invalid
		else {
			String InvalidCred = "{\r\n" + "    \"RequestId\": \"233e4567-e89b-12d3-a456-426614174000\",\r\n"
					+ "    \"Status\": \"FAILED\",\r\n" + "    \"Errors\": [\r\n" + "        {\r\n"
					+ "            \"Code\": \"E0001\",\r\n" + "            \"Title\": \"Unauthorized\",\r\n"
					+ "            \"Detail\": \"Invalid Credentials\",\r\n" + "            \"AdditionalInfo\": {}\r\n"
					+ "        }\r\n" + "    ]\r\n" + "}";

			return InvalidCred;
		}

	}

	/**
	 * Unlike the location calls, this sends a POST with a JSON body. For example, EvChargeNumber
	 * "N1" and EvseId "E1" give a body holding the keys EvChargeNumber and EvseId with those
	 * values.
	 */
	public String startChargesession(String clientid, String clientSecret, String EvChargeNumber, String EvseId)
			throws IOException {

		String TokenResponse = GetAuth(host, clientid, clientSecret);
		JSONObject tokenJSONObject = new JSONObject(TokenResponse);
		// if credentials are valid
		if (tokenJSONObject.has("access_token")) {

			String Token = tokenJSONObject.getString("access_token");

			// The body is built only after a token has been obtained, so a credential failure
			// sends nothing to the charge-session endpoint.
			JSONObject Req = new JSONObject();
			Req.put("EvChargeNumber", EvChargeNumber);
			Req.put("EvseId", EvseId);

			// The media type sets the body's Content-Type, so no separate Content-Type header is
			// added here.
			MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			RequestBody body = RequestBody.create(JSON, Req.toString());
			OkHttpClient client = new OkHttpClient();

			Request request = new Request.Builder().url("https://" + host + "/ev/v1/charge-session/start")
					.method("POST", body)

					.addHeader("Authorization", "Bearer " + Token).addHeader("RequestId", getUUID()).build();
			Response response = client.newCall(request).execute();
			return response.body().string();
		}

		// if credentials are invalid
		else {
			String InvalidCred = "{\r\n" + "    \"RequestId\": \"233e4567-e89b-12d3-a456-426614174000\",\r\n"
					+ "    \"Status\": \"FAILED\",\r\n" + "    \"Errors\": [\r\n" + "        {\r\n"
					+ "            \"Code\": \"E0001\",\r\n" + "            \"Title\": \"Unauthorized\",\r\n"
					+ "            \"Detail\": \"Invalid Credentials\",\r\n" + "            \"AdditionalInfo\": {}\r\n"
					+ "        }\r\n" + "    ]\r\n" + "}";

			return InvalidCred;
		}
	}

	/**
	 * Sends a POST whose JSON body holds a single SessionId key, carrying the session identifier
	 * to stop.
	 */
	public String stopChargesession(String clientid, String clientSecret, String sessionid) throws IOException {

		String TokenResponse = GetAuth(host, clientid, clientSecret);
		JSONObject tokenJSONObject = new JSONObject(TokenResponse);
		// if credentials are valid
		if (tokenJSONObject.has("access_token")) {

			String Token = tokenJSONObject.getString("access_token");
			JSONObject Req = new JSONObject();
			Req.put("SessionId", sessionid);

			MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			RequestBody body = RequestBody.create(JSON, Req.toString());
			OkHttpClient client = new OkHttpClient();

			Request request = new Request.Builder().url("https://" + host + "/ev/v1/charge-session/stop")
					.method("POST", body)

					.addHeader("Authorization", "Bearer " + Token).addHeader("RequestId", getUUID()).build();
			Response response = client.newCall(request).execute();
			return response.body().string();
		}

		// if credentials are invalid
		else {
			String InvalidCred = "{\r\n" + "    \"RequestId\": \"233e4567-e89b-12d3-a456-426614174000\",\r\n"
					+ "    \"Status\": \"FAILED\",\r\n" + "    \"Errors\": [\r\n" + "        {\r\n"
					+ "            \"Code\": \"E0001\",\r\n" + "            \"Title\": \"Unauthorized\",\r\n"
					+ "            \"Detail\": \"Invalid Credentials\",\r\n" + "            \"AdditionalInfo\": {}\r\n"
					+ "        }\r\n" + "    ]\r\n" + "}";

			return InvalidCred;
		}

	}

	/**
	 * Looks up one session with a GET, placing sessionid unencoded in the SessionId query
	 * parameter.
	 */
	public String retrieveChargesession(String clientid, String clientSecret, String sessionid) throws IOException {
		String TokenResponse = GetAuth(host, clientid, clientSecret);

		JSONObject tokenJSONObject = new JSONObject(TokenResponse);
		// if credentials are valid
		if (tokenJSONObject.has("access_token")) {

			String Token = tokenJSONObject.getString("access_token");

			OkHttpClient client = new OkHttpClient();

			Request request = new Request.Builder()
					.url("https://" + host + "/ev/v1/charge-session/retrieve" + "?" + "SessionId=" + sessionid)

					.method("GET", null)

					.addHeader("Authorization", "Bearer " + Token)

					.addHeader("RequestId", getUUID())

					.build();
			Response response = client.newCall(request).execute();
			return response.body().string();
		}

		// if credentials are invalid
		else {
			String InvalidCred = "{\r\n" + "    \"RequestId\": \"233e4567-e89b-12d3-a456-426614174000\",\r\n"
					+ "    \"Status\": \"FAILED\",\r\n" + "    \"Errors\": [\r\n" + "        {\r\n"
					+ "            \"Code\": \"E0001\",\r\n" + "            \"Title\": \"Unauthorized\",\r\n"
					+ "            \"Detail\": \"Invalid Credentials\",\r\n" + "            \"AdditionalInfo\": {}\r\n"
					+ "        }\r\n" + "    ]\r\n" + "}";

			return InvalidCred;
		}
	}

	/**
	 * Lists active sessions with a GET, placing EmaId unencoded in the EmaId query parameter.
	 */
	public String getActiveChargesession(String clientid, String clientSecret, String EmaId) throws IOException {
		String TokenResponse = GetAuth(host, clientid, clientSecret);
		JSONObject tokenJSONObject = new JSONObject(TokenResponse);
		// if credentials are valid
		if (tokenJSONObject.has("access_token")) {

			String Token = tokenJSONObject.getString("access_token");

			OkHttpClient client = new OkHttpClient();

			Request request = new Request.Builder()
					.url("https://" + host + "/ev/v1/charge-session/active" + "?" + "EmaId=" + EmaId)

					.method("GET", null)

					.addHeader("Authorization", "Bearer " + Token)

					.addHeader("RequestId", getUUID())

					.build();
			Response response = client.newCall(request).execute();
			return response.body().string();
		}

		// if credentials are invalid
		else {
			String InvalidCred = "{\r\n" + "    \"RequestId\": \"233e4567-e89b-12d3-a456-426614174000\",\r\n"
					+ "    \"Status\": \"FAILED\",\r\n" + "    \"Errors\": [\r\n" + "        {\r\n"
					+ "            \"Code\": \"E0001\",\r\n" + "            \"Title\": \"Unauthorized\",\r\n"
					+ "            \"Detail\": \"Invalid Credentials\",\r\n" + "            \"AdditionalInfo\": {}\r\n"
					+ "        }\r\n" + "    ]\r\n" + "}";

			return InvalidCred;
		}

	}

}
