/*
 * Runs sale reads, confirmations, cancels, key injection and BIN updates through a
 * PinpadController built on the serial pinpad adapter, then checks the response DTOs. The card
 * that the simulated device presents comes from JVM system properties. start sets a default chip
 * card, single tests override the number, entry mode, PIN, decline mode or card removal, and clear
 * wipes every key afterwards. After each job call the answer is taken from the Responses
 * collector, not from the call. The confirm helper feeds the chip tokens of the preceding read
 * back into the confirm.
 */
package com.norvimex.pinpadConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadInjectDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadUpdateBinsDTO;
import com.norvimex.vtol.direct.BaseConstants;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Banorte jobs: PinpadController -> POSPinpadBanorteAdapter -> the SDK stand-in (stubs/com/banorte). */
public class BanorteTest {
	/**
	 * Every property key that any test here sets. System properties are JVM-wide, so any key left
	 * out of this list would carry its value into later tests.
	 */
	private static final String[] CARD = { "banorte.card.number", "banorte.card.holder", "banorte.card.exp",
			"banorte.card.entryMode", "banorte.card.pin", "banorte.card.declines", "banorte.card.removed", "banorte.pinpad.serial" };

	/**
	 * Builds the controller and collects the asynchronous answers. Each job must be followed by
	 * exactly one nextFinal, or a later call would read a stale answer.
	 */
	private final Responses responses = new Responses();
	private PinpadController controller;

	@Before
	public void start() {
		// Default card for every test: a chip read of this number. Holder, expiry and serial below
		// are the values the assertions compare against.
		card("4111111111111111", "CHIP");
		System.setProperty("banorte.card.holder", "PEREZ/JUAN");
		System.setProperty("banorte.card.exp", "2812");
		System.setProperty("banorte.pinpad.serial", "VX0042");
		Map config = new HashMap();
		config.put("pinpad.className", "com.norvimex.pinpadConnector.adapter.POSPinpadController");
		config.put("pinpad.classNameImpl", "com.norvimex.pinpadConnector.adapter.banorte.POSPinpadBanorteAdapter");
		config.put("pinpad.rxtx.serialPort", "SIM1");
		config.put("pinpad.timeOut", "5000");
		// Timeout is 5000 ms; SIM1 is passed through as the serial port name the adapter opens.
		controller = responses.connect(config);
	}

	@After
	public void clear() {
		// Clears the keys whether or not a test set them, so a test that sets declines or removed
		// cannot leak into the next one.
		for (String key : CARD)
			System.clearProperty(key);
	}

	/**
	 * Changes only number and entry mode; holder and expiry stay as start set them, so track data
	 * is still built with expiry 2812.
	 */
	private static void card(String number, String entryMode) {
		System.setProperty("banorte.card.number", number);
		System.setProperty("banorte.card.entryMode", entryMode);
	}

	/**
	 * A VENTA read of the given amount in minor units, so "12345" is the value that the chip-token
	 * checks look for padded to 000000012345.
	 */
	private PinpadResponseDTO read(String amount) throws InterruptedException {
		PinpadReadCardDTO dto = new PinpadReadCardDTO();
		dto.setTransactionType(BaseConstants.TransactionType.VENTA);
		dto.setAmount(amount);
		controller.readCard(dto);
		return responses.nextFinal();
	}

	/**
	 * A fixed approval, code 00 and authorization 4321. After a band read getChipTokens is null,
	 * so the confirm is sent with null tokens.
	 */
	private PinpadResponseDTO confirm(PinpadResponseDTO read) throws InterruptedException {
		PinpadConfirmDTO dto = new PinpadConfirmDTO();
		dto.setCode("00");
		dto.setAuthorization("4321");
		dto.setChipTokens(read.getPinpadReadCardResponseDTO().getChipTokens());
		controller.confirm(dto);
		return responses.nextFinal();
	}

	@Test
	public void readCardChipAndBand() throws Exception {
		PinpadResponseDTO response = read("12345");
		assertEquals("00", response.getResponseCode());
		PinpadReadCardResponseDTO card = response.getPinpadReadCardResponseDTO();
		assertEquals(PinpadConstant.SMART_CHIP, card.getInput());
		assertEquals("4111111111111111", card.getAccountNumber());
		assertEquals("PEREZ/JUAN", card.getPinpadName());
		assertEquals("A0000000031010", card.getApplicationID());
		assertEquals(16, card.getCriptograma().length());
		// The asserted substring ends in the requested amount 12345 zero-padded to twelve digits,
		// which ties the tokens to this sale.
		assertTrue(card.getChipTokens(), card.getChipTokens().contains("9F0206000000012345"));
		// encrypted track 2 (no '='): kept apart, track2 rebuilt from the card number and expiry
		assertTrue(card.getEmvEncryptedData().matches("[0-9A-F]+"));
		assertEquals("4111111111111111=2812", card.getTrack2());

		// Same card source switched to a magnetic-band read. Track 1 is rebuilt as B + number + ^
		// + holder + ^ + expiry and the fixed tail, and no chip tokens exist.
		card("5200000000000007", "BANDA");
		card = read("500").getPinpadReadCardResponseDTO();
		assertEquals(PinpadConstant.PINPAD_BAND, card.getInput());
		assertEquals("B5200000000000007^PEREZ/JUAN^28121010000000000", card.getTrack1());
		assertEquals("5200000000000007=2812", card.getTrack2());
		assertNull(card.getChipTokens());
	}

