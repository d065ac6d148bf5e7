/*
 * Process-wide entry point for USB fingerprint readers. getInstance creates one shared object.
 * initialize obtains the UsbManager, registers a receiver for permission and attach/detach
 * broadcasts, and scans when needed. refreshDevices requests permission for supported devices that
 * lack it and connects the rest through connectDevice. connectDevice registers each connection
 * with the single TrustFingerDevice in currentDevice, using the first DeviceMatcher that accepts
 * the device. deviceIndexes, deviceNames and currentIndex record that scan; closeAllDev, release
 * and the next scan reset them. The required call order is getInstance, then initialize, then the
 * other methods.
 */
package com.pelnofen.trustfinger.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.pelnofen.trustfinger.common.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrustFinger {
	/**
	 * Used both for the permission PendingIntent built in initialize and for the receiver's
	 * filter, so the two match.
	 */
	static final String USB_PERMISSION_ACTION = "com.pelnofen.trustfinger.USB_PERMISSION";
	/**
	 * Set once in the static block. checkError and currentMethodName read the current stack trace
	 * at this index to name the method being reported.
	 */
	private static int stackDepth = 0;
	private static LogHelper logger;
	private static TrustFinger instance;

	private Context context;
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;
	private boolean opened;
	private String lastSerial;

	/**
	 * The one TrustFingerDevice that holds every registered connection. It is created in
	 * initialize, so release, closeAllDev, openDevice and setDeviceIndex need initialize to have
	 * run first.
	 */
	TrustFingerDevice currentDevice;
	UsbManager usbManager;
	PendingIntent permissionIntent = null;

	TrustFingerDevice activeDevice = null;
	List<String> deviceNames = new ArrayList<String>();

	private List<DeviceMatcher> matchers = new ArrayList<>();
	/**
	 * Each entry is an int[2]: [0] is the slot index from currentDevice.getCurrentIndex(), and [1]
	 * is the numeric serial value, left at 0 when the serial tail is not a number.
	 */
	List<int[]> deviceIndexes = new ArrayList<int[]>();
	int currentIndex = 0;
	DeviceListener deviceListener;
	DeviceOpenListener openListener;

	static {
		// The loop counts frames up to and including the first TrustFinger frame, so if that frame
		// sits at index 2, stackDepth becomes 3. The native libraries behind the native methods
		// load afterwards.
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		for (StackTraceElement element : elements) {
			stackDepth++;
		 	if (element.getClassName().equals(TrustFinger.class.getName())) {
		 		break;
          	}
		}
		System.loadLibrary("TrustFinger");
		System.loadLibrary("TrustFingerAlg");
    }

	private final BroadcastReceiver usbReceiver = new UsbPermissionReceiver(this);

	/**
	 * Matcher order matters: connectDevice registers a device with the first matcher in this list
	 * that accepts it.
	 */
	private TrustFinger(Context context) {
		this.context = context;
		logger = new LogHelper(this.getClass().getSimpleName());
		this.matchers.add(new app.quarerio.usb.UsbQuareRio());
		this.matchers.add(new app.quarerio.usb.UsbQuareRio2());
		this.matchers.add(new app.quarerio.usb.PelnofenScannerDriver());
		this.matchers.add(new app.quarerio.usb.UsbFingerprintDriver());
	}

	public native String getSdkVersion();

	/**
	 * Initial The TrustFinger Class.
	 *
	 * @throws TrustFingerException 失败抛异常
	 */
	public void initialize() throws TrustFingerException {
		// Turns off logging for every LogHelper in the process, including the logger that
		// checkError uses.
		LogHelper.setEnabled(false);
		PackageManager packageManager = this.context.getPackageManager();
		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NO_USB_HOST_FEATURE.toCode()));
		}
		this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
		// The USB service fills the answer in: mutable (named from API 31), and so explicit.
		this.permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(USB_PERMISSION_ACTION)
				.setPackage(this.context.getPackageName()), Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_MUTABLE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(USB_PERMISSION_ACTION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.context.registerReceiver(this.usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.context.registerReceiver(this.usbReceiver, filter);
		}
		this.currentDevice = new TrustFingerDevice();
		// getDeviceCount throws DEVICE_NOT_FOUND when no USB device is attached, so initialize
		// fails in that case. While the index list is empty, any supported device triggers a scan.
		if (this.deviceIndexes.size() != getDeviceCount()) {
			refreshDevices();
		}
	}

	/**
	 * Release The TrustFinger Class.
	 *
	 */
	public void release() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// so release belongs after a successful initialize, once per registration.
		this.context.unregisterReceiver(this.usbReceiver);
		this.currentDevice.closeAll();
		this.deviceIndexes.clear();
		this.currentIndex = 0;
	}

	/**
	 * Open a active Device.
	 *
	 * @param index  current device index
	 * @param deviceOpenListener OpenDeviceListener
	 * @throws TrustFingerException Error
	 */
	public void openDevice(int[] index, DeviceOpenListener deviceOpenListener) throws TrustFingerException {
		// index needs at least two slots. When the index list holds the supported devices,
		// this reports the current index and its serial number value and selects that device.
		// Otherwise it rescans and calls openSuccess only if some device got connected.
		synchronized (this) {
			this.openListener = deviceOpenListener;
			// The fast path needs every supported device to be indexed, and getDeviceCount may
			// throw here. Example: with two devices indexed and currentIndex 1, index[0] becomes 1
			// and index[1] gets the serial value stored for entry 1.
			if (this.deviceIndexes.size() > 0 && this.deviceIndexes.size() == getDeviceCount()) {
				int[] activeIndex = this.deviceIndexes.get(this.currentIndex);
				index[0] = this.currentIndex;
				index[1] = activeIndex[1];
				this.currentDevice.selectDevice(index[0]);
				this.activeDevice = this.currentDevice;
				this.openListener.openSuccess(this.activeDevice);
			} else {
				// After the scan, activeDevice is the last device connected. Devices that were
				// only asked for permission are not connected by this call.
				refreshDevices();
				if (this.deviceIndexes.size() > 0) {
					this.openListener.openSuccess(this.activeDevice);
				}
			}
		}
	}

	/**
	 * Current Device Index.
	 *
	 * @return Current Device Index
	 */
	public int getCurrentDevIndex() {
		return this.currentIndex;
	}

	/**
	 * all Device Index List.
	 *
	 * @return index pairs of the connected devices
	 */
	public List<int[]> getDeviceIndexList() {
		// Returns the internal list itself, which refreshDevices, closeAllDev and release clear or
		// refill.
		return this.deviceIndexes;
	}

	/**
	 * Get Device List
	 *
	 * @return 设备列表
	 */
	public List<String> getDeviceList() {
		return this.deviceNames;
	}

	/**
	 * Get Device Index Count
	 *
	 * @return Index Count
	 */
	public int getDeviceIndexCount() {
		return this.deviceIndexes.size();
	}

	/**
	 * Get Device Count
	 *
	 * @return number of supported devices
	 * @throws TrustFingerException 异常
	 */
	public int getDeviceCount() throws TrustFingerException {
		// Counts attached devices that any matcher accepts, whether or not permission is granted.
		// No USB devices at all throws, while attached devices that are all unsupported return 0.
		if (this.usbManager == null) {
			checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_INITIALIZED.toCode()));
		}

		HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
		if (deviceList.size() == 0) {
			checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_FOUND.toCode()));
		}

		int kinds = 0;
		for (UsbDevice device : deviceList.values()) {
			if (isSupportedDevice(device)) {
				kinds++;
			}
		}

		return kinds;
	}

	/**
	 * Close All Devices.
	 *
	 */
	public void closeAllDev() {
		// Performs the same reset as release, but the broadcast receiver stays registered.
		this.currentDevice.closeAll();
		this.deviceIndexes.clear();
		this.currentIndex = 0;
	}

	/**
	 * Select a Device by Index.
	 *
	 * @param deviceIndex device index
	 */
	public void setDeviceIndex(int deviceIndex) {
		// This index also picks the deviceIndexes entry that openDevice's fast path reads.
		this.currentIndex = deviceIndex;
		this.currentDevice.selectDevice(deviceIndex);
	}

	/**
	 * Set Callback Listener.
	 *
	 * @param listener 接口
	 */
	public void setDeviceListener(DeviceListener listener) {
		this.deviceListener = listener;
	}

	final TrustFingerDevice connectDevice(int[] deviceIndex, UsbDevice device) throws TrustFingerException {
		// UsbManager.openDevice returns null when the connection cannot be opened, and that null
		// becomes DEVICE_GET_CONNECTION_FAIL.
		UsbDeviceConnection connection = this.usbManager.openDevice(device);
		if (connection == null) {
			checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
		}

		for (DeviceMatcher matcher:matchers){
			if (matcher.isSupportedDevice(device)){
				this.currentDevice.registerDevice(device, matcher, connection);
				break;
			}
		}

		deviceIndex[0] = this.currentDevice.getCurrentIndex();
		return this.currentDevice;
	}

	final void refreshDevices() throws TrustFingerException {
		Log.i("TrustFinger", "ManageArraySize:" + this.currentDevice.getDeviceCount() + ",mDeviceIndex.size():" + this.deviceIndexes.size());
		// Existing connections are closed only when some are registered, and the index list and
		// currentIndex are reset together with them.
		if (this.currentDevice.getDeviceCount() > 0) {
			this.currentDevice.closeAll();
			this.deviceIndexes.clear();
			this.currentIndex = 0;
		}

		this.deviceNames.clear();
		HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
		if (deviceList.size() == 0) {
			checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_FOUND.toCode()));
		}

		for (UsbDevice device : deviceList.values()) {
			if (isSupportedDevice(device)) {
				// Devices lacking permission get a request through permissionIntent and are
				// skipped in this pass.
				if (!this.usbManager.hasPermission(device)) {
					this.usbManager.requestPermission(device, this.permissionIntent);
				} else {
					int[] deviceIndex = new int[2];
					this.activeDevice = connectDevice(deviceIndex, device);
					String serial = this.activeDevice.getDeviceDescription().getSerialNumber();
					// The first six serial characters are dropped and the rest is parsed, so
					// "ABCDEF001234" gives 1234. A serial shorter than six characters throws
					// StringIndexOutOfBoundsException, and a non-numeric tail leaves [1] at 0.
					String cSubSerial = serial.substring(6, serial.length());
					try {
						deviceIndex[1] = Integer.parseInt(cSubSerial);
					} catch (NumberFormatException e) {
						System.out.println(e);
					}
					this.deviceIndexes.add(deviceIndex);
					// currentIndex ends at the slot of the last device connected in the scan.
					this.currentIndex = deviceIndex[0];
					String deviceName = this.activeDevice.getDeviceDescription().getProductModel() + "-"
							+ this.activeDevice.getDeviceDescription().getSerialNumber();
					// Names join the model and serial with "-", and each name is added only once.
					if (!this.deviceNames.contains(deviceName)) {
						this.deviceNames.add(deviceName);
					}
				}
			}
		}

	}

	/**
	 * Code 0 means success. An unknown non-zero code is logged with the method name found at
	 * stackDepth and thrown as UNKNOW_TYPE.
	 */
	private static void checkError(TrustFingerError error) throws TrustFingerException {
		if (error.code != 0) {
			TrustFingerException.Type errType = TrustFingerException.Type.fromCode(error.code);
			if (errType == null) {
				String msg = Thread.currentThread().getStackTrace().length > stackDepth ? Thread.currentThread().getStackTrace()[stackDepth].getMethodName() : "?";
				logger.logError(msg + ": unrecognized error code(" + error.code + ") returned from native code");

				errType = TrustFingerException.Type.UNKNOW_TYPE;
			}

			throw new TrustFingerException(errType);
		}
	}

	private static void logError(String msg) {
		logger.logError(msg);
	}

	private boolean isSupportedDevice(UsbDevice device) {
		for (DeviceMatcher matcher:matchers){
			if (matcher.isSupportedDevice(device)){
				return true;
			}
		}

		return false;
	}

	/**
	 * Like refreshDevices, but it only requests missing permissions: nothing is connected and
	 * deviceNames is left unchanged.
	 */
	private void resetDevices() throws TrustFingerException {
		if (this.currentDevice.getDeviceCount() > 0) {
			this.currentDevice.closeAll();
			this.deviceIndexes.clear();
			this.currentIndex = 0;
		}

		HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
		if (deviceList.size() == 0) {
			checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_FOUND.toCode()));
		}

		for (UsbDevice device : deviceList.values()) {
			if (isSupportedDevice(device) && !this.usbManager.hasPermission(device)) {
				this.usbManager.requestPermission(device, this.permissionIntent);
			}
		}

	}

	private static String currentMethodName() {
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		return elements.length > stackDepth ? elements[stackDepth].getMethodName() : "?";
	}

	/**
	 * 获取指纹算法库版本
	 *
	 * @return 返回版本
	 */
	public static String getFingerprintAlgorithmVer() {
		return "Pelnofen Bione libminexiii_pelnofen_0011";
	}


	/**
	 * Get TrustFinger Instance.
	 *
	 * @param context  Application
	 * @return TrustFinger Instanse
	 * @throws TrustFingerException Error
	 */
	public static TrustFinger getInstance(Context context) throws TrustFingerException {
		if (context == null) {
			checkError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
		}

		// Only the first call's context is kept; later calls return the same object even when
		// given a different context.
		if (instance == null) {
			instance = new TrustFinger(context);
		}

		return instance;
	}
}
