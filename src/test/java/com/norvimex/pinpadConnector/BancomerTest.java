package com.norvimex.pinpadConnector;

import static com.norvimex.pinpadConnector.Responses.sale;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.norvimex.pinpadConnector.util.PinpadUtil;
import com.norvimex.bridge.bcore.i18n.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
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

	/** A controller on a new line to a simulated pinpad with this card and options (null: no pinpad); settings as "key=value". */
	private PinpadController start(String card, String... settings) throws Exception {
		SerialLine line = new SerialLine();
		lines.add(line);
		if (card != null)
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
		return responses.connect(config);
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

	/** The answers up to the first final one, which comes last. */
	private List<PinpadResponseDTO> untilFinal() throws Exception {
		List<PinpadResponseDTO> all = new ArrayList<PinpadResponseDTO>();
		PinpadResponseDTO response;
		do {
			response = responses.next();
			assertNotNull("no final answer", response);
			all.add(response);
		} while ("01".equals(response.getResponseCode()));
		return all;
	}

	private static boolean has(List<PinpadResponseDTO> all, String message) {
		for (PinpadResponseDTO response : all)
			if (message.equals(response.getMessage()))
				return true;
		return false;
	}

	@Test
	public void readCardEncryptedChip() throws Exception {
		PinpadReadCardResponseDTO read = read(start(PAN + " DOE/JOHN 2512 chip"), "12345");
		assertEquals(PAN, read.getAccountNumber());
		assertEquals("2512", read.getExpirationDate());
		assertEquals("JOHN DOE", read.getPinpadName());
		assertEquals("B" + PAN + "^DOE/JOHN^25122010000000000000", read.getTrack1());
		assertTrue(read.getTrack2().startsWith(PAN + "=2512"));
		assertEquals(PinpadConstant.SMART_CHIP, read.getInput());
		assertEquals("ENCRYP", read.getCommunication());
		assertEquals("A0000000031010", read.getApplicationID());
		assertEquals("01", read.getCardSequenceNumber());
		assertEquals(16, read.getCriptograma().length());
		assertTrue(read.getEmvFullGradeIcc().contains("9F0206000000012345"));
		assertTrue(read.getChipTokens().startsWith("! ES"));
	}

	@Test
	public void readCardEncryptedSwipe() throws Exception {
		PinpadReadCardResponseDTO read = read(start("5555666677778884 ROE/ANA 2711 swipe"), "500");
		assertEquals("5555666677778884", read.getAccountNumber());
		assertEquals("2711", read.getExpirationDate());
		assertEquals("ANA ROE", read.getPinpadName());
		assertEquals(PinpadConstant.PINPAD_BAND, read.getInput());
		assertTrue(read.getTrack1().startsWith("B5555666677778884^ROE/ANA^2711"));
		assertEquals(null, read.getCriptograma());
	}

	@Test
	public void readCardNotEncryptedChipAndSwipe() throws Exception {
		PinpadReadCardResponseDTO chip = read(start(PAN + " DOE/JOHN 2512 chip", "pinpad.encrypt=false"), "100");
		assertEquals(PAN, chip.getAccountNumber());
		assertEquals(PinpadConstant.SMART_CHIP, chip.getInput());
		assertEquals("NORMAL", chip.getCommunication());
		assertEquals(16, chip.getCriptograma().length());
		PinpadReadCardResponseDTO swipe = read(start(PAN + " DOE/JOHN 2512 swipe", "pinpad.encrypt=false"), "100");
		assertEquals(PinpadConstant.PINPAD_BAND, swipe.getInput());
		assertEquals(PAN + "=25121010000000000", swipe.getTrack2());
		assertEquals("2512", swipe.getExpirationDate());
	}

	@Test
	public void readBinWithC50OrZ4ByVersion() throws Exception {
		PinpadReadCardDTO dto = sale("100");
		dto.setReadBin(true);
		start(PAN + " DOE/JOHN 2512 chip").readCard(dto);
		PinpadReadCardResponseDTO c50 = responses.nextFinal().getPinpadReadCardResponseDTO();
		assertEquals(PAN, c50.getBin());
		assertTrue(c50.getPinpadResponse().startsWith("\u0002C50"));
		start(PAN + " DOE/JOHN 2512 chip", "pinpad.versionC50=400").readCard(dto);
		PinpadReadCardResponseDTO z4 = responses.nextFinal().getPinpadReadCardResponseDTO();
		assertEquals(PAN, z4.getBin());
		assertTrue(z4.getPinpadResponse().startsWith("\u0002Z4"));
		start(PAN + " DOE/JOHN 2512 chip c50=10").readCard(dto);
		assertTrue(has(untilFinal(), "FALLA EN CHIP REINTENTE"));
	}

	@Test
	public void readCardOnly() throws Exception {
		start(PAN + " DOE/JOHN 2512 swipe").readCardOnly(sale("700"));
		PinpadResponseDTO response = responses.nextFinal();
		assertEquals("00", response.getResponseCode());
		assertEquals(PAN, response.getPinpadReadCardResponseDTO().getAccountNumber());
	}

	@Test
	public void confirmApproved() throws Exception {
		PinpadController controller = start(PAN + " DOE/JOHN 2512 chip");
		PinpadReadCardResponseDTO read = read(controller, "12345");
		PinpadResponseDTO response = confirm(controller, "00", "123456", read.getEmvFullGradeIcc());
		assertEquals("00", response.getResponseCode());
		assertEquals(Messages.get("vtoldirect.approved"), response.getMessage());
		PinpadConfirmResponseDTO confirmed = response.getPinpadConfirmResponseDTO();
		assertEquals(read.getCriptograma(), confirmed.getArqc());
		assertTrue(confirmed.getToken().startsWith("\u0002C5400"));
	}

	@Test
	public void confirmNotEncryptedApproved() throws Exception {
		PinpadController controller = start(PAN + " DOE/JOHN 2512 chip", "pinpad.encrypt=false");
		PinpadReadCardResponseDTO read = read(controller, "4500");
		PinpadResponseDTO response = confirm(controller, "00", "246810", read.getEmvFullGradeIcc());
		assertEquals("00", response.getResponseCode());
		assertEquals(Messages.get("vtoldirect.approved"), response.getMessage());
	}

	@Test
	public void confirmDeclinedGivesReverse40() throws Exception {
		PinpadController controller = start(PAN + " DOE/JOHN 2512 chip");
		PinpadReadCardResponseDTO read = read(controller, "12345");
		PinpadResponseDTO response = confirm(controller, "05", "", read.getEmvFullGradeIcc());
		assertEquals("02", response.getResponseCode());
		assertTrue(response.getPinpadConfirmResponseDTO().isReverseForty());
		assertTrue(response.getPinpadConfirmResponseDTO().getToken().startsWith("[117|95050000008000"));
	}

	@Test
	public void confirmWithScriptSendsC25AndC12First() throws Exception {
		PinpadController controller = start(PAN + " DOE/JOHN 2512 chip");
		read(controller, "12345");
		PinpadConfirmDTO dto = new PinpadConfirmDTO();
		dto.setCode("00");
		dto.setAuthorization("123456");
		dto.setEmvFullGradeIcc("91080102030405060708" + "710A9F180400000001860100");
		controller.confirm(dto);
		List<PinpadResponseDTO> all = untilFinal();
		assertTrue(has(all, Messages.get("pinpad.aviso.C25")));
		assertTrue(has(all, Messages.get("pinpad.aviso.C12")));
		assertEquals("00", all.get(all.size() - 1).getResponseCode());
	}

	@Test
	public void cancelPayment() throws Exception {
		PinpadController controller = start(PAN + " DOE/JOHN 2512 chip");
		PinpadReadCardResponseDTO read = read(controller, "12345");
		controller.cancelPayment("05", null, read.getEmvFullGradeIcc());
		PinpadResponseDTO response = responses.nextFinal();
		assertEquals("03", response.getResponseCode());
	}

	@Test
	public void startInjectKeysForcedAndNotForced() throws Exception {
		start(PAN + " DOE/JOHN 2512 chip").startInjectKeys(null);
		PinpadResponseDTO forced = responses.nextFinal();
		assertEquals("62", forced.getResponseCode());
		assertTrue(forced.getTokenInject().startsWith("! EW"));
		assertTrue(forced.getPinpadInjectResponse().startsWith("\u0002Z1000"));
		start(PAN + " DOE/JOHN 2512 chip").startInjectKeys(new PinpadInjectDTO(false));
		PinpadResponseDTO notForced = responses.nextFinal();
		assertEquals("62", notForced.getResponseCode());
		assertTrue(notForced.getTokenInject().startsWith("! EW"));
	}

	@Test
	public void injectKeys() throws Exception {
		PinpadInjectDTO dto = new PinpadInjectDTO();
		dto.setToken("! EX00016 0123456789ABCDEF");
		start(PAN + " DOE/JOHN 2512 chip").injectKeys(dto);
		PinpadResponseDTO response = responses.nextFinal();
		assertEquals("00", response.getResponseCode());
		assertEquals(Messages.get("vtoldirect.approved.inject"), response.getMessage());
	}

	@Test
	public void updateBins() throws Exception {
		PinpadUpdateBinsDTO dto = new PinpadUpdateBinsDTO();
		dto.setTokenET("! ET00010 0000000001");
		PinpadController controller = start(PAN + " DOE/JOHN 2512 chip");
		controller.updateBins(dto);
		List<PinpadResponseDTO> all = untilFinal();
		assertTrue(has(all, "BINES CARGADOS CON EXITO"));
		assertEquals("03", all.get(all.size() - 1).getResponseCode());
		dto.setTokenET("XX00010 0000000001");
		controller.updateBins(dto);
		PinpadResponseDTO refused = responses.nextFinal();
		assertEquals("02", refused.getResponseCode());
		assertEquals("pinpad.aviso.error.C14", refused.getMessage());
	}

	@Test
	public void keyCalls() throws Exception {
		PinpadController controller = start(PAN + " DOE/JOHN 2512 chip");
		PinpadDTO dto = new PinpadDTO();
		final List<String> logged = new ArrayList<String>();
		AppenderSkeleton capture = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				logged.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getRootLogger().addAppender(capture);
		controller.sendMessageZ1(dto);
		PinpadResponseDTO z1 = responses.nextFinal();
		Logger.getRootLogger().removeAppender(capture);
		assertEquals(16, z1.getPinBlock().length());
		for (String message : logged)
			assertFalse(message, message.contains(PinpadUtil.hexToChar(z1.getPinBlock())));
		assertTrue(z1.getPinpadGernericDTO().getPinpadResponse().startsWith("\u0002Z100"));
		dto.setWorkingKey(new byte[16]);
		controller.sendMessageZ9(dto);
		assertGeneric("Z900");
		dto.setMasterKey(new byte[16]);
		controller.masterKeyInjection(dto);
		assertGeneric("Z800");
		dto.setKeyType("01");
		controller.keysValidation(dto);
		assertGeneric("Z600");
		controller.transportKey();
		assertGeneric("Z700");
		dto.setModuloRsa(new byte[256]);
		controller.injectKeyRSA(dto);
		assertGeneric("Z1200");
		controller.sendMessageCC1(dto);
		assertGeneric("CC100");
	}

	private void assertGeneric(String reply) throws Exception {
		PinpadResponseDTO response = responses.nextFinal();
		assertEquals("00", response.getResponseCode());
		assertTrue(response.getPinpadGernericDTO().getPinpadResponse().startsWith("\u0002" + reply));
	}

	@Test
	public void c53ErrorStatusReachesListenerAs02() throws Exception {
		start(PAN + " DOE/JOHN 2512 chip c53=99").readCard(sale("100"));
		List<PinpadResponseDTO> all = untilFinal();
		assertEquals("02", all.get(all.size() - 1).getResponseCode());
		assertTrue(has(all, Messages.get("error.pinpad.read.c53.99")));
	}

	@Test
	public void silentPinpadGivesTimeout04() throws Exception {
		PinpadController controller = start(null, "pinpad.timeOut=2000");
		controller.readCard(sale("100"));
		assertEquals("04", responses.nextFinal().getResponseCode());
	}
}
