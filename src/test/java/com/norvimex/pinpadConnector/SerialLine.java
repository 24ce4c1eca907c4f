package com.norvimex.pinpadConnector;

import java.io.File;
import java.nio.file.Files;

/**
 * A serial line for tests: a pseudo-terminal pair made by socat, the POS end for the connector
 * (pinpad.rxtx.serialPort) and the pinpad end for the simulated pinpad.
 */
public class SerialLine implements AutoCloseable {
	public final String posEnd;
	public final String pinpadEnd;
	private final Process socat;

	public SerialLine() throws Exception {
		File dir = Files.createTempDirectory("line").toFile();
		posEnd = new File(dir, "pos").getPath();
		pinpadEnd = new File(dir, "pinpad").getPath();
		// raw,echo=0 passes bytes unchanged and echoes nothing back to the writer.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + posEnd, "pty,raw,echo=0,link=" + pinpadEnd)
				.inheritIO().start();
		// Waits at most 100 × 50 ms = 5 s for both links; if they never appear, the constructor
		// still returns without error.
		for (int i = 0; i < 100 && !(new File(posEnd).exists() && new File(pinpadEnd).exists()); i++)
			Thread.sleep(50);
	}

	public void close() {
		socat.destroy();
	}
}
