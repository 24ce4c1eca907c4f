/*
 * Drives serial-pinpad jobs through a PinpadController and the serial adapter over a SerialLine to
 * a SimulatedPinpad running on its own thread. A ParadoxProfile records each command the pinpad
 * receives, and sent consumes that record up to a given command, so tests assert the exact command
 * order as space-separated strings. start must run first in each test; its option strings set
 * statuses and card data in the simulated pinpad, and some tests call stop and start again to
 * change them. Answers come from Responses via nextFinal; card and chip check the read fields
 * common to band and chip cards.
 */
package com.norvimex.pinpadConnector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import standin.ParadoxProfile;
import standin.SimulatedPinpad;

/** Paradox jobs through PinpadController, the serial adapter and a pty to the simulated pinpad. */
public class ParadoxTest {
	/**
	 * Card data given to the simulated pinpad and expected back in every read.
	 */
	private static final String PAN = "5413330089020011", HOLDER = "GARCIA/JUAN", EXPIRY = "2812";
	/**
	 * Milliseconds that sent waits for a command to arrive.
	 */
	private static final long WAIT = 15000;

	private final Responses responses = new Responses();
	private SerialLine line;
	private SimulatedPinpad pinpad;
	private ParadoxProfile profile;
	private PinpadController controller;

	/**
	 * Options are key=value strings put into the pinpad's option map before its thread starts; a
	 * value may hold a comma list, as in c30=10,22.
	 */
	private void start(boolean chip, String... options) throws Exception {
		line = new SerialLine();
		profile = new ParadoxProfile();
		pinpad = new SimulatedPinpad(line.pinpadEnd, profile, PAN, HOLDER, EXPIRY, chip);
		for (String option : options)
			pinpad.options.put(option.substring(0, option.indexOf('=')), option.substring(option.indexOf('=') + 1));
		new Thread(pinpad).start();
		Map config = new HashMap();
		config.put("pinpad.className", "com.norvimex.pinpadConnector.adapter.POSPinpadController");
		config.put("pinpad.classNameImpl", "com.norvimex.pinpadConnector.adapter.paradox.POSPinpadParadoxAdapter");
		// The POS end of the line is passed as the serial port name the adapter opens.
		config.put("pinpad.rxtx.serialPort", line.posEnd);
		config.put("pinpad.welcomeMessage", "BIENVENIDO");
		config.put("pinpad.timeOut", "6000");
		controller = responses.connect(config);
	}

	@After
	public void stop() {
		// Null checks allow stop to run when start never ran. Tests that restart call stop
		// themselves, and @After then runs it again.
		if (pinpad != null)
			pinpad.stop();
		if (line != null)
			line.close();
	}

	private PinpadResponseDTO read(boolean only) throws Exception {
		PinpadReadCardDTO dto = new PinpadReadCardDTO();
		dto.setAmount("12345");
		if (only)
			controller.readCardOnly(dto);
		else
			controller.readCard(dto);
		// Amount 12345, so chip tokens must contain it padded to twelve digits.
		return responses.nextFinal();
	}

	private PinpadResponseDTO confirm(String code) throws Exception {
		PinpadConfirmDTO dto = new PinpadConfirmDTO();
		dto.setCode(code);
		dto.setAuthorization("123456");
		controller.confirm(dto);
		return responses.nextFinal();
	}

	private static PinpadReadCardResponseDTO card(PinpadResponseDTO response, Integer input) {
		assertEquals(response.getMessage(), "00", response.getResponseCode());
		PinpadReadCardResponseDTO card = response.getPinpadReadCardResponseDTO();
		assertEquals(input, card.getInput());
		assertEquals(PAN, card.getAccountNumber());
		// Only the prefix is checked here; the tail after the expiry differs between chip
		// (20100000) and band (10100000).
		assertTrue(card.getTrack2(), card.getTrack2().startsWith(PAN + "=" + EXPIRY));
		assertEquals(HOLDER, card.getPinpadName());
		return card;
	}

	private static void chip(PinpadReadCardResponseDTO card) {
		assertEquals(PAN + "=" + EXPIRY + "20100000", card.getTrack2());
		assertEquals(16, card.getCriptograma().length());
		assertEquals("A0000000041010", card.getApplicationID());
		assertTrue(card.getChipTokens(), card.getChipTokens().contains("9F0206000000012345"));
	}

	/** The commands that the pinpad got through the given one. */
	private String sent(String last) throws Exception {
		// Returns and removes the commands received through the given one. A later call starts
		// after it, so chained calls such as sent("C23") + " " + sent("Z2") rebuild one sequence.
		return profile.await(last, WAIT);
	}

	@Test
	public void readCardChip() throws Exception {
		start(true);
		chip(card(read(false), PinpadConstant.SMART_CHIP));
		// readCardOnly below skips the leading 72 Z2, giving "C30 C31".
		assertEquals("72 Z2 C30 C31", sent("C31"));
	}

	@Test
	public void readCardBand() throws Exception {
		start(false);
		assertEquals(PAN + "=" + EXPIRY + "10100000", card(read(false), PinpadConstant.PINPAD_BAND).getTrack2());
		// The band path closes with 72 I02 C23 after C30, with no C31.
		assertEquals("72 Z2 C30 72 I02 C23", sent("C23"));
	}

