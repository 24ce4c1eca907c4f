/*
 * Drives Cardnet-style TCP reads through a PinpadController and a multi-terminal TCP adapter
 * against simulated terminals on loopback, plus one case on the dummy controller. Each test picks
 * a free callback port, starts one or more terminals that call back to it, and builds a controller
 * that sends requests to the terminals' ports. The terminal records the request fields it got
 * (lastRequest) and the fields it answered (lastFields). readCard then checks that the
 * controller's answer echoes the request DTO and carries every answered field. Assertions pin how
 * amounts, sequence numbers and dates are formatted into the request and which terminal a
 * workstation name selects.
 */
package com.norvimex.pinpadConnector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.CardnetTerminal;

/** Cardnet: PinpadController -> CardnetPOSPinpadMultiTcpipAdapter -> TCP -> the terminal stand-in; and the Cardnet dummy. */
public class CardnetTest {
	/**
	 * Collects the controller's asynchronous answers; every job is paired with one nextFinal.
	 */
	private final Responses responses = new Responses();
	/**
	 * Every terminal started in a test, so stopTerminals can shut them all down even when an
	 * assertion fails.
	 */
	private final List<CardnetTerminal> terminals = new ArrayList<CardnetTerminal>();
	private int serverPort;

	@Before
	public void pickServerPort() throws Exception {
		// Binds port 0 to get a free port, then closes the socket before any controller starts, so
		// the adapter can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			serverPort = socket.getLocalPort();
		}
	}

	@After
	public void stopTerminals() throws Exception {
		for (CardnetTerminal terminal : terminals)
			terminal.stop();
	}

	/** The controller named by pinpad.className, with the Cardnet adapter at the given terminals. */
	private PinpadController controller(String className, String ips, String ports) throws Exception {
		// The raw Map matches the controller's untyped configuration API.
		Map config = new HashMap();
		config.put("pinpad.className", className);
		config.put("pinpad.classNameImpl", "com.norvimex.pinpadConnector.adapter.cardnet.CardnetPOSPinpadMultiTcpipAdapter");
		config.put("pinpad.tcpip.ips", ips);
		config.put("pinpad.tcpip.ports", ports);
		// The port the controller listens on for terminal callbacks; it must equal the one given
		// to each terminal.
		config.put("pinpad.tcpip.server.port", "" + serverPort);
		config.put("pinpad.timeOut", "5000");
		return responses.connect(config);
	}

	/** A terminal stand-in on a free loopback port, calling back the controller's server port. */
	private CardnetTerminal terminal(String... card) throws Exception {
		// Port 0 gives the terminal a free port, read back with getPort. The card arguments are
		// number, holder, entry mode, then key=value options.
		CardnetTerminal terminal = CardnetTerminal.start(0, "127.0.0.1", serverPort, card);
		terminals.add(terminal);
		return terminal;
	}

	/** PinpadController with POSPinpadController and the Cardnet adapter. */
	private PinpadController tcp(String ips, String ports) throws Exception {
		return controller("com.norvimex.pinpadConnector.adapter.POSPinpadController", ips, ports);
	}

	/**
	 * Each param splits at its first '=', so a value may itself contain '='. A param without '='
	 * would throw, since indexOf returns -1.
	 */
	private static PinpadReadCardDTO read(String amount, String... params) {
		PinpadReadCardDTO dto = new PinpadReadCardDTO();
		dto.setAmount(amount);
		Map additional = new HashMap();
		for (String param : params)
			additional.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		dto.setAdditionalParams(additional);
		return dto;
	}

	/** Reads through the controller; the answer must be "00" and carry exactly what the terminal sent. */
	private Map readCard(PinpadController controller, CardnetTerminal terminal, PinpadReadCardDTO dto) throws Exception {
		controller.readCard(dto);
		PinpadResponseDTO response = responses.nextFinal();
		// The response message is the assertion text, so a failed read shows why.
		assertEquals(response.getMessage(), "00", response.getResponseCode());
		// The request DTO must come back unchanged in the answer.
		assertEquals(dto, response.getPinpadReadCardDTO());
		Map params = response.getPinpadReadCardResponseDTO().getAdditionalParams();
		// Same count and values, trimmed, in both directions, so no field is dropped, added or
		// altered. Trimming allows for padded fixed-width fields.
		assertEquals(terminal.lastFields.size(), params.size());
		for (Map.Entry<String, String> field : terminal.lastFields.entrySet())
			assertEquals(field.getKey(), field.getValue().trim(), ((String) params.get(field.getKey())).trim());
		return params;
	}

	@Test
	public void readPayOnlySaleCN00() throws Exception {
		CardnetTerminal terminal = terminal("5499490516183381", "JUAN PEREZ", "chip", "rate=58.25", "symbol=USD");
		PinpadController controller = tcp("127.0.0.1", "" + terminal.getPort());
		Map params = readCard(controller, terminal, read("12345", "operaPinpadType=PayOnly", "SequenceNumber=1234567", "Workstation=DEFAULT"));
		// PayOnly sends CN00. The amount 12345 becomes twelve digits 000000012345, followed by two
		// zero amounts. Sequence 1234567 becomes its last six digits, 234567, which also returns
		// as NumRef.
		assertArrayEquals(new String[] { "CN00", "000000012345", "000000000000", "000000000000", "234567" }, terminal.lastRequest);
		assertEquals("************3381", ((String) params.get("Tarjeta")).trim());
		assertEquals("234567", params.get("NumRef"));
		assertEquals("S", params.get("DCCAceptado"));
		// 2.12 matches 123.45 divided by the rate 58.25 (2.1193) rounded to cents.
		assertEquals("2.12", ((String) params.get("DCCTrxAmount")).trim());
		assertEquals("USD", params.get("SimboloMoneda"));
	}

	@Test
	public void readFolioAuthorizationCH00() throws Exception {
		CardnetTerminal terminal = terminal("4111111111111111", "ANN SMITH", "swipe", "approval=654321", "merchant=349011");
		PinpadController controller = tcp("127.0.0.1", "" + terminal.getPort());
		Map params = readCard(controller, terminal, read("50000", "operaPinpadType=CPFolioAuthorization", "SequenceNumber=123456789",
				"CheckInDate=20261212", "CheckOutDate=20261215", "Workstation=DEFAULT"));
		// CPFolioAuthorization sends CH00. Sequence 123456789 is cut to its last eight digits
		// (23456789) and later its last six (456789). Check-in 20261212 and check-out 20261215 are
		// reordered as day, month, two-digit year: 121226 and 151226.
		assertArrayEquals(new String[] { "CH00", "23456789", "121226", "151226", "000000050000", "000000000000", "000000000000",
				"456789" }, terminal.lastRequest);
		assertEquals("654321", params.get("Aprobacion"));
		assertEquals("349011", ((String) params.get("IdComercio")).trim());
		assertEquals("VISA", params.get("TipoTarjeta"));
		// Without a rate option the terminal sends no DCC fields at all.
		assertTrue(!params.containsKey("DCCAceptado"));
	}

	@Test
	public void twoReadsInARowServeTheSecondCallback() throws Exception {
		CardnetTerminal terminal = terminal("5499490516183381", "JUAN PEREZ", "chip");
		PinpadController controller = tcp("127.0.0.1", "" + terminal.getPort());
		Map first = readCard(controller, terminal, read("1000", "operaPinpadType=PayOnly", "SequenceNumber=1"));
		Map second = readCard(controller, terminal, read("2000", "operaPinpadType=CPPayOnly", "SequenceNumber=2"));
		// NumRef 000002 and a different RRN show that the second answer came from the second
		// callback, not a leftover of the first.
		assertEquals("000002", second.get("NumRef"));
		assertNotEquals(first.get("RRN"), second.get("RRN"));
	}

	@Test
	public void cardnetDummyAnswersWithItsCard() throws Exception {
		PinpadController controller = controller("com.norvimex.pinpadConnector.adapter.cardnet.CardnetPinpadControllerDummy", "127.0.0.1", "1");
		PinpadReadCardDTO dto = read("12345", "operaPinpadType=PayOnly", "SequenceNumber=1");
		controller.readCard(dto);
		PinpadResponseDTO response = responses.nextFinal();
		assertEquals("00", response.getResponseCode());
		assertEquals(dto, response.getPinpadReadCardDTO());
		Map params = response.getPinpadReadCardResponseDTO().getAdditionalParams();
		assertEquals("5499490516183381", params.get("Tarjeta"));
		assertEquals("11223344", params.get("Aprobacion"));
		assertEquals("N", params.get("DCCAceptado"));
	}

	@Test
	public void responseWithTooFewFieldsIs02() throws Exception {
		// The terminal answers only ten fields; the adapter rejects the short answer with 02 and a
		// message about the response fields.
		CardnetTerminal terminal = terminal("5499490516183381", "JUAN PEREZ", "chip", "fields=10");
		PinpadController controller = tcp("127.0.0.1", "" + terminal.getPort());
		controller.readCard(read("12345", "operaPinpadType=PayOnly", "SequenceNumber=1"));
		PinpadResponseDTO response = responses.nextFinal();
		assertEquals("02", response.getResponseCode());
		assertTrue(response.getMessage(), response.getMessage().startsWith("Campos de la respuesta"));
	}

	@Test
	public void workstationListPicksItsEntryElseDefault() throws Exception {
		CardnetTerminal caja1 = terminal("5499490516183381", "JUAN PEREZ", "chip");
		CardnetTerminal other = terminal("4111111111111111", "ANN SMITH", "chip");
		// ips and ports take NAME=value lists. Workstation CAJA1 selects its own entry; CAJA9 is
		// not listed and falls back to DEFAULT. The masked card's last four digits show which
		// terminal answered.
		PinpadController controller = tcp("CAJA1=127.0.0.1,DEFAULT=localhost", "CAJA1=" + caja1.getPort() + ",DEFAULT=" + other.getPort());
		Map params = readCard(controller, caja1, read("100", "operaPinpadType=PayOnly", "SequenceNumber=1", "Workstation=CAJA1"));
		assertEquals("************3381", ((String) params.get("Tarjeta")).trim());
		params = readCard(controller, other, read("100", "operaPinpadType=PayOnly", "SequenceNumber=2", "Workstation=CAJA9"));
		assertEquals("************1111", ((String) params.get("Tarjeta")).trim());
	}
}
