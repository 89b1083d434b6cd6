/*
 * Calls hidden or version-dependent methods on BluetoothDevice and BluetoothAdapter through
 * reflection. These cover bonding, PIN or passkey entry, pairing confirmation, RFCOMM socket
 * creation and scan mode. Each helper takes the Class used for the method lookup, which pair fills
 * with device.getClass(). Errors are handled in three ways. setPin, setPasskey,
 * setPairingConfirmation and setRemoteOutOfBandData catch and log failures and return false. Most
 * other helpers declare the reflection exceptions. createBond rethrows anything unchecked through
 * sneakyThrow. pair ties these together by checking the adapter and address, then running a setPin
 * and createBond sequence chosen by the current bond state.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class ClsUtils {
	/**
	 * 与设备配对
	 * 
	 * @param btClass
	 * @param btDevice
	 * @return
	 */
	static public boolean createBond(Class btClass, BluetoothDevice btDevice){
		// getMethod also finds public methods inherited by btClass. Any failure, including an
		// InvocationTargetException wrapping the platform error or a NullPointerException from
		// unboxing a null result, is rethrown unchanged even though none is declared.
		try{
			Method createBondMethod = btClass.getMethod("createBond");
			Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
			return returnValue.booleanValue();
		}catch(Throwable t){
			throw sneakyThrow(t);
		}
	}
	/**
	 * 与设备解除配对
	 * 
	 * @param btClass
	 * @param btDevice
	 * @return
	 */
	static public boolean removeBond(Class btClass, BluetoothDevice btDevice)
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Reflection failures propagate to the caller as the declared checked exceptions.
		Method removeBondMethod = btClass.getMethod("removeBond");
		Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	static public boolean setPin(Class btClass, BluetoothDevice btDevice,String str) {
		try {
			// getDeclaredMethod searches only btClass itself, not its superclasses. This method
			// returns false when a failure is caught; failures are also logged. str.getBytes() uses the
			// platform default charset.
			Method removeBondMethod = btClass.getDeclaredMethod("setPin",byte[].class);
			Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice,new Object[]{str.getBytes()});
			BluetoothLog.e("ClsUtils", "setPin returnValue=" + returnValue);
			// true only means the reflective call completed. A false result from the hidden method
			// is logged and still yields true.
			return true;
		} catch (SecurityException e) {
			BluetoothLog.e("ClsUtils", "setPin--SecurityException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("ClsUtils", "setPin--IllegalArgumentException");
			e.printStackTrace();

		} catch (Exception e) {
			BluetoothLog.e("ClsUtils", "setPin--Exception");
			e.printStackTrace();

		}
		return false;
	}

	static public boolean setPasskey(Class btClass, BluetoothDevice btDevice,String str) {
		try {
			// getDeclaredMethod looks only at btClass itself. If the method is declared on a
			// superclass, NoSuchMethodException is thrown, the last catch handles it, and false is
			// returned.
			Method setPasskeyMethod = btClass.getDeclaredMethod("setPasskey",int.class);
			// The string is parsed as a decimal int. A non-numeric PIN throws
			// NumberFormatException, a subclass of IllegalArgumentException, so it lands in the
			// second catch, and false is returned.
			Boolean returnValue = (Boolean) setPasskeyMethod.invoke(btDevice,new Integer(str));
			BluetoothLog.e("ClsUtils", "setPasskey returnValue=" + returnValue);
			return true;
		} catch (SecurityException e) {
			BluetoothLog.e("ClsUtils", "setPasskey--SecurityException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("ClsUtils", "setPasskey--IllegalArgumentException");
			e.printStackTrace();

		} catch (Exception e) {
			BluetoothLog.e("ClsUtils", "setPasskey--Exception");
			e.printStackTrace();

		}
		return false;
	}

	// 确认配对
	static public boolean setPairingConfirmation(Class btClass,BluetoothDevice device, boolean isConfirm) {
		try {
			// As with setPin, the result is only logged, and the method returns false only when a failure is caught.
			Method setPairingConfirmation = btClass.getDeclaredMethod("setPairingConfirmation",boolean.class);
			Boolean returnValue = (Boolean) setPairingConfirmation.invoke(device,isConfirm);
			BluetoothLog.e("ClsUtils", "setPairingConfirmation=" + returnValue);
			return true;
		} catch (SecurityException e) {
			BluetoothLog.e("ClsUtils", "setPairingConfirmation--SecurityException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("ClsUtils", "setPairingConfirmation--IllegalArgumentException");
			e.printStackTrace();
		} catch (Exception e) {
			BluetoothLog.e("ClsUtils", "setPairingConfirmation--Exception");
			e.printStackTrace();
		}
		return false;
	}

	static public boolean setRemoteOutOfBandData(Class btClass,BluetoothDevice device,String str) {
		try {
			// The method is looked up and invoked with no arguments. If no such declared method
			// exists, the failure is caught and false is returned.
			Method setRemoteOutOfBandData = btClass.getDeclaredMethod("setRemoteOutOfBandData");
			Boolean returnValue = (Boolean) setRemoteOutOfBandData.invoke(device);
			BluetoothLog.e("ClsUtils", "setRemoteOutOfBandData+" + returnValue);
			return true;
		} catch (SecurityException e) {
			BluetoothLog.e("ClsUtils", "setRemoteOutOfBandData--SecurityException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("ClsUtils", "setRemoteOutOfBandData--IllegalArgumentException");
			e.printStackTrace();
		} catch (Exception e) {
			BluetoothLog.e("ClsUtils", "setRemoteOutOfBandData--Exception");
			e.printStackTrace();
		}
		return false;
	}

	// 取消用户输入
	static public boolean cancelPairingUserInput(Class btClass,
			BluetoothDevice device) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Unlike the catching helpers above, this helper and cancelBondProcess let reflection
		// failures propagate, and they return the hidden method's own result.
		Method createBondMethod = btClass.getMethod("cancelPairingUserInput");
		Boolean returnValue = (Boolean) createBondMethod.invoke(device);
		return returnValue.booleanValue();
	}

	// 取消配对
	static public boolean cancelBondProcess(Class btClass, BluetoothDevice device)
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Method createBondMethod = btClass.getMethod("cancelBondProcess");
		Boolean returnValue = (Boolean) createBondMethod.invoke(device);
		return returnValue.booleanValue();
	}

	static public void printAllInform(Class clsShow) {
		try {
			// 取得所有方法
			Method[] hideMethod = clsShow.getMethods();
			int i = 0;
			for (; i < hideMethod.length; i++) {
				BluetoothLog.e("ClsUtils", "method name=" + hideMethod[i].getName()
						+ ";and the i is:" + i);
			}
			// 取得所有常量
			Field[] allFields = clsShow.getFields();
			for (i = 0; i < allFields.length; i++) {
				BluetoothLog.e("ClsUtils", "Field name=" + allFields[i].getName());
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancels discovery before pairing. enable() only starts turning the adapter on and does not
	 * wait for it. An invalid address is logged and gives false. Otherwise the result is true
	 * when no exception was caught. It does not report whether bonding succeeded, because
	 * createBond's return value is ignored.
	 */
	public static boolean pair(String devAdd, String pinValue) {
		boolean result = false;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothAdapter.cancelDiscovery();
	        if (!bluetoothAdapter.isEnabled()) {
	       	   bluetoothAdapter.enable();
	        }
	        // checkBluetoothAddress accepts only the upper-case, colon-separated form. For
	        // example, "00:11:22:33:AA:BB" passes, but the same address in lower case returns
	        // false here.
	        if (!BluetoothAdapter.checkBluetoothAddress(devAdd)) { // 检查蓝牙地址是否有效
	        	BluetoothLog.w("ClsUtils","devAdd un effient!");
	        	return result;
	        }

		// getRemoteDevice returns a device object for any valid address, whether or not the device
		// is in range.
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(devAdd);
				               
		// setPin catches its own failures, so only an exception rethrown from createBond can reach
		// this branch's catch. The PIN is set both before and after the bond request.
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			try {
				BluetoothLog.e("ClsUtils", "NOT BOND_BONDED");
				ClsUtils.setPin(device.getClass(), device,pinValue);
				ClsUtils.createBond(device.getClass(), device);
				ClsUtils.setPin(device.getClass(), device,pinValue);
				result = true;
			} catch (Exception e) {
				BluetoothLog.w("ClsUtils", "setPiN failed!");
				e.printStackTrace();
			}
		} else {
			// For an already bonded device, createBond is called both before and after setPin.
			BluetoothLog.e("ClsUtils", "HAS BOND_BONDED");
			try {
				ClsUtils.createBond(device.getClass(), device);
				ClsUtils.setPin(device.getClass(), device,pinValue);
				ClsUtils.createBond(device.getClass(), device);
				result = true;

			} catch (Exception e) {
				BluetoothLog.w("ClsUtils", "setPiN failed!");
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public static BluetoothSocket createInsecureRfcommSocketToServiceRecord(Class<?> clazz,BluetoothDevice device,UUID UUID_DEV) throws IllegalAccessException,
    NoSuchMethodException, InvocationTargetException {
		BluetoothLog.w("ClsUtils","ClsUtils--createInsecureRfcommSocketToServiceRecord...");
		// The lookup is by name with a single UUID parameter. Missing methods and platform errors
		// propagate as the declared exceptions.
		Method m = clazz.getMethod("createInsecureRfcommSocketToServiceRecord",new Class[] { UUID.class });
		BluetoothSocket returnValue= (BluetoothSocket) m.invoke(device,UUID_DEV);
		BluetoothLog.w("ClsUtils","ClsUtils--createInsecureRfcommSocketToServiceRecord returnValue:"+returnValue);
		return returnValue;
	}
	
	public static BluetoothSocket createRfcommSocketToServiceRecord(Class<?> clazz,BluetoothDevice device,UUID UUID_DEV) throws IllegalAccessException,
    NoSuchMethodException, InvocationTargetException {
		BluetoothLog.w("ClsUtils","ClsUtils--createRfcommSocketToServiceRecord...");
		// Same pattern as the insecure variant above, but for the secure service-record socket.
		Method m = clazz.getMethod("createRfcommSocketToServiceRecord",new Class[] { UUID.class });
		BluetoothSocket returnValue= (BluetoothSocket) m.invoke(device,UUID_DEV);
		BluetoothLog.w("ClsUtils","ClsUtils--createRfcommSocketToServiceRecord returnValue:"+returnValue);
		return returnValue;
	}
	public static BluetoothSocket createInsecureRfcommSocket(Class<?> clazz,BluetoothDevice device, int mPort) throws IllegalAccessException,
    NoSuchMethodException, InvocationTargetException {
		BluetoothLog.w("ClsUtils","ClsUtils--createInsecureRfcommSocket...");
		// This variant connects by RFCOMM channel number instead of by service UUID, and it is the
		// insecure form.
		Method m = clazz.getMethod("createInsecureRfcommSocket", new Class[] { int.class });
		BluetoothSocket returnValue= (BluetoothSocket) m.invoke(device,mPort);
		BluetoothLog.w("ClsUtils","createInsecureRfcommSocket returnValue:"+returnValue);
		return returnValue;
	}
	
	public static BluetoothSocket createRfcommSocket(Class<?> clazz,BluetoothDevice device, int mPort) throws IllegalAccessException,
    NoSuchMethodException, InvocationTargetException {
		BluetoothLog.w("ClsUtils","ClsUtils--createRfcommSocket...");
		// This is the secure form of the channel-number variant.
		Method m = clazz.getMethod("createRfcommSocket", new Class[] { int.class });
		BluetoothSocket returnValue= (BluetoothSocket) m.invoke(device,mPort);
		BluetoothLog.w("ClsUtils","createRfcommSocket returnValue:"+returnValue);
		return returnValue;
	}
	
	/** 
	 * mode: 
	 * BluetoothAdapter.SCAN_MODE_NONE
	 *		 BluetoothAdapter.SCAN_MODE_CONNECTABLE 
	 *		 BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
	 */  
	public static boolean setScanMode(Class<?> clazz,BluetoothAdapter adapter,int mode,int duration) throws IllegalAccessException,
	NoSuchMethodException, InvocationTargetException {
		// This is the two-argument overload, taking a mode and a duration. The Boolean result is
		// unboxed on return, so a null result would throw NullPointerException.
		Method m = clazz.getMethod("setScanMode", new Class[] { int.class,int.class });
		Boolean returnValue= (Boolean) m.invoke(adapter,mode,duration);
		BluetoothLog.e("ClsUtils","setScanModeMethod returnValue="+returnValue);
		return returnValue;
	}
	
	public static boolean setScanMode(Class<?> clazz,BluetoothAdapter adapter,int mode) throws IllegalAccessException,
	NoSuchMethodException, InvocationTargetException {
		// This is the single-argument overload that sets the mode only.
		Method m = clazz.getMethod("setScanMode", new Class[] { int.class });
		Boolean returnValue= (Boolean) m.invoke(adapter,mode);
		BluetoothLog.e("ClsUtils","setScanModeMethod returnValue="+returnValue);
		return returnValue;
	}
	
	public static int getScanMode(Class<?> clazz,BluetoothAdapter adapter) throws IllegalAccessException,
	NoSuchMethodException, InvocationTargetException {
		Method m = clazz.getMethod("getScanMode");
		// The Integer result is unboxed on return.
		Integer returnValue= (Integer) m.invoke(adapter);
		BluetoothLog.e("ClsUtils","getScanModeMethod returnValue="+returnValue);
		return returnValue;
	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at runtime, so a checked exception passes through
		// without being declared. The RuntimeException return type lets callers write throw
		// sneakyThrow(t), although the method never returns normally.
		throw (T) thrown;
	}
}
