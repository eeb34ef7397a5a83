package com.sprt.yxz.printservice.ui;

// The remote print service's interface, as AIDLPort calls it.
interface PrintInterface {
	int sendBytesDataAIDL(in byte[] data, int type);
	int readAIDL(out byte[] buffer, int type);
	void isSetable(boolean isSetable);
	boolean getSetable();
}
