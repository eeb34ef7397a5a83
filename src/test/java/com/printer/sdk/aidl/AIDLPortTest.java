/*
 * Tests AIDLPort against a PrintService built by Robolectric, whose binder is registered as the
 * answer to any bind for the print service component. Binding is asynchronous: after open() the
 * port gets its connection only when connect() idles the main looper, and until then write and
 * read give -101. The tests cover binding once, separate bindings per port, loopback write and
 * read, remote failures (-103), the setable flag, unbinding on close, rebinding after a disconnect
 * and the print listener callbacks. The port is closed after each test so its binding does not
 * outlive the test.
 */
package com.printer.sdk.aidl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.printer.sdk.listener.OnPrintListener;
import com.sprt.yxz.printservice.service.PrintService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AIDLPort bound to the print service stand-in; the test plays the device by handing its binder
 * to Robolectric for the port's intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AIDLPortTest {
	/**
	 * serve registers binders for an Intent with exactly this component, so the port gets a
	 * service only if it binds this package and class name.
	 */
	private static final ComponentName SERVICE = new ComponentName("com.sprt.yxz.printservice.ui",
			"com.sprt.yxz.printservice.service.PrintService");
	private final Application app = RuntimeEnvironment.getApplication();
	private final AIDLPort port = new AIDLPort(app);
	/**
	 * The listener test expects these bytes printed in decimal as 27, 64, 104, 105.
	 */
	private final byte[] data = {0x1b, 0x40, 'h', 'i'};
	private PrintService service;

	@Before
	public void startService() {
		service = startPrintService();
	}

	@After
	public void closePort() {
		port.close();
	}

	private PrintService startPrintService() {
		PrintService started = Robolectric.buildService(PrintService.class).create().get();
		// onBind(null) gives the service's binder; registering it makes Robolectric return it to
		// later binds.
		serve(started.onBind(null));
		return started;
	}

	private void serve(IBinder binder) {
		// A new registration replaces the earlier one, so whichever binder was served last answers
		// the next bind, as the failure and disconnect tests need.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(SERVICE), SERVICE, binder);
	}

	private static void connect() {
		// Robolectric posts onServiceConnected to the main looper; idling runs it and completes
		// the binding.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openBindsOnce() {
		assertTrue(port.open());
		connect();
		// A second open on a connected port still returns true and must not add a second
		// connection.
		assertTrue(port.open());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void eachPortKeepsItsOwnBinding() {
		AIDLPort other = new AIDLPort(app);
		port.open();
		connect();
		assertTrue(other.open());
		connect();
		assertEquals(data.length, other.write(data));
		// Closing the other port must leave this port's own binding in place, so its write still
		// succeeds.
		other.close();
		assertEquals(data.length, port.write(data));
	}

	@Test
	public void writeSendsTheBytesOnceConnected() {
		assertEquals(-101, port.write(data));
		assertTrue(port.open());
		// Open has bound but not yet connected, so the write still gives -101.
		assertEquals(-101, port.write(data));
		connect();
		assertEquals(data.length, port.write(data));
		// The service records each write, so this shows the bytes arrived exactly once and in
		// order.
		assertArrayEquals(data, service.received.toByteArray());
	}

	@Test
	public void readFillsTheBufferFromTheService() {
		byte[] buffer = new byte[16];
		assertEquals(-101, port.read(buffer));
		port.open();
		connect();
		port.write(data);
		// The service hands back what was written, so a read after the write returns the same four
		// bytes.
		assertEquals(data.length, port.read(buffer));
		assertArrayEquals(data, Arrays.copyOf(buffer, data.length));
	}

	@Test
	public void remoteFailuresAreReported() {
		// Every transaction on this binder throws RemoteException, so each remote call the port
		// makes fails.
		serve(new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				throw new RemoteException();
			}
		});
		port.open();
		connect();
		assertEquals(-103, port.write(data));
		assertEquals(-103, port.read(new byte[4]));
		port.isSetAble(true);
		// When the remote set fails, getSetAble is expected to give false rather than the
		// requested true.
		assertFalse(port.getSetAble());
	}

	@Test
	public void setableFlagGoesToTheService() {
		port.open();
		connect();
		port.isSetAble(true);
		assertTrue(port.getSetAble());
		port.isSetAble(false);
		assertFalse(port.getSetAble());
		port.isSetAble(true);
		port.close();
		// After close, getSetAble gives false even though true was set last.
		assertFalse(port.getSetAble());
	}

	@Test
	public void closeUnbindsAndOpenBindsAgain() {
		port.open();
		connect();
		port.close();
		assertEquals(-101, port.write(data));
		// Close must release the single connection, and a later open binds afresh.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertTrue(port.open());
		connect();
		assertEquals(data.length, port.write(data));
	}

	@Test
	public void disconnectBindsAgainByItself() {
		port.open();
		connect();
		// Restarting registers the new service's binder, so the rebind after the disconnect
		// reaches it and not the first one.
		PrintService restarted = startPrintService();
		// Plays the system reporting that the service died, on the connection the port registered.
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(SERVICE);
		connect();
		assertEquals(data.length, port.write(data));
		assertArrayEquals(data, restarted.received.toByteArray());
		// Nothing may go to the old service once the port has rebound.
		assertEquals(0, service.received.size());
	}

	@Test
	public void printEventsReachTheListener() {
		// Without a listener these three calls return true; once a listener is set they return
		// false and forward the event.
		assertTrue(port.doBeforePrint());
		assertTrue(port.doAfterPrint());
		assertTrue(port.doOnReceiveParserdata(3, data));
		List<String> events = new ArrayList<>();
		port.setOnPrintListener(new OnPrintListener() {
			@Override
			public void doBeforePrint() {
				events.add("before");
			}

			@Override
			public void doAfterPrint() {
				events.add("after");
			}

			@Override
			public void onReceiveParserData(int type, byte[] received) {
				events.add(type + " " + Arrays.toString(received));
			}
		});
		assertFalse(port.doBeforePrint());
		assertFalse(port.doAfterPrint());
		assertFalse(port.doOnReceiveParserdata(3, data));
		// Events arrive in call order, with the type and the bytes in decimal.
		assertEquals(Arrays.asList("before", "after", "3 [27, 64, 104, 105]"), events);
	}
}
