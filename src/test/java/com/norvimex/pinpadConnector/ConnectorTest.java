/*
 * Exercises the controller layer with no device: the dummy controller, a dummy adapter behind the
 * generic POS controller, event dispatch through execute, how cancel codes are rewritten from
 * configuration, and start-up through PinpadHelper from a properties file. Two nested dummy
 * subclasses support this: CancelRecorder captures the code handed to the four-argument
 * cancelPayment, and SlowSigner delays the signature on its own thread. Answers arrive
 * asynchronously and are read from Responses, where next(200) returning null means no answer
 * within 200 ms.
 */
package com.norvimex.pinpadConnector;

import static com.norvimex.pinpadConnector.Responses.sale;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.norvimex.pinpadConnector.adapter.banamex.POSPinpadBanamexAdapterDummy;
import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.pinpadConnector.helper.PinpadHelper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The connector as the POS joins it, on the device-free controllers. */
public class ConnectorTest {

	/** Records the code that PinpadController hands to cancelPayment. */
	public static class CancelRecorder extends PinpadControllerDummy {
		/**
		 * Static because each connect builds a new controller instance while all of them must
		 * record into one list; the test clears it first.
		 */
		static final List<String> codes = new ArrayList<String>();

		/**
		 * Only stores the code; the other arguments are ignored and no answer is sent, so the test
		 * reads nothing from Responses.
		 */
		public void cancelPayment(String code, String isoCode, String token, String emvFullGradeIcc) {
			codes.add(code);
		}
	}

