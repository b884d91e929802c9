/*
 * Runs ReadCard and the main class against one Python script process shared by all tests:
 * startReader launches it, and lay writes card numbers to its input for reading through the serial
 * port path. The tests expect a card to be returned once and then "", polled numbers in upper
 * case, and "-1" after close.
 */
package com.ixveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReadCardTest {

	private static Process reader;//刷卡器的替身

	@BeforeClass
	public static void startReader() throws Exception {
		File link = new File("target/ttyCARD");
		// Deleting first means the wait loop below sees the file made by the new process, not one
		// left from an earlier run.
		link.delete();
		reader = new ProcessBuilder("python3", "stubs/card_reader.py", link.getPath()).start();
		while (!link.exists()) Thread.sleep(50);
		// This is set before any ReadCard is built, so RXTX lists this path as a port.
		System.setProperty("gnu.io.rxtx.SerialPorts", link.getPath());
	}

	@AfterClass
	public static void stopReader() {
		reader.destroy();
	}

	private static void lay(String card) {
		try {
			// The newline ends each card number.
			reader.getOutputStream().write((card + "\n").getBytes());
			reader.getOutputStream().flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void later(Runnable job) {
		new Thread(() -> {
			try {
				// The delay lets the caller enter Polling first; an interrupt only cuts it short.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			job.run();
		}).start();
	}

	@Test
	public void opensAndReadsACard() {
		ReadCard rc = new ReadCard();
		assertTrue(rc.Isopen());
		lay("04A1B2C3");
		assertEquals("04A1B2C3", rc.getCard_no());
		assertEquals("", rc.getCard_no());
		rc.close();
	}

	@Test
	public void pollsUntilACardTheTimeOrAStop() {
		ReadCard rc = new ReadCard();
		later(() -> lay("0a0b0c0d"));
		assertEquals("0A0B0C0D", rc.Polling(5000));
		long start = System.currentTimeMillis();
		// With no card, Polling waits out the full 500 ms and then returns "".
		assertEquals("", rc.Polling(500));
		assertTrue(System.currentTimeMillis() - start >= 500);
		later(rc::stop);
		start = System.currentTimeMillis();
		assertEquals("", rc.Polling(10000));
		// stop runs after about 300 ms, so the 10000 ms poll must end well under 5000 ms.
		assertTrue(System.currentTimeMillis() - start < 5000);
		rc.close();
	}

	@Test
	public void initResetsAnOpenReader() {
		ReadCard rc = new ReadCard();
		assertTrue(rc.init());
		lay("04A1B2C3");
		assertEquals("04A1B2C3", rc.getCard_no());
		rc.close();
	}

	@Test
	public void mainPrintsTheCardItRead() {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		lay("04A1B2C3");
		main.main(new String[0]);
		System.setOut(console);
		assertEquals("04A1B2C3", printed.toString().trim());
	}

	@Test
	public void closedReaderAnswersMinusOne() {
		ReadCard rc = new ReadCard();
		assertTrue(rc.Isopen());
		rc.close();
		assertFalse(rc.Isopen());
		assertEquals("-1", rc.getCard_no());
		assertEquals("-1", rc.Polling(100));
	}
}
