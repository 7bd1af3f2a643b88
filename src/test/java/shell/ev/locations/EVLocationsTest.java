/*
 * Checks EVLocations end to end against ApiServerStub, which is started once for the whole class
 * and reached through JVM-wide proxy and trust-store properties. Each test calls one EVLocations
 * method with the stub's credentials and unpacks the JSON reply with data, ids or errorCode, each
 * of which first asserts the Status. The stub keeps tokens, EVSE statuses and sessions in memory
 * for the whole run, so the two session tests each use their own EMA id and EVSE to stay
 * independent.
 */
package shell.ev.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import evapi.ApiServerStub;
import okhttp3.mockwebserver.MockWebServer;

/** Every job of EVLocations, through the API server's stand-in reached as an HTTPS proxy. */
public class EVLocationsTest {

	private static final String ID = "client-id";
	private static final String SECRET = "client-secret";
	private static MockWebServer server;

	/**
	 * JUnit builds a new test instance for each test method, so every test gets a fresh client.
	 */
	private final EVLocations api;

	public EVLocationsTest() throws InvalidEnvironment {
		api = new EVLocations("test");
	}

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 lets the OS pick a free port. The default SSL context reads the trust-store
		// properties when it is first created, so they must be set before the first HTTPS call in
		// this JVM.
		server = ApiServerStub.start(0, ID, SECRET);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
		System.setProperty("javax.net.ssl.trustStore", "stubs/stub.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", ApiServerStub.KEY_STORE_PASSWORD);
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		server.shutdown();
	}

	/**
	 * Passing the reply as the assertion message shows the whole body when a call fails. Data is a
	 * JSONArray or a JSONObject depending on the endpoint, so callers cast it.
	 */
	private static Object data(String reply) {
		JSONObject body = new JSONObject(reply);
		assertEquals(reply, "SUCCESS", body.getString("Status"));
		return body.get("Data");
	}

	/**
	 * Keeps the reply's order, which the tests use to check sorting.
	 */
	private static List<String> ids(String reply) {
		List<String> ids = new ArrayList<>();
		for (Object location : (JSONArray) data(reply))
			ids.add(((JSONObject) location).getString("Id"));
		return ids;
	}

	/**
	 * Only the first error's Code is read.
	 */
	private static String errorCode(String reply) {
		JSONObject body = new JSONObject(reply);
		assertEquals(reply, "FAILED", body.getString("Status"));
		return body.getJSONArray("Errors").getJSONObject(0).getString("Code");
	}

	@Test
	public void environmentIsTestOrProdAndNothingElse() throws Exception {
		// Prod gives the same five locations because the stub answers a CONNECT for whatever host
		// is tunnelled through it.
		assertEquals(5, ids(new EVLocations("prod").getLocations(ID, SECRET)).size());
		// The check is case-sensitive, and the empty string and null are refused too. A null
		// environment shows in the message as "null".
		for (String environment : Arrays.asList("Prod", "TEST", "", null)) {
			try {
				new EVLocations(environment);
				fail("accepted " + environment);
			} catch (InvalidEnvironment refused) {
				assertTrue(refused.getMessage().startsWith("Invalid Environment Value : " + environment + "\n"));
			}
		}
	}

	@Test
	public void wrongCredentialsGiveTheFixedInvalidCredentialsReply() throws Exception {
		String reply = api.getLocations(ID, "wrong");
		// The stub's failures carry codes of the form "E0" plus the HTTP status, so bad
		// credentials would come back from it as E0401. E0001 and this fixed RequestId are
		// expected from EVLocations itself.
		assertEquals("E0001", errorCode(reply));
		JSONObject body = new JSONObject(reply);
		assertEquals("233e4567-e89b-12d3-a456-426614174000", body.getString("RequestId"));
		assertEquals("Invalid Credentials", body.getJSONArray("Errors").getJSONObject(0).getString("Detail"));
	}

	@Test
	public void getLocationsListsTheData() throws Exception {
		// The stub's filter keeps the array order of stubs/locations.json.
		assertEquals(Arrays.asList("GB-LON-001", "GB-LON-002", "GB-MAN-001", "NL-AMS-001", "DE-BER-001"),
				ids(api.getLocations(ID, SECRET)));
	}

	@Test
	public void filterKeepsOnlyMatchingLocations() throws Exception {
		// The stub compares values ignoring case, so "london" matches. A parameter naming no
		// location field gives 400, reported as E0400.
		assertEquals(Arrays.asList("GB-LON-001", "GB-LON-002"),
				ids(api.getLocationWithFilter(ID, SECRET, "city=london")));
		assertEquals("E0400", errorCode(api.getLocationWithFilter(ID, SECRET, "colour=red")));
	}

	@Test
	public void locationByIdIsThatLocationOrNotFound() throws Exception {
		// The id is the fourth path segment, and an unknown id gives E0404.
		assertEquals("Amsterdam", ((JSONObject) data(api.getLocationById(ID, SECRET, "NL-AMS-001"))).getString("city"));
		assertEquals("E0404", errorCode(api.getLocationById(ID, SECRET, "XX-000")));
	}

	@Test
	public void nearbyIsNearestFirst() throws Exception {
		// The stub sorts by great-circle distance from the given point, so the Amsterdam location
		// comes first. A latitude that does not parse as a number gives E0400.
		assertEquals(Arrays.asList("NL-AMS-001", "GB-LON-002", "GB-LON-001", "GB-MAN-001", "DE-BER-001"),
				ids(api.getLocationNearBy(ID, SECRET, "52.37", "4.90")));
		assertEquals("E0400", errorCode(api.getLocationNearBy(ID, SECRET, "north", "4.90")));
	}

	@Test
	public void nearbyWithFilterKeepsOnlyMatchingLocations() throws Exception {
		// Latitude and longitude are reserved, so only country filters. It keeps the distance
		// order while dropping the non-GB locations.
		assertEquals(Arrays.asList("GB-LON-002", "GB-LON-001", "GB-MAN-001"),
				ids(api.getLocationNearByWithFilter(ID, SECRET, "latitude=52.37&longitude=4.90&country=GB")));
	}

	@Test
	public void markersAreThoseInsideTheBox() throws Exception {
		// east, west, north, south, zoom: central London only.
		assertEquals(Arrays.asList("GB-LON-001", "GB-LON-002"),
				ids(api.getLocationByMarkers(ID, SECRET, "0", "-1", "52", "51", "10")));
	}

	@Test
	public void markersWithFilterKeepOnlyMatchingLocations() throws Exception {
		// The box alone would hold several locations. The case-insensitive country filter narrows
		// it to the Dutch one.
		assertEquals(Arrays.asList("NL-AMS-001"),
				ids(api.getLocationByMarkersWithFilter(ID, SECRET, "west=-3&south=51&east=5&north=54&zoom=6&country=nl")));
		// Without east, north and zoom the stub fails to parse a number and answers E0400.
		assertEquals("E0400", errorCode(api.getLocationByMarkersWithFilter(ID, SECRET, "west=-3&south=51")));
	}

	@Test
	public void startedSessionIsRetrievedAndActiveAndHoldsItsEvse() throws Exception {
		String session = ((JSONObject) data(api.startChargesession(ID, SECRET, "EMA-START", "NL*EVS*E4001")))
				.getString("SessionId");
		JSONObject retrieved = (JSONObject) data(api.retrieveChargesession(ID, SECRET, session));
		assertEquals("Started", retrieved.getString("State"));
		assertEquals("NL*EVS*E4001", retrieved.getString("EvseId"));
		JSONArray active = (JSONArray) data(api.getActiveChargesession(ID, SECRET, "EMA-START"));
		assertEquals(session, active.getJSONObject(0).getString("SessionId"));
		// The EVSE is now Charging, so a second start conflicts even for another EMA id. This test
		// leaves that session running for the rest of the run.
		assertEquals("E0409", errorCode(api.startChargesession(ID, SECRET, "EMA-OTHER", "NL*EVS*E4001")));
		assertEquals("E0404", errorCode(api.startChargesession(ID, SECRET, "EMA-START", "XX*EVS*E0")));
	}

	@Test
	public void stoppedSessionEndsAndFreesItsEvse() throws Exception {
		String session = ((JSONObject) data(api.startChargesession(ID, SECRET, "EMA-STOP", "DE*EVS*E5001")))
				.getString("SessionId");
		data(api.stopChargesession(ID, SECRET, session));
		assertEquals("Stopped", ((JSONObject) data(api.retrieveChargesession(ID, SECRET, session))).getString("State"));
		assertTrue(((JSONArray) data(api.getActiveChargesession(ID, SECRET, "EMA-STOP"))).isEmpty());
		// A session that is already stopped conflicts, while an unknown id is not found.
		assertEquals("E0409", errorCode(api.stopChargesession(ID, SECRET, session)));
		assertEquals("E0404", errorCode(api.stopChargesession(ID, SECRET, "no-such-session")));
		// Succeeds only because stopping set the EVSE back to Available.
		data(api.startChargesession(ID, SECRET, "EMA-STOP", "DE*EVS*E5001"));
	}

	@Test
	public void mainPrintsTheLocations() throws Exception {
		// The finally block restores System.out even if main throws, so later output is not
		// captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			EVLocations.main(new String[] { "test", ID, SECRET });
		} finally {
			System.setOut(out);
		}
		// Parsing the whole captured output as one JSON reply requires main to print nothing but
		// that reply.
		assertEquals(5, ids(printed.toString("UTF-8")).size());
	}
}
