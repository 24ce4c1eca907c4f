package com.norvimex.pinpadConnector;

import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.vtol.direct.entities.IListener;
import com.norvimex.vtol.direct.entities.ResponseMessage;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The listener of a test: keeps what the connector answers, in order. */
public class Responses implements IListener {
	private final LinkedBlockingQueue<PinpadResponseDTO> queue = new LinkedBlockingQueue<PinpadResponseDTO>();

	public void processResponse(ResponseMessage message) {
		queue.add((PinpadResponseDTO) message.getMessage());
	}

	/** The next answer, or null after ten seconds. */
	public PinpadResponseDTO next() throws InterruptedException {
		return next(10000);
	}

	public PinpadResponseDTO next(long millis) throws InterruptedException {
		return queue.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** The next answer whose code is not "01" (an aviso). */
	public PinpadResponseDTO nextFinal() throws InterruptedException {
		PinpadResponseDTO response = next();
		while (response != null && "01".equals(response.getResponseCode()))
			response = next();
		return response;
	}
}
