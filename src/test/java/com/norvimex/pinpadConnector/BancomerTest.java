package com.norvimex.pinpadConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadConfirmResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadDTO;
import com.norvimex.pinpadConnector.dto.PinpadInjectDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadUpdateBinsDTO;
import com.norvimex.vtol.direct.BaseConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import standin.SimulatedPinpad;

/** Bancomer jobs through PinpadController, the Bancomer controller and adapter, a pty and the simulated pinpad. */
public class BancomerTest {
	private static final String PAN = "4111111111111111";
	private final Responses responses = new Responses();
	private final List<SerialLine> lines = new ArrayList<SerialLine>();
	private final List<SimulatedPinpad> pinpads = new ArrayList<SimulatedPinpad>();

	@After
	public void stop() {
		for (SimulatedPinpad pinpad : pinpads)
			pinpad.stop();
		for (SerialLine line : lines)
			line.close();
	}

	/** A controller on a new line to a simulated pinpad with this card and options; settings as "key=value". */
	private PinpadController start(String card, String... settings) throws Exception {
		SerialLine line = new SerialLine();
		lines.add(line);
		pinpads.add(SimulatedPinpad.start(line.pinpadEnd, "bancomer", card.split(" ")));
		Map<String, String> config = new HashMap<String, String>();
		config.put("pinpad.className", "com.norvimex.pinpadConnector.adapter.bancomer.POSPinpadBancomerController");
		config.put("pinpad.classNameImpl", "com.norvimex.pinpadConnector.adapter.bancomer.POSPinpadEMVBancomerAdapter");
		config.put("pinpad.encrypt", "true");
		config.put("pinpad.welcomeMessage", "BIENVENIDO");
		config.put("pinpad.versionC50", "300");
		config.put("pinpad.rxtx.serialPort", line.posEnd);
		config.put("pinpad.timeOut", "6000");
		for (String setting : settings)
			config.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		PinpadController controller = new PinpadController();
		controller.initialize(config);
		controller.setListener(responses);
		return controller;
	}

	private static PinpadReadCardDTO sale(String amount) {
		PinpadReadCardDTO dto = new PinpadReadCardDTO();
		dto.setTransactionType(BaseConstants.TransactionType.VENTA);
		dto.setAmount(amount);
		dto.setCashBackAmount("0");
		return dto;
	}

	private PinpadReadCardResponseDTO read(PinpadController controller, String amount) throws Exception {
		controller.readCard(sale(amount));
		PinpadResponseDTO response = responses.nextFinal();
		assertEquals("00", response.getResponseCode());
		return response.getPinpadReadCardResponseDTO();
	}

	private PinpadResponseDTO confirm(PinpadController controller, String code, String authorization, String field117)
			throws Exception {
		PinpadConfirmDTO dto = new PinpadConfirmDTO();
		dto.setCode(code);
		dto.setAuthorization(authorization);
		dto.setEmvFullGradeIcc(field117);
		controller.confirm(dto);
		return responses.nextFinal();
	}

	@Test
	public void readCardEncryptedChip() throws Exception {
		PinpadReadCardResponseDTO read = read(start(PAN + " DOE/JOHN 2512 chip"), "12345");
		assertEquals(PAN, read.getAccountNumber());
		assertEquals("2512", read.getExpirationDate());
		assertEquals("JOHN DOE", read.getPinpadName());
		assertEquals("B" + PAN + "^DOE/JOHN^25122010000000000000", read.getTrack1());
		assertTrue(read.getTrack2().startsWith(PAN + "=2512"));
		assertEquals(new Integer(2), read.getInput());
		assertEquals("ENCRYP", read.getCommunication());
		assertEquals("A0000000031010", read.getApplicationID());
		assertEquals("01", read.getCardSequenceNumber());
		assertEquals(16, read.getCriptograma().length());
		assertTrue(read.getEmvFullGradeIcc().contains("9F0206000000012345"));
		assertTrue(read.getChipTokens().startsWith("! ES"));
	}

	@Test
	public void startInjectKeysNotForced() throws Exception {
		PinpadController controller = start(PAN + " DOE/JOHN 2512 chip");
		controller.startInjectKeys(new PinpadInjectDTO(false));
		PinpadResponseDTO response = responses.nextFinal();
		assertEquals("62", response.getResponseCode());
		assertTrue(response.getTokenInject().startsWith("! EW"));
	}
}
