/*
 * Tests the web service end to end against a server that ResourceApi.main starts on a free port
 * before all tests, sending requests with HttpURLConnection. request returns the status, the
 * Location header and the body. The helpers build N-Triples bodies for a call, an appointment and
 * a state, and the assertions look for substrings of the returned N-Triples.
 */
package edu.kit.aifb.step.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the web service, over HTTP against the server as main() starts it; each test has its
 * own ext ids, as the scheduling system keeps its calls while the process lives
 */
public class ResourceApiTest {
	/**
	 * Prefix of the predicate URIs, without the closing ">" so that a field name can be appended.
	 */
	private static final String STEP = "<http://step.aifb.kit.edu/";
	/**
	 * The spaces on both sides let it join a subject and an object as they appear on an N-Triples
	 * line.
	 */
	private static final String CONTAINS = " <http://www.w3.org/ns/ldp#contains> ";
	private static String base;

	@BeforeClass
	public static void start() throws IOException {
		// Binding port 0 takes a free port, and closing the socket at once lets the server bind
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			base = "http://localhost:" + socket.getLocalPort() + "/";
		}
		ResourceApi.main(new String[] { base });
	}

	/**
	 * Status, Location and body of the answer.
	 */
	private static String[] request(String method, String path, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/n-triples");
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/n-triples");
			// The body is written before getResponseCode, which is when the connection completes
			// the request.
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		// For status 400 and above getInputStream throws, so the body comes from getErrorStream;
		// that can be null, which gives "".
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		// Joining with "\n" drops the final newline, which doesn't matter because the assertions
		// only look for substrings.
		String text = in == null ? "" : new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
		return new String[] { String.valueOf(status), connection.getHeaderField("Location"), text };
	}

	/**
	 * A call's triples with all required fields, a preferred and an allowed field manager, less the
	 * keys left out.
	 */
	private static String call(String extId, String... leftOut) {
		// Pairs of local name and value. The loop steps by 2 and skips any pair whose key is in
		// leftOut, so call("K3", "city") sends 11 of the 12 fields.
		String[] fields = { "extId", extId, "country", "DE", "zip", "76133", "city", "Karlsruhe", "street", "Kaiserstrasse",
				"dateFrom", "2027-03-01T00:00:00Z", "dateTo", "2027-03-03T00:00:00Z", "timeFrom", "14:30:00Z", "timeTo", "18:15:00Z",
				"duration", "60", "prefferedFieldmanager", "FM1", "allowedFieldmanager", "FM2" };
		StringBuilder triples = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
			if (!Arrays.asList(leftOut).contains(fields[i]))
				triples.append("_:call " + STEP + fields[i] + "> \"" + fields[i + 1] + "\" .\n");
		return triples.toString();
	}

	private static String appointment(String node, String fieldmanager, String date) {
		// One hasAppointment link from the call to a blank node, which carries the field manager
		// and a DC.DATE value.
		return "_:call " + STEP + "hasAppointment> _:" + node + " .\n_:" + node + " " + STEP + "hasFieldmanager> \"" + fieldmanager + "\" .\n_:"
				+ node + " <http://purl.org/dc/elements/1.1/date> \"" + date + "\" .\n";
	}

	private static String state(String state) {
		return "_:call " + STEP + "hasState> \"" + state + "\" .\n";
	}

	private static void created(String extId) throws IOException {
		// Each test creates its calls under fresh ext ids, because stored calls survive from one
		// test to the next.
		assertEquals("201", request("POST", "call/", call(extId))[0]);
	}

	@Test
	public void entryPointListsItsContainers() throws IOException {
		String[] answer = request("GET", "", null);
		assertEquals("200", answer[0]);
		// The entry point lists both containers as children of the base URI.
		assertTrue(answer[2].contains("<" + base + ">" + CONTAINS + "<" + base + "call/>"));
		assertTrue(answer[2].contains("<" + base + ">" + CONTAINS + "<" + base + "fieldmanager/>"));
	}

	@Test
	public void entryPointRefusesChanges() throws IOException {
		// The entry point takes no changes, so every write is 405, and an unknown path is 404.
		assertEquals("405", request("POST", "", call("E1"))[0]);
		assertEquals("405", request("PUT", "", call("E1"))[0]);
		assertEquals("405", request("DELETE", "", null)[0]);
		assertEquals("404", request("GET", "elsewhere/", null)[0]);
	}

	@Test
	public void listOfCallsContainsEachCall() throws IOException {
		created("L1");
		String[] answer = request("GET", "call/", null);
		assertEquals("200", answer[0]);
		assertTrue(answer[2].contains("<" + base + "call/>" + CONTAINS + "<" + base + "call/L1>"));
	}

	@Test
	public void createAnswersTheLocation() throws IOException {
		String[] answer = request("POST", "call/", call("K1"));
		assertEquals("201", answer[0]);
		assertEquals(base + "call/K1", answer[1]);
	}

	@Test
	public void createRefusesBadInput() throws IOException {
		created("K2");
		String[] taken = request("POST", "call/", call("K2"));
		assertEquals("409", taken[0]);
		// A reused ext id gives 409, with the exception's message in the error graph.
		assertTrue(taken[2].contains("_:error <http://www.w3.org/2000/01/rdf-schema#comment> \"The ExtId is already taken.\""));
		// A missing city or a missing ext id gives 406; "sixty" as the duration gives 409 as a
		// value in the wrong format.
		assertEquals("406", request("POST", "call/", call("K3", "city"))[0]);
		assertEquals("406", request("POST", "call/", call("", "extId"))[0]);
		assertEquals("409", request("POST", "call/", call("K4").replace("\"60\"", "\"sixty\""))[0]);
	}

	@Test
	public void readGivesTheCallWithTimesPlaceAndProposals() throws IOException {
		created("R1");
		String[] answer = request("GET", "call/R1", null);
		assertEquals("200", answer[0]);
		String call = "<" + base + "call/R1> ";
		assertTrue(answer[2].contains(call + STEP + "extId> \"R1\""));
		// Dates are read back joined with the times: dateFrom 2027-03-01 with timeFrom 14:30:00
		// gives 2027-03-01T14:30:00Z.
		assertTrue(answer[2].contains(call + STEP + "dateFrom> \"2027-03-01T14:30:00Z\""));
		assertTrue(answer[2].contains(call + STEP + "dateTo> \"2027-03-03T18:15:00Z\""));
		// 8.4037 is the longitude that geocoding gives for zip 76133.
		assertTrue(answer[2].contains(call + "<http://example.org/lng> \"8.4037\""));
		assertTrue(answer[2].contains(STEP + "hasFieldmanager> \"FM2\""));
		// The second proposal falls one day after dateFrom, at timeFrom.
		assertTrue(answer[2].contains("<http://purl.org/dc/elements/1.1/date> \"2027-03-02T14:30:00Z\""));
		// An ext id never created makes retrieving fail with a remote error, which is answered as
		// 500.
		assertEquals("500", request("GET", "call/R2", null)[0]);
	}

	@Test
	public void updateRecordsAndConfirms() throws IOException {
		created("U1");
		assertEquals("200", request("PUT", "call/U1", call("U1") + state("recorded"))[0]);
		String recorded = request("GET", "call/U1", null)[2];
		// After the call is saved again, hasAllowedFieldmanager appears only once, so its first
		// and last index coincide.
		assertEquals(recorded.indexOf("hasAllowedFieldmanager"), recorded.lastIndexOf("hasAllowedFieldmanager"));

		// Confirming with one appointment fixes it: state 2, the appointment's date as fixedDate,
		// and its field manager assigned.
		assertEquals("200", request("PUT", "call/U1", call("U1") + state("confirmed") + appointment("a", "FM2", "2027-03-02T14:30:00Z"))[0]);
		String confirmed = request("GET", "call/U1", null)[2];
		String call = "<" + base + "call/U1> ";
		assertTrue(confirmed.contains(call + STEP + "hasState> \"2\""));
		assertTrue(confirmed.contains(call + STEP + "fixedDate> \"2027-03-02T14:30:00Z\""));
		assertTrue(confirmed.contains(call + STEP + "hasFieldmanager> \"FM2\""));
	}

	@Test
	public void updateRefusesBadInput() throws IOException {
		created("U2");
		String two = appointment("a", "FM1", "2027-03-01T14:30:00Z") + appointment("b", "FM2", "2027-03-02T14:30:00Z");
		// Two appointments, no appointment, an unknown state or a missing street each give 500.
		assertEquals("500", request("PUT", "call/U2", call("U2") + state("confirmed") + two)[0]);
		assertEquals("500", request("PUT", "call/U2", call("U2") + state("confirmed"))[0]);
		assertEquals("500", request("PUT", "call/U2", call("U2") + state("done"))[0]);
		assertEquals("500", request("PUT", "call/U2", call("U2", "street") + state("recorded"))[0]);
		// An ext id that was never created gives 404 instead of creating the call.
		assertEquals("404", request("PUT", "call/U3", call("U3") + state("recorded"))[0]);
		// After all the refused updates the call is still only recorded, with state 1.
		assertTrue(request("GET", "call/U2", null)[2].contains(STEP + "hasState> \"1\""));
	}

	@Test
	public void deleteRemovesTheCall() throws IOException {
		created("D1");
		assertEquals("200", request("DELETE", "call/D1", null)[0]);
		// Deleting also removes the call from the container listing, and deleting it again gives
		// 500.
		assertFalse(request("GET", "call/", null)[2].contains("call/D1>"));
		assertEquals("500", request("DELETE", "call/D1", null)[0]);
	}

	@Test
	public void optionsDescribeTheOperations() throws IOException {
		// Each kind of path, including an id never created, answers OPTIONS with a Hydra operation
		// for GET.
		for (String path : new String[] { "", "call/", "call/O1", "fieldmanager/" }) {
			String[] answer = request("OPTIONS", path, null);
			assertEquals("200", answer[0]);
			assertTrue(path, answer[2].contains("<" + base + path + "> <http://www.w3.org/ns/hydra/core#operation> _:GET"));
		}
	}

	@Test
	public void fieldmanagerContainer() throws IOException {
		created("F1");
		assertEquals("200", request("GET", "fieldmanager/", null)[0]);
		// The field manager container refuses creation and deletion with its own messages, yet it
		// reads an entry under the ext id of the created call F1.
		assertTrue(request("POST", "fieldmanager/", call("F2"))[2].contains("Can not (yet) create Fieldmanager."));
		String[] delete = request("DELETE", "fieldmanager/", null);
		assertEquals("500", delete[0]);
		assertTrue(delete[2].contains("Can not (yet) delete Fieldmanager."));
		assertTrue(request("GET", "fieldmanager/F1", null)[2].contains("<" + base + "fieldmanager/F1> " + STEP + "extId> \"F1\""));
	}
}
