/*
 * Runs Banamex pinpad jobs end to end and checks each answer. connect opens a fresh SerialLine,
 * starts a SimulatedPinpad on its pinpad end when a card type is given, and passes the POS
 * settings to Responses.connect, which returns the controller the test drives. expect then takes
 * the next final answer from the shared Responses and checks its response code. The line and
 * pinpad fields hold the current test's ends so close can shut them after each test. Each test
 * sets the pinpad's behaviour through key=value arguments that lack the "pinpad." prefix.
 */
package com.norvimex.pinpadConnector;

import static com.norvimex.pinpadConnector.Responses.sale;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadInjectDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.pinpadConnector.dto.PinpadUpdateBinsDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Test;

import standin.SimulatedPinpad;

/** Banamex jobs through PinpadController, the serial adapter and a socat line to the simulated pinpad. */
public class BanamexTest {
	/**
	 * Card data the simulated pinpad reads; the read tests compare the account, name and track
	 * fields against these.
	 */
	static final String PAN = "4152312345678901", HOLDER = "PEREZ/JUAN", EXPIRY = "2812";

	private SerialLine line;
	private SimulatedPinpad pinpad;
	/**
	 * JUnit 4 makes a new instance for each test method, so answers never carry over from one test
	 * to the next.
	 */
	private final Responses responses = new Responses();

	/** card "chip", "swipe" or null (no pinpad); "pinpad.*" settings go to the POS, other key=value to the pinpad. */
	private PinpadController connect(String card, String... settings) throws Exception {
		line = new SerialLine();
		Map<String, String> config = new HashMap<String, String>();
		config.put("pinpad.className", "com.norvimex.pinpadConnector.adapter.POSPinpadController");
		config.put("pinpad.classNameImpl", "com.norvimex.pinpadConnector.adapter.banamex.POSPinpadBanamexAdapter");
		config.put("pinpad.rxtx.serialPort", line.posEnd);
		config.put("pinpad.timeOut", "6000");
		// keyInjection expects this value inside the injection token.
		config.put("pinpad.id.token.ES", "12345678");
		List<String> args = new ArrayList<String>();
		args.add(PAN);
		args.add(HOLDER);
		args.add(EXPIRY);
		args.add(card);
		for (String setting : settings) {
			// The limit of 2 splits only at the first '=', so "a=b=c" gives key "a" and value
			// "b=c".
			String[] pair = setting.split("=", 2);
			// Only "pinpad." keys reach the POS config; any other setting goes whole to the
			// pinpad, so "cvv=123" arrives there as one argument.
			if (pair[0].startsWith("pinpad."))
				config.put(pair[0], pair[1]);
			else
				args.add(setting);
		}
		// With a null card nothing listens on the pinpad end, which noPinpadOnTheLine relies on.
		if (card != null)
			pinpad = SimulatedPinpad.start(line.pinpadEnd, "banamex", args.toArray(new String[0]));
		return responses.connect(config);
	}

	@After
	public void close() {
		// Both null checks are needed because a test may start no pinpad, or fail before connect
		// runs.
		if (pinpad != null)
			pinpad.stop();
		if (line != null)
			line.close();
	}

	private PinpadResponseDTO expect(String code) throws InterruptedException {
		// A null answer fails here with "no answer" before its code is read.
		PinpadResponseDTO response = responses.nextFinal();
		assertNotNull("no answer", response);
		// The answer's own message is the failure text, so a wrong code shows why the pinpad
		// refused.
		assertEquals(response.getMessage(), code, response.getResponseCode());
		return response;
	}

	private static PinpadConfirmDTO confirm(String code, PinpadReadCardResponseDTO read) {
		PinpadConfirmDTO dto = new PinpadConfirmDTO();
		dto.setCode(code);
		dto.setAuthorization("123456");
		// The chip tokens from the read answer go back in the confirm request.
		dto.setChipTokens(read.getChipTokens());
		return dto;
	}