	/** Answers a signature after four seconds, as a customer who takes a while to sign. */
	public static class SlowSigner extends PinpadControllerDummy {
		public void sign(final PinpadSignDTO dto) {
			// Returns at once and answers from a separate thread about four seconds later. An
			// interrupt ends the sleep early and signs right away.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
					}
					// The qualified super call reaches the dummy's sign from inside the anonymous
					// Thread.
					SlowSigner.super.sign(dto);
				}
			}.start();
		}
	}

	private final Responses responses = new Responses();

	/**
	 * Settings are key, value pairs in order; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private PinpadController connect(String... settings) {
		Map config = new HashMap();
		for (int i = 0; i < settings.length; i += 2)
			config.put(settings[i], settings[i + 1]);
		return responses.connect(config);
	}

	private static PinpadConfirmDTO approval() {
		PinpadConfirmDTO dto = new PinpadConfirmDTO();
		dto.setCode("00");
		dto.setAuthorization("123456");
		return dto;
	}

	@Test
	public void dummyControllerReadsAndConfirms() throws Exception {
		PinpadController controller = connect("pinpad.className", PinpadControllerDummy.class.getName());
		PinpadReadCardDTO sale = sale("12345");
		controller.readCard(sale);
		// The dummy answers each job once, so next is used here instead of nextFinal.
		PinpadResponseDTO read = responses.next();
		assertEquals("00", read.getResponseCode());
		assertSame(sale, read.getPinpadReadCardDTO());
		assertEquals("4000000000000002", read.getPinpadReadCardResponseDTO().getAccountNumber());
		controller.confirm(approval());
		assertEquals("00", responses.next().getResponseCode());
	}

	@Test
	public void banamexDummyAdapterReadsAndConfirms() throws Exception {
		// Static, so it must be set before connecting, and it keeps its value for any later use in
		// the same JVM.
		POSPinpadBanamexAdapterDummy.responseNumber = 3;
		PinpadController controller = connect("pinpad.className",
				"com.norvimex.pinpadConnector.adapter.POSPinpadController", "pinpad.classNameImpl",
				POSPinpadBanamexAdapterDummy.class.getName());
		controller.readCard(sale("500"));
		PinpadResponseDTO read = responses.next();
		assertEquals("00", read.getResponseCode());
		assertEquals("6395090000003484=250350100000634", read.getPinpadReadCardResponseDTO().getTrack2());
		PinpadConfirmDTO confirm = approval();
		controller.confirm(confirm);
		PinpadResponseDTO confirmed = responses.next();
		assertEquals("00", confirmed.getResponseCode());
		assertSame(confirm, confirmed.getPinpadConfirmDTO());
		// The confirm DTO passed in comes back as the same object, now carrying ISO code 00.
		assertEquals("00", confirm.getIsoCode());
	}

	@Test
	public void executeDispatchesTheEventWithItsDto() throws Exception {
		PinpadController controller = connect("pinpad.className", PinpadControllerDummy.class.getName());
		PinpadReadCardDTO sale = sale("700");
		Map params = new HashMap();
		params.put(PinpadConstant.DTO_DATA, sale);
		// execute returns null for a dispatched read; the DTO stored under DTO_DATA is handed on
		// as the same object.
		assertNull(controller.execute(PinpadConstant.READ_CARD_EVENT, params));
		assertSame(sale, responses.next().getPinpadReadCardDTO());
		controller.execute("NO_SUCH_EVENT", params);
		// An unknown event is ignored: no answer arrives within 200 ms.
		assertNull(responses.next(200));
	}

	@Test
	public void cancelReplacesExcludedIsoCodesByTheDefault() throws Exception {
		CancelRecorder.codes.clear();
		String recorder = CancelRecorder.class.getName();
		PinpadController listed = connect("pinpad.className", recorder, "pinpad.isoCode.excluded", "01,05",
				"pinpad.isoCode.default", "07");
		listed.cancelPayment("05", null, null);
		listed.cancelPayment("02", null, null);
		listed.cancelPayment(null, null, null);
		connect("pinpad.className", recorder, "pinpad.isoCode.excluded", "*", "pinpad.isoCode.default", "07")
				.cancelPayment("99", null, null);
		connect("pinpad.className", recorder, "pinpad.isoCode.excluded", "*", "pinpad.isoCode.default", "7A")
				.cancelPayment("99", null, null);
		connect("pinpad.className", recorder, "pinpad.isoCode.excluded", "*", "pinpad.isoCode.default", "123")
				.cancelPayment("99", null, null);
		connect("pinpad.className", recorder).cancelPayment("05", null, null);
		// Trace: with 01,05 excluded and default 07, code 05 gives 07, while 02 and null give
		// null. With "*", 99 gives 07. Defaults 7A and 123 give null, so neither is used. With no
		// settings, 05 gives null. Only a replaced code reaches cancelPayment; any other becomes
		// null.
		assertEquals(java.util.Arrays.asList("07", null, null, "07", null, null, null), CancelRecorder.codes);
	}

	/** A start that fails is tried again; then the helper waits past the announce, and for a signature its own timeout. */
	@Test
	public void helperStartsAgainAndWaitsForTheAnswer() throws Exception {
		File settings = File.createTempFile("configurator", ".properties");
		FileWriter writer = new FileWriter(settings);
		// 3s is not a plain number, so the first getCurrent fails with NumberFormatException.
		writer.write("pinpad.timeOut=3s\n");
		writer.close();
		// Points the configurator at the temp file; cleared in finally so later tests do not read
		// it.
		System.setProperty("configurator.properties.file.path", settings.getPath());
		try {
			try {
				PinpadHelper.getCurrent();
				fail("a start with a bad timeout");
			} catch (NumberFormatException e) {
			}
			// Rewrites the same file. The next getCurrent must load it again rather than keep the
			// failed start.
			writer = new FileWriter(settings);
			writer.write("tcpip.send.announce=TRUE\npinpad.timeOut=1000\npinpad.timeOut.sign=4000\npinpad.className="
					+ SlowSigner.class.getName() + "\n");
			writer.close();
			PinpadResponseDTO read = PinpadHelper.getCurrent().sendCommandReadCard("read", sale("100"));
			assertEquals("00", read.getResponseCode());
			assertEquals("4000000000000002", read.getPinpadReadCardResponseDTO().getAccountNumber());
			// SlowSigner takes about 4000 ms, well past the general 1000 ms timeout, so the sign
			// succeeds only by the separate sign timeout.
			assertEquals("00", PinpadHelper.getCurrent().sendSign(new PinpadSignDTO()).getResponseCode());
		} finally {
			System.clearProperty("configurator.properties.file.path");
		}
	}
}
