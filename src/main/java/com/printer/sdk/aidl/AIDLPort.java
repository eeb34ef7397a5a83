/*
 * Implements a printer port over a bound Android service: open binds to a fixed service component,
 * and once the connection callback delivers the binder, write, read and the setable calls forward
 * to the remote PrintInterface. The isBind flag and printInterface reference are shared between
 * caller threads and the ServiceConnection callbacks. A successful bind alone is not enough, since
 * calls return -101 until onServiceConnected has set printInterface. On disconnection the callback
 * clears both and calls open again to rebind. A separately set OnPrintListener receives
 * before-print, after-print and parsed-data callbacks.
 */
package com.printer.sdk.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.printer.sdk.BasePrinterPort;
import com.printer.sdk.listener.OnPrintListener;
import com.printer.sdk.utils.XLog;
import com.sprt.yxz.printservice.ui.PrintInterface;

public class AIDLPort implements BasePrinterPort{
	/**
	 * Remote proxy, null until onServiceConnected runs and cleared again in onServiceDisconnected.
	 */
	private PrintInterface printInterface;
	OnPrintListener printListener;
	private static final String TAG = "yxz";
	private Context mContext;
	
	/**
	 * Bind state of this instance. It is set from the bindService result and again in
	 * onServiceConnected.
	 */
	public boolean isBind = false; 
	
	public AIDLPort(Context context) {
		mContext = context;
	}
	
	@Override
	public boolean open() {
		// Prevents a second bindService on the same connection once a bind has been accepted or
		// connected.
		if (isBind) {
			XLog.e(TAG, "客户端 yxz at AIDLPort.java open() isBind==true,已绑定到Service，无需再次绑定");
			return true;
		}
		isBind = bindAIDLService();
		return isBind;
	}
	
	@Override
	public boolean open(String host, int port) {
		// Host and port addressing does not apply to a service binding, so this overload always
		// reports failure.
		return false;
	}

	@Override
	public void close() {
		unBindAIDLService();
	}

	@Override
	public int write(byte[] srcData) {
		if (!isBind) {
			XLog.e(TAG, "客户端 yxz at AIDLPort.java write() isBind==false,未绑定AIDL");
			return -101;
		}
		// bindService succeeded, but the service may not be connected yet
		if (printInterface == null) {
			return -101;
		}
		
		try {
			// Returns the service's own result for the data, passing the second argument through
			// unchanged; a RemoteException becomes -103.
			return printInterface.sendBytesDataAIDL(srcData, 2);
		} catch (RemoteException e) {
			e.printStackTrace();
			return -103;
		}
	}

	@Override
	public int read(byte[] buffer) {
		if (!isBind) {
			XLog.e(TAG, "客户端 yxz at AIDLPort.java read() isBind==false,未绑定AIDL");
			return -101;
		}
		// bindService succeeded, but the service may not be connected yet
		if (printInterface == null) {
			return -101;
		}
		
		try {
			// Same pattern as write: -101 when unbound or not yet connected, -103 on
			// RemoteException, otherwise the service's result.
			return printInterface.readAIDL(buffer, 130);
		} catch (RemoteException e) {
			e.printStackTrace();
			return -103;
		}
	}
	
	/**
	 * 绑定AIDL Service服务
	 */
	public boolean bindAIDLService() {
		try {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.sprt.yxz.printservice.ui","com.sprt.yxz.printservice.service.PrintService"));
			// A true result only means the bind request was accepted; the binder arrives later
			// through mConnection. Exceptions are logged and reported as false.
			return mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			XLog.e(TAG, "bindAIDLService().java 异常：" + e.getMessage());
		}
		return false;
	}
	
	/**
	 * 解除绑定Service服务
	 */
	public void unBindAIDLService() {
		// unbindService on a connection that is not registered throws IllegalArgumentException, so
		// the flag is checked first.
		if (!isBind) {
			XLog.e(TAG, "客户端 yxz at AIDLPort.java unBindAIDLService() isBind==false,当前未绑定到Service，无需解除绑定");
			return;
		}
		mContext.unbindService(mConnection);
		// printInterface is left set here, but write, read and the setable calls stop at the
		// isBind check before using it.
		isBind = false;
	}
	
	public void isSetAble(boolean isSetable){
		if (!isBind) {
			XLog.e(TAG, "客户端 yxz at AIDLPort.java isSetAble() isBind==false,未绑定AIDL");
			return;
		}
		
		if(printInterface==null){
			XLog.e(TAG, "客户端 yxz at AIDLPort.java isSetAble() printInterface==null");
			return;
		}else{
			XLog.d(TAG, "客户端 yxz at AIDLPort.java isSetAble() printInterface!=null");
		}
		
		try {
			printInterface.isSetable(isSetable);
		} catch (RemoteException e) {
			e.printStackTrace();
			XLog.e(TAG, "客户端 yxz at AIDLPort.java isSetAble() RemoteException");
		}
	}
	
	/**
	 * Returns false both when the service reports false and when it cannot be asked (unbound, not
	 * connected, or RemoteException), so callers cannot tell these cases apart.
	 */
	public boolean getSetAble(){
		if (!isBind) {
			XLog.e(TAG, "客户端 yxz at AIDLPort.java getSetAble() isBind==false,未绑定AIDL");
			return false;
		}
		
		if(printInterface==null){
			XLog.e(TAG, "客户端 yxz at AIDLPort.java getSetAble() printInterface==null");
			return false;
		}else{
			XLog.d(TAG, "客户端 yxz at AIDLPort.java getSetAble() printInterface!=null");
		}
		
		try {
			return printInterface.getSetable();
		} catch (RemoteException e) {
			e.printStackTrace();
			XLog.e(TAG, "客户端 yxz at AIDLPort.java getSetAble() RemoteException");
			return false;
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			//printInterface用于获取Service端创建的对象
			XLog.i(TAG, "客户端 yxz at AIDLPort.java onServiceConnected()");
			isBind = true;
			// asInterface wraps the binder in a proxy whose calls go to the service process.
			printInterface = PrintInterface.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			XLog.i(TAG, "客户端 yxz at AIDLPort.java onServiceDisconnected()异常断开，重新bind远程Service"); 
			isBind = false;
			printInterface = null;

			// open() performs a fresh bind here because isBind was just cleared; a failed rebind
			// produces no log line.
			if (open()) {
				XLog.i(TAG, "重新bind远程Service成功");
			}
		}
	};
	
	public void setOnPrintListener(OnPrintListener listener) {
		printListener = listener;
	}
	
	/**
	 * Returns true when no listener is set and false after the listener was called; doAfterPrint
	 * and doOnReceiveParserdata follow the same rule.
	 */
	public boolean doBeforePrint() {
		if (printListener != null) {
			printListener.doBeforePrint();
			return false;
		} else {
			return true;
		}
	}
	
	public boolean doAfterPrint() {
		if (printListener != null) {
			printListener.doAfterPrint();
			return false;
		} else {
			return true;
		}
	}
	
	public boolean doOnReceiveParserdata(int type, byte[] data) {
		if (printListener != null) {
			printListener.onReceiveParserData(type, data);
			return false;
		}else {
			return true;
		}
	}
}