	@Test
	public void readCardOnly() throws Exception {
		// No transaction type is set here, unlike read, so readCardOnly has to work without one.
		PinpadReadCardDTO dto = new PinpadReadCardDTO();
		dto.setAmount("100");
		controller.readCardOnly(dto);
		PinpadResponseDTO response = responses.nextFinal();
		assertEquals("00", response.getResponseCode());
		assertEquals("4111111111111111", response.getPinpadReadCardResponseDTO().getAccountNumber());
	}

	@Test
	public void confirmChipAndBand() throws Exception {
		// Turns on the PIN flag for every read in this test; the first confirm approves with the
		// TVR and TSI the device reports.
		System.setProperty("banorte.card.pin", "1");
		PinpadResponseDTO response = confirm(read("12345"));
		assertEquals("00", response.getResponseCode());
		assertEquals("0000040000", response.getPinpadConfirmResponseDTO().getTvr());
		assertEquals("E800", response.getPinpadConfirmResponseDTO().getTsi());

		// Stays set for the rest of the test. The chip confirm becomes 02 with a reverse flag,
		// while the band confirm below still answers 00 with no TVR, so the online decline applies
		// only to chip.
		System.setProperty("banorte.card.declines", "online");
		response = confirm(read("12345"));
		assertEquals("02", response.getResponseCode());
		assertEquals("DECLINADA EMV", response.getMessage());
		assertTrue(response.getPinpadConfirmResponseDTO().isReverseForty());

		card("5200000000000007", "BANDA");
		response = confirm(read("12345"));
		assertEquals("00", response.getResponseCode());
		assertNull(response.getPinpadConfirmResponseDTO().getTvr());
	}

	/** A cancel declines, also when the card has left the reader and the chip reports no result. */
	@Test
	public void cancelPayment() throws Exception {
		// Four cases: card kept or removed, each with a code of -1 and 05. Each must end in 02
		// DECLINADA.
		for (String removed : new String[] { "0", "1" }) {
			System.setProperty("banorte.card.removed", removed);
			for (String isoCode : new String[] { "-1", "05" }) {
				// A read is done first so there is a payment to cancel; its answer is consumed
				// here so the next nextFinal returns the cancel result.
				read("12345");
				controller.cancelPayment(isoCode, null, null);
				PinpadResponseDTO response = responses.nextFinal();
				// The message names the failing combination, e.g. "05 removed=1".
				assertEquals(isoCode + " removed=" + removed, "02", response.getResponseCode());
				assertEquals("DECLINADA", response.getMessage());
			}
		}
	}

	@Test
	public void cancelThroughExecuteWithNoIsoCodeDeclines() throws Exception {
		read("12345");
		// An empty parameter map carries no ISO code, yet the cancel still declines.
		controller.execute(PinpadConstant.CANCEL_EVENT, new HashMap());
		PinpadResponseDTO response = responses.nextFinal();
		assertEquals("02", response.getResponseCode());
		assertEquals("DECLINADA", response.getMessage());
	}

	@Test
	public void keyInjection() throws Exception {
		// Code 62 opens the injection exchange and carries the device serial plus a 16-hex-digit
		// token.
		controller.startInjectKeys(null);
		PinpadResponseDTO response = responses.nextFinal();
		assertEquals("62", response.getResponseCode());
		assertEquals("VX0042", response.getSerialNumber());
		assertTrue(response.getTokenInject().matches("[0-9A-F]{16}"));

		PinpadInjectDTO inject = new PinpadInjectDTO();
		// A 32-hex-digit key token; injecting it completes the first exchange with 00.
		inject.setToken("00112233445566778899AABBCCDDEEFF");
		controller.injectKeys(inject);
		assertEquals("00", responses.nextFinal().getResponseCode());

		controller.startInjectKeys(null);
		assertEquals("62", responses.nextFinal().getResponseCode());
		// Cancelling a second open exchange answers 02 with the message key instead of a
		// translated text.
		controller.cancelInjectKeys("05", null);
		response = responses.nextFinal();
		assertEquals("02", response.getResponseCode());
		assertEquals("error.pinpad.inject.keys", response.getMessage());
	}

	@Test
	public void updateBins() throws Exception {
		controller.startUpdateBins();
		PinpadResponseDTO response = responses.nextFinal();
		assertEquals("00", response.getResponseCode());
		assertEquals("VX0042", response.getSerialNumber());

		PinpadUpdateBinsDTO bins = new PinpadUpdateBinsDTO();
		// Comma-separated BIN list. 411111 covers the default card number.
		bins.setTokenET("520000,411111");
		controller.updateBins(bins);
		assertEquals("00", responses.nextFinal().getResponseCode());

		// a card of an exception BIN comes with its track 2 in the clear
		PinpadReadCardResponseDTO card = read("100").getPinpadReadCardResponseDTO();
		// Unlike the read in readCardChipAndBand, which gives 4111111111111111=2812 plus encrypted
		// data, an exempt BIN keeps its full track 2 and has no encrypted block.
		assertEquals("4111111111111111=28122010000000000", card.getTrack2());
		assertNull(card.getEmvEncryptedData());
	}

	@Test
	public void readFailsAndChipDeclinesOffline() throws Exception {
		// With no card number the device presents no card, and the read ends on the timeout
		// message.
		System.clearProperty("banorte.card.number");
		PinpadResponseDTO response = read("100");
		assertEquals("02", response.getResponseCode());
		assertEquals("Tiempo de espera agotado: no se presento tarjeta", response.getMessage());

		card("4111111111111111", "CHIP");
		// An offline decline already fails the read, before any confirm.
		System.setProperty("banorte.card.declines", "offline");
		response = read("100");
		assertEquals("02", response.getResponseCode());
		assertEquals("Declinada Offline", response.getMessage());
	}
}
