/*
 * Callbacks invoked before and after printing and on parsed incoming data.
 */
package com.printer.sdk.listener;

public interface OnPrintListener {
	void doBeforePrint();
	void doAfterPrint();
	void onReceiveParserData(int type, byte[] data);
}