	@Test
	public void readCardOnly() throws Exception {
		start(true);
		chip(card(read(true), PinpadConstant.SMART_CHIP));
		assertEquals("C30 C31", sent("C31"));
	}

	@Test
	public void confirmAfterChipRead() throws Exception {
		start(true);
		card(read(false), PinpadConstant.SMART_CHIP);
		PinpadResponseDTO response = confirm("00");
		assertEquals(response.getMessage(), "00", response.getResponseCode());
		assertNotNull(response.getPinpadConfirmResponseDTO());
		// The CVV field read during the card read is still present on the confirm response.
		assertEquals("010002", response.getPinpadReadCardResponseDTO().getCvv());
		assertEquals("72 Z2 C30 C31 C34 C20 72 I02 C23", sent("C23"));
	}

	@Test
	public void confirmAfterBandRead() throws Exception {
		start(false);
		card(read(false), PinpadConstant.PINPAD_BAND);
		// Drains the read's commands, including the Z2 that follows C23, so the empty check after
		// confirm sees only what confirm sent.
		sent("C23");
		sent("Z2");
		PinpadResponseDTO response = confirm("00");
		assertEquals("00", response.getResponseCode());
		assertNotNull(response.getPinpadConfirmResponseDTO());
		assertTrue(profile.commands.isEmpty());
	}

	@Test
	public void declinedConfirm() throws Exception {
		start(true);
		card(read(false), PinpadConstant.SMART_CHIP);
		PinpadResponseDTO response = confirm("05");
		// A host decline still answers 00 without the reverse flag, and the pinpad gets no C20
		// after C34.
		assertEquals(response.getMessage(), "00", response.getResponseCode());
		assertFalse(response.getPinpadConfirmResponseDTO().isReverseForty());
		assertEquals("72 Z2 C30 C31 C34", sent("C34"));
	}

	@Test
	public void cancelPayment() throws Exception {
		start(true);
		// Cancel without a prior read only sends the 72 I02 C23 chain.
		controller.cancelPayment("05", null, null);
		assertEquals("00", responses.nextFinal().getResponseCode());
		assertEquals("72 I02 C23", sent("C23"));
	}

	@Test
	public void sign() throws Exception {
		start(true);
		controller.sign(new PinpadSignDTO());
		PinpadResponseDTO response = responses.nextFinal();
		assertEquals("00", response.getResponseCode());
		assertArrayEquals(ParadoxProfile.signature(HOLDER), response.getPinpadSignResponseDTO().getSignByteArray());
	}

	/** Error statuses reach the listener as "02", and the I02 chain that follows does not turn them into "00". */
	@Test
	public void errorStatusesStayErrors() throws Exception {
		// C30 answers 99 and Z20 answers 08, giving error statuses for both read and sign.
		start(true, "c30=99", "z20=08");
		PinpadResponseDTO read = read(false);
		assertEquals("error.pinpad.read.card", read.getMessage());
		assertEquals("72 Z2 C30 72 I02 C23 Z2", sent("C23") + " " + sent("Z2"));
		controller.sign(new PinpadSignDTO());
		PinpadResponseDTO sign = responses.nextFinal();
		assertEquals("error.pinpad.sign.cancel", sign.getMessage());
		assertEquals("Z20 72 I02 C23 Z2", sent("C23") + " " + sent("Z2"));
		// Checked only after the trailing I02 C23 Z2 commands have passed, so the later chain does
		// not turn the error into 00.
		assertEquals("02", read.getResponseCode());
		assertEquals("02", sign.getResponseCode());
	}

	@Test
	public void fallbackStatusesRetried() throws Exception {
		// Two retried statuses followed by success: C30 is sent three times and the read ends as a
		// fallback band read.
		start(false, "c30=10,22");
		card(read(false), PinpadConstant.FALLBACK_BAND);
		assertEquals("72 Z2 C30 C30 C30 72 I02 C23", sent("C23"));
		pinpad.options.put("c30", "10,22,42");
		// With three retried statuses the limit is hit and the read fails with the fallback
		// maximum message.
		assertEquals("error.pinpad.fallback.max", read(false).getMessage());
		stop();
		start(true, "c33=21");
		chip(card(read(false), PinpadConstant.SMART_CHIP));
		// A retried C33 status makes the adapter restart from C30 and repeat C31; the read still
		// ends as a chip read.
		assertEquals("72 Z2 C30 C31 C30 C31", sent("C31") + " " + sent("C31"));
	}

	@Test
	public void chipDeclinedByCardOrIssuer() throws Exception {
		// These cid and tvr values make the card itself decline during the read, giving 02 with
		// the blocked-card message.
		start(true, "cid=00", "tvr=0000A00000");
		PinpadResponseDTO response = read(false);
		assertEquals("02", response.getResponseCode());
		assertEquals("error.pinpad.card.blocked", response.getMessage());
		stop();
		// The read succeeds, but C20 answers 10, so the confirm fails with the reverse flag set
		// and the same command chain as an approved chip confirm.
		start(true, "c20=10");
		card(read(false), PinpadConstant.SMART_CHIP);
		response = confirm("00");
		assertEquals("02", response.getResponseCode());
		assertTrue(response.getPinpadConfirmResponseDTO().isReverseForty());
		assertEquals("72 Z2 C30 C31 C34 C20 72 I02 C23", sent("C23"));
	}
}
