/*
 * Common calls for opening, closing, writing to and reading from a printer connection.
 */
package com.printer.sdk;

/**
 * A connection to the printer: SerialPort and AIDLPort implement it.
 */
public interface BasePrinterPort {
	boolean open();
	boolean open(String host, int port);
	void close();
	int write(byte[] srcData);
	int read(byte[] buffer);
}