	private void readChipAndConfirm(PinpadController controller) throws Exception {
		controller.readCard(sale("12345"));
		PinpadReadCardResponseDTO read = expect("00").getPinpadReadCardResponseDTO();
		assertEquals(PAN, read.getAccountNumber());
		assertEquals(PinpadConstant.SMART_CHIP, read.getInput());
		assertEquals(HOLDER, read.getPinpadName());
		// 16 PAN digits, "=" and 4 expiry digits make the 21 characters compared.
		assertEquals(PAN + "=" + EXPIRY, read.getTrack2().substring(0, 21));
		assertTrue(read.getTrack1().startsWith("B" + PAN + "^" + HOLDER + "^" + EXPIRY));
		assertEquals("A0000000031010", read.getApplicationID());
		assertEquals(16, read.getCriptograma().length());
		// The sale amount 12345 appears zero-padded to 12 digits inside the chip tokens.
		assertTrue(read.getChipTokens().startsWith("& 00006") && read.getChipTokens().contains("000000012345"));
		controller.confirm(confirm("00", read));
		PinpadResponseDTO confirmed = expect("00");
		assertTrue(confirmed.getPinpadConfirmResponseDTO().getToken().contains("! B2"));
	}

	@Test
	public void chipReadAndConfirm() throws Exception {
		readChipAndConfirm(connect("chip"));
	}

	@Test
	public void swipeReadAndConfirmSynchronized() throws Exception {
		PinpadController controller = connect("swipe", "pinpad.synchronized=true");
		// Two rounds on one controller check that a second read and confirm still work with
		// pinpad.synchronized set.
		for (int i = 0; i < 2; i++) {
			controller.readCard(sale("5000"));
			PinpadResponseDTO read = expect("00");
			assertEquals(PAN, read.getPinpadReadCardResponseDTO().getAccountNumber());
			// The read answer carries no confirm part.
			assertNull(read.getPinpadConfirmResponseDTO());
			controller.confirm(confirm("00", read.getPinpadReadCardResponseDTO()));
			assertNotNull(expect("00").getPinpadConfirmResponseDTO());
		}
	}

	@Test
	public void swipeReadAndConfirm() throws Exception {
		PinpadController controller = connect("swipe", "cvv=123");
		controller.readCard(sale("5000"));
		PinpadReadCardResponseDTO read = expect("00").getPinpadReadCardResponseDTO();
		assertEquals(PAN, read.getAccountNumber());
		assertEquals(PinpadConstant.PINPAD_BAND, read.getInput());
		assertEquals(HOLDER, read.getPinpadName());
		assertEquals("123", read.getCvv());
		assertTrue(read.getTrack2().startsWith(PAN + "=" + EXPIRY + "101"));
		controller.confirm(confirm("00", read));
		assertNotNull(expect("00").getPinpadConfirmResponseDTO());
	}

	@Test
	public void swipeWithoutCvvCountsItsTokens() throws Exception {
		PinpadController controller = connect("swipe");
		controller.readCard(sale("5000"));
		assertTrue(expect("00").getPinpadReadCardResponseDTO().getChipTokens().startsWith("& 00003"));
	}

	@Test
	public void readBinThenConfirm() throws Exception {
		PinpadController controller = connect("chip");
		PinpadReadCardDTO dto = sale("100");
		dto.setReadBin(true);
		controller.readCard(dto);
		PinpadReadCardResponseDTO read = expect("00").getPinpadReadCardResponseDTO();
		// The BIN is the first six PAN digits, "415231".
		assertEquals(PAN.substring(0, 6), read.getBin());
		assertTrue(read.isBinResponse());
		controller.confirm(confirm("00", read));
		expect("00");
	}

	@Test
	public void readCardOnly() throws Exception {
		PinpadController controller = connect("chip");
		controller.readCardOnly(sale("700"));
		PinpadReadCardResponseDTO read = expect("00").getPinpadReadCardResponseDTO();
		assertEquals(PAN, read.getAccountNumber());
		assertTrue(read.getChipTokens().contains("000000000700"));
	}

	@Test
	public void declinedConfirm() throws Exception {
		// The confirm request still sends code "00"; the pinpad's cryptogram setting alone turns
		// the answer into "02" with reverseForty set.
		PinpadController controller = connect("chip", "cc4.cryptogram=000");
		controller.readCard(sale("12345"));
		PinpadReadCardResponseDTO read = expect("00").getPinpadReadCardResponseDTO();
		controller.confirm(confirm("00", read));
		assertTrue(expect("02").getPinpadConfirmResponseDTO().isReverseForty());
	}

