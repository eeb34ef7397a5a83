/*
 * Stand-in for the remote print service, another app on the printer device that this machine
 * lacks. A loopback printer: the bytes it is sent wait in order until they are read back.
 */
package com.sprt.yxz.printservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sprt.yxz.printservice.ui.PrintInterface;

import java.io.ByteArrayOutputStream;

public class PrintService extends Service {
	/** Every byte the service has received, as the printer would. */
	public final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final ByteArrayOutputStream waiting = new ByteArrayOutputStream();
	private boolean setable;

	private final PrintInterface.Stub binder = new PrintInterface.Stub() {
		@Override
		public synchronized int sendBytesDataAIDL(byte[] data, int type) {
			received.write(data, 0, data.length);
			waiting.write(data, 0, data.length);
			return data.length;
		}

		@Override
		public synchronized int readAIDL(byte[] buffer, int type) {
			byte[] bytes = waiting.toByteArray();
			int count = Math.min(bytes.length, buffer.length);
			System.arraycopy(bytes, 0, buffer, 0, count);
			waiting.reset();
			waiting.write(bytes, count, bytes.length - count);
			return count;
		}

		@Override
		public void isSetable(boolean isSetable) {
			setable = isSetable;
		}

		@Override
		public boolean getSetable() {
			return setable;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
