/*
 * Implements a printer port on a serial device file through a native library. The constructor
 * records the settings and, if the device is not readable and writable, tries to chmod it through
 * su. open asks the native code for a file descriptor and wraps it in the input and output streams
 * that write and read use. Each state change is stored in mState and, when a Handler was given,
 * posted to it as a message whose what is the state code. close releases the descriptor natively
 * and drops the streams; because it also clears the device, a closed instance cannot be opened
 * again.
 */
package com.printer.sdk.serial;

import android.os.Handler;

import com.printer.sdk.BasePrinterPort;
import com.printer.sdk.utils.XLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort implements BasePrinterPort{
	private static String TAG = "SerialPort";
	private File comDevice;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;
	private int comBaudrate;
	private int comFlags;
	private int ctsrts;
	
    /** 状态：101 已打开，102 失败，103 空闲 */
    private int mState = 103;

    private Handler mHandler;
    
    private FileDescriptor mFd;
    
    
    static {
    	//在调用open（）方法之前必须执行 .so文件中的native 函数
		System.loadLibrary("serial_port_sp");
	}
    
    public native void close1();
	/**
	 * open() treats a null result or an exception from this call as failure and sets state 102.
	 */
	private native static FileDescriptor open(String path, int baudrate, int flags, int ctsrts);

	public SerialPort(File device,int baudrate, int flags, int ctsrts, Handler handler) throws SecurityException, IOException{
		comDevice = device;
		comBaudrate = baudrate;
		comFlags = flags;
		this.ctsrts = ctsrts;
		this.mHandler = handler;
		mState = 103;
		
		/* Check access permission */
		if (!device.canRead() || !device.canWrite()) {
			try {
				/* Missing read/write permission, trying to chmod the file */
				Process su;
				// Runs chmod through a root shell by writing the command to its stdin; the
				// trailing exit ends the shell so waitFor can return.
				su = Runtime.getRuntime().exec("/system/bin/su");
				String cmd = "chmod 777 " + device.getAbsolutePath() + "\n"
						+ "exit\n";
				su.getOutputStream().write(cmd.getBytes());
				// Success needs both a zero exit status and the new permissions actually taking
				// effect. The SecurityException thrown here is caught below, which sets state 102
				// and throws a new one.
				if ((su.waitFor() != 0) || !device.canRead()
						|| !device.canWrite()) {
					throw new SecurityException();
				}
			} catch (Exception e) {
				device = null;
				setState(102);
		        e.printStackTrace();
				throw new SecurityException();
			}
		}
	}

	@Override
	public boolean open() {
		XLog.d(TAG, "yxz at SerialPort.java open()  ----begin.");
		
		try {
			// comDevice is null after close(), so this branch rejects reopening a closed port.
			if(comDevice==null){
				XLog.d(TAG, "yxz at SerialPort.java open()  comDevice==null.");
				return false;
			}
			mFd = open(comDevice.getAbsolutePath(), this.comBaudrate, this.comFlags, ctsrts);
		} catch (Exception e) {
			mFd = null;
			XLog.d(TAG, "yxz at SerialPort.java open() Exception e.getMessage:"+e.getMessage());
			e.printStackTrace();
		}
		if (mFd == null) {
			XLog.e(TAG, "yxz at SerialPort.java open() native open returns null");
            setState(102);
			return false;
		}

		// Both streams share one descriptor, so reads and writes go to the same device.
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
        
        setState(101);

		XLog.d(TAG, "yxz at SerialPort.java open()  ----end.");
		return true;

	}

	@Override
	public boolean open(String host, int port) {
		return false;
	}
	
	@Override
	public void close() {
		XLog.d(TAG, "yxz at SerialPort.java close()  ----begin.");
		close1();
		comDevice = null;
		mFileInputStream = null;
		mFileOutputStream = null;
		// A failure state 102 is not overwritten with idle, so in that case the handler receives
		// no 103 message.
		if (mState != 102){
			setState(103);
		}
		XLog.d(TAG, "yxz at SerialPort.java close()  ----end.");
	}

	@Override
	public int write(byte[] srcData) {
		XLog.d(TAG, "yxz at SerialPort.java write()  ----begin.");

		if(mFileOutputStream == null){
			XLog.e(TAG, "yxz at SerialPort.java write() mFileOutputStream==null.");
			// Error codes are -3 when not opened, -1 on IOException and -2 on any other exception.
			// On success the full array length is returned, since write either sends all bytes or
			// throws.
			return -3;
		}
        try {
        	mFileOutputStream.write(srcData);  
        	mFileOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			XLog.e(TAG, "yxz at SerialPort.java write() write failed. IOEception e.getMessage:"+e.getMessage());
			return -1;
		} catch(Exception e){
			e.printStackTrace();
			XLog.e(TAG, "yxz at SerialPort.java write() write failed. Exception e.getMessage:"+e.getMessage());
			return -2;
		}
		
		XLog.d(TAG, "yxz at SerialPort.java write()  ----end.");
		return srcData.length;
	}

	@Override
	public int read(byte[] buffer) {
		XLog.d(TAG, "yxz at SerialPort.java read()  ----begin.");
		int readLen = -1;
		// 校验buffer是否为空
        if (buffer == null) {  
			throw new NullPointerException("yxz at SerialPort.java read() buffer is null!");  
        }  

        try {
        	if (mFileInputStream == null) {
        		XLog.d(TAG, "yxz at SerialPort.java read() mFileInputStream == null.");
				return readLen;
			}

    		// Checking available() first keeps read from blocking. With 0 bytes pending it returns
    		// 0 without reading; with 5 pending it calls read, which returns the count actually
    		// read, at most buffer.length.
    		readLen = mFileInputStream.available();
			if (readLen > 0) {
				readLen = mFileInputStream.read(buffer);
			}
		} catch (IOException e) {
			XLog.e(TAG, "yxz at SerialPort.java read() read error");
			e.printStackTrace();
			return -1;
		} 
        XLog.d(TAG, "yxz at SerialPort.java read() read length:"+readLen);
		XLog.d(TAG, "yxz at SerialPort.java read()  ----end.");
		return readLen;
	}

	private synchronized void setState(int state) {
        XLog.d(TAG, "yxz at SerialPort.java setState()  ----begin.");
        XLog.d(TAG, "yxz at SerialPort.java setState() " + mState + " -> " + state);
        mState = state;

        // 将SerialPort当前状态反馈给UI界面
        if (mHandler != null){
            // The state code becomes the message's what field, so a failed open delivers a message
            // with what 102.
            mHandler.obtainMessage(mState).sendToTarget();
        }
        XLog.d(TAG, "yxz at SerialPort.java setState()  ----end.");
    }
}