	@Test
	public void confirmErrorCodeKeepsItsMessage() throws Exception {
		PinpadController controller = connect("chip", "cc4=23");
		controller.readCard(sale("12345"));
		PinpadReadCardResponseDTO read = expect("00").getPinpadReadCardResponseDTO();
		controller.confirm(confirm("00", read));
		assertEquals("error.pinpad.withdrawal.card", expect("02").getMessage());
	}

	@Test
	public void cancelPaymentWithExcludedIsoCode() throws Exception {
		// 05 is listed as excluded and 02 is the default, and the test expects the cancel answer
		// to carry code "2".
		PinpadController controller = connect("chip", "pinpad.isoCode.excluded=05", "pinpad.isoCode.default=02");
		controller.readCard(sale("12345"));
		expect("00");
		controller.cancelPayment("05", null, null);
		assertEquals("2", expect("00").getPinpadConfirmDTO().getCode());
	}

	@Test
	public void keyInjection() throws Exception {
		PinpadController controller = connect("chip");
		controller.startInjectKeys(new PinpadInjectDTO());
		// Starting an injection answers 62 with a token that must hold the "! EW" part and the ES
		// id set in connect.
		String token = expect("62").getTokenInject();
		assertTrue(token.startsWith("& 00003") && token.contains("! EW") && token.contains("12345678"));
		PinpadInjectDTO inject = new PinpadInjectDTO();
		inject.setToken("! EX00010 0123456789");
		controller.injectKeys(inject);
		expect("00");
		// Cancelling after a successful injection still answers 00.
		controller.cancelInjectKeys("05", null);
		expect("00");
	}

	@Test
	public void updateBins() throws Exception {
		PinpadController controller = connect("chip");
		PinpadUpdateBinsDTO dto = new PinpadUpdateBinsDTO();
		dto.setTokenET("! ET00012 415231512345");
		controller.updateBins(dto);
		expect("00");
	}

	@Test
	public void signatureInChunks() throws Exception {
		// A 300-byte signature in 128-byte chunks arrives as 128 + 128 + 44 bytes, and the test
		// checks that they join back into 300.
		PinpadController controller = connect("chip", "pinpad.sign.message=Total {0}", "sign.size=300", "sign.chunk=128");
		PinpadSignDTO dto = new PinpadSignDTO();
		dto.setArgs(new Object[] { "123.45" });
		controller.sign(dto);
		PinpadResponseDTO response = expect("00");
		byte[] sign = response.getPinpadSignResponseDTO().getSignByteArray();
		assertEquals(300, sign.length);
		CRC32 crc = new CRC32();
		crc.update(sign, 0, sign.length);
		// The CRC32 is compared as the decimal string of getValue over the whole joined signature.
		assertEquals(String.valueOf(crc.getValue()), response.getPinpadSignResponseDTO().getCrc32());
	}

	@Test
	public void readErrorThenCancel() throws Exception {
		// With cc1=23 the read fails with 02; the cancel that follows is answered 00 with no
		// message.
		PinpadController controller = connect("chip", "cc1=23");
		controller.readCard(sale("100"));
		assertEquals("error.pinpad.withdrawal.card", expect("02").getMessage());
		controller.cancelPayment("05", null, null);
		assertNull(expect("00").getMessage());
	}

	@Test
	public void binReadAsksForKeys() throws Exception {
		// cc0=11 makes the BIN read answer 62, asking for keys with an "! ES" token.
		PinpadController controller = connect("chip", "cc0=11");
		PinpadReadCardDTO dto = sale("100");
		dto.setReadBin(true);
		controller.readCard(dto);
		assertTrue(expect("62").getTokenInject().contains("! ES"));
	}

	@Test
	public void noPinpadOnTheLine() throws Exception {
		// No pinpad is started, and a 2000 timeout keeps the wait short before the communication
		// error comes back as 02.
		PinpadController controller = connect(null, "pinpad.timeOut=2000", "pinpad.checkContactless=false");
		controller.readCard(sale("100"));
		assertEquals("error.pinpad.communication", expect("02").getMessage());
	}
}
