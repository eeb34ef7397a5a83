/*
 * Tests SerialPort on two linked pseudo-terminals made by socat: the port opens one end, and the
 * test reads and writes the other as the printer. The port posts its state to the handler as
 * message codes (101 after a good open, 102 on any failure, 103 on close), and states() idles the
 * main looper so they are delivered before they are checked. Line settings are checked with stty
 * and open descriptors through /proc/self/fd, so the tests need socat, stty and a Linux /proc.
 */
package com.printer.sdk.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SerialPort on a pseudo-terminal pair from socat: the port opens one end, the test plays the
 * printer on the other.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
	private Process socat;
	private File device;
	private File printer;
	private final List<Integer> states = new ArrayList<>();
	/**
	 * Runs on the main looper, so codes land in states only when that looper is idled.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			states.add(msg.what);
		}
	};

	@Before
	public void startPty() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		device = new File(dir, "device");
		printer = new File(dir, "printer");
		// raw and echo=0 pass bytes unchanged and echo nothing back to the port; link names both
		// ends at fixed paths in the temp directory.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device, "pty,raw,echo=0,link=" + printer)
				.inheritIO().start();
		// Waits up to 100 times 50 ms, about 5 seconds, for socat to create both links.
		for (int i = 0; i < 100 && !(device.exists() && printer.exists()); i++) {
			Thread.sleep(50);
		}
	}

	@After
	public void stopPty() {
		socat.destroy();
	}

	private List<Integer> states() {
		shadowOf(Looper.getMainLooper()).idle();
		return states;
	}

	private static String stty(File tty) throws Exception {
		// stty -a -F prints the full settings of the given tty; exit code 0 is required.
		Process stty = new ProcessBuilder("stty", "-a", "-F", tty.getPath()).start();
		String out = new String(stty.getInputStream().readAllBytes());
		assertEquals(0, stty.waitFor());
		return out;
	}

	/** How many of this process's descriptors are open on the tty. */
	private static int descriptorsOn(File tty) throws IOException {
		// Descriptors in /proc/self/fd resolve to the pts node, so the link must be resolved too
		// before paths can match.
		String path = tty.getCanonicalPath();
		int count = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (path.equals(fd.getCanonicalPath())) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void openSetsUpTheLineOrReportsFailure() throws Exception {
		// With the fourth argument set to 1, the test expects hardware flow control (crtscts) on
		// the line.
		SerialPort serial = new SerialPort(device, 115200, 0, 1, handler);
		assertTrue(serial.open());
		assertEquals(Arrays.asList(101), states());
		String line = stty(device);
		// (?s) lets the pattern span lines, and the space or semicolon before crtscts keeps
		// "-crtscts" from matching.
		assertTrue(line, line.contains("speed 115200 baud") && line.matches("(?s).*[ ;]crtscts.*")
				&& line.contains("-icanon") && line.contains("-echo "));

		// A plain file and the unsupported rate 12345 must each fail to open and post 102.
		assertFalse(new SerialPort(File.createTempFile("notatty", null), 9600, 0, 0, handler).open());
		assertFalse(new SerialPort(device, 12345, 0, 0, handler).open());
		assertEquals(Arrays.asList(101, 102, 102), states());
	}

	@Test
	public void writeSendsTheBytesToThePrinter() throws Exception {
		SerialPort serial = new SerialPort(device, 9600, 0, 0, handler);
		byte[] data = {0x1b, 0x40, 'h', 'i', '\n'};
		// Write before open gives -3.
		assertEquals(-3, serial.write(data));
		assertTrue(serial.open());
		try (FileInputStream in = new FileInputStream(printer)) {
			assertEquals(data.length, serial.write(data));
			// Waits up to 2 seconds for all bytes to cross the pty pair.
			for (int i = 0; i < 100 && in.available() < data.length; i++) {
				Thread.sleep(20);
			}
			// Reading only what is available keeps the read from blocking.
			byte[] arrived = new byte[in.available()];
			in.read(arrived);
			assertArrayEquals(data, arrived);
		}
	}

	@Test
	public void readReturnsWhatThePrinterSentWithoutBlocking() throws Exception {
		SerialPort serial = new SerialPort(device, 9600, 0, 0, handler);
		byte[] buffer = new byte[64];
		assertEquals(-1, serial.read(buffer));
		assertTrue(serial.open());
		// Before open read gives -1; once open with nothing waiting it gives 0 instead of
		// blocking.
		assertEquals(0, serial.read(buffer));
		try (FileOutputStream out = new FileOutputStream(printer)) {
			out.write(new byte[] {0x10, 0x04, 0x01});
			int count = 0;
			// Polls every 20 ms, up to 100 tries, until the bytes arrive.
			for (int i = 0; i < 100 && count == 0; i++) {
				Thread.sleep(20);
				count = serial.read(buffer);
			}
			assertArrayEquals(new byte[] {0x10, 0x04, 0x01}, Arrays.copyOf(buffer, count));
		}
	}

	@Test
	public void closeReleasesTheDeviceAndReportsIdle() throws Exception {
		SerialPort serial = new SerialPort(device, 9600, 0, 0, handler);
		assertTrue(serial.open());
		// Open holds exactly one descriptor on the tty, and close must release it.
		assertEquals(1, descriptorsOn(device));
		serial.close();
		assertEquals(0, descriptorsOn(device));
		assertEquals(-3, serial.write(new byte[] {1}));
		// Once closed, the port cannot be opened again.
		assertFalse(serial.open());

		SerialPort failed = new SerialPort(device, 12345, 0, 0, handler);
		assertFalse(failed.open());
		failed.close();
		// 101 from the open, 103 from its close, 102 from the failed open; closing the failed port
		// adds nothing.
		assertEquals(Arrays.asList(101, 103, 102), states());
	}

	@Test
	public void constructorRefusesADeviceItCannotUse() {
		// A missing device makes the constructor throw SecurityException after posting 102.
		assertThrows(SecurityException.class,
				() -> new SerialPort(new File(device.getParentFile(), "missing"), 9600, 0, 0, handler));
		assertEquals(Arrays.asList(102), states());
	}
}
