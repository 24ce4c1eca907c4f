package com.norvimex.pinpadConnector;

import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.vtol.direct.BaseConstants;
import com.norvimex.vtol.direct.entities.IListener;
import com.norvimex.vtol.direct.entities.ResponseMessage;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The listener of a test: keeps what the connector answers, in order. */
public class Responses implements IListener {
	/**
	 * Unbounded, so the connector's thread never blocks adding while the test thread polls.
	 */
	private final LinkedBlockingQueue<PinpadResponseDTO> queue = new LinkedBlockingQueue<PinpadResponseDTO>();

	public void processResponse(ResponseMessage message) {
		// A message that is not a PinpadResponseDTO throws ClassCastException in the thread that
		// delivers it.
		queue.add((PinpadResponseDTO) message.getMessage());
	}

	/** The next answer, or null after ten seconds. */
	public PinpadResponseDTO next() throws InterruptedException {
		return next(10000);
	}

	public PinpadResponseDTO next(long millis) throws InterruptedException {
		// Gives null on timeout rather than throwing.
		return queue.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** The next answer whose code is not "01" (an aviso). */
	public PinpadResponseDTO nextFinal() throws InterruptedException {
		// Each skipped aviso restarts the ten-second wait, so steady avisos can hold this past ten
		// seconds; null still ends the loop.
		PinpadResponseDTO response = next();
		while (response != null && "01".equals(response.getResponseCode()))
			response = next();
		return response;
	}

	/** A connector joined as the POS joins it: initialized with these settings, then this listener. */
	public PinpadController connect(Map config) {
		PinpadController controller = new PinpadController();
		controller.initialize(config);
		controller.setListener(this);
		return controller;
	}

	/** A sale of this amount with no cash back. */
	public static PinpadReadCardDTO sale(String amount) {
		PinpadReadCardDTO dto = new PinpadReadCardDTO();
		dto.setTransactionType(BaseConstants.TransactionType.VENTA);
		dto.setAmount(amount);
		dto.setCashBackAmount("0");
		return dto;
	}
}
