/*
 * Drives a Bluetooth LE pillow device from scanning and connecting through a request/response
 * protocol that uses DataPacket framing over one write characteristic and one notify
 * characteristic. Most public calls check the connection and then run on a new thread. That thread
 * calls the synchronized sendPacket, which builds a framed packet, writes it in chunks and blocks
 * on a shared queue for the reply carrying the same head sequence. Incoming notifications are
 * parsed byte by byte in the GATT callback: replies go into that queue, while device reports
 * become a low-power broadcast or realtime and raw-data callbacks. Results reach callers through
 * ResultCallback tagged with a Method, and connection changes are announced to registered
 * listeners.
 */
package com.renledex.pillowsdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.renledex.pillowsdk.bluetooth.DataPacket.BasePacket;
import com.renledex.pillowsdk.bluetooth.DataPacket.DeviceStatus.DeviceStatusItem;
import com.renledex.pillowsdk.bluetooth.DataPacket.DeviceStatusType;
import com.renledex.pillowsdk.bluetooth.DataPacket.HistoryQuery;
import com.renledex.pillowsdk.bluetooth.DataPacket.HistoryQueryType;
import com.renledex.pillowsdk.bluetooth.DataPacket.LoginType;
import com.renledex.pillowsdk.bluetooth.DataPacket.MonitorType;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgDeviceStatusReport;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgDeviceVersionResponse;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgGetDevicePowerStatusResponse;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgGetDeviceProductInfo;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgHistoryDownRequest;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgHistoryDownResponse;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgHistoryQueryRequest;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgHistoryQueryResponse;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgLoginRequest;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgLoginResponse;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgLogoutRequest;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgNoticeReport;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgRawDataResponse;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgRealUpReport;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgSetAlarmTimePacket;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgSetSamplingRequest;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgSetSleepRemindRequest;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgUpgradeRequest;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgUpgradeResponse;
import com.renledex.pillowsdk.bluetooth.DataPacket.NoticeType;
import com.renledex.pillowsdk.bluetooth.DataPacket.PacketBody;
import com.renledex.pillowsdk.bluetooth.DataPacket.PacketHead;
import com.renledex.pillowsdk.bluetooth.DataPacket.PacketMsgType;
import com.renledex.pillowsdk.bluetooth.DataPacket.PacketType;
import com.renledex.pillowsdk.bluetooth.DataPacket.SamplingStatusType;
import com.renledex.pillowsdk.bluetooth.DataPacket.StructureDesc;
import com.renledex.pillowsdk.bluetooth.DataPacket.UpdateDetail;
import com.renledex.pillowsdk.bluetooth.DataPacket.UpdateMsgType;
import com.renledex.pillowsdk.bluetooth.DataPacket.UpdateSummary;
import com.renledex.pillowsdk.bluetooth.DataPacket.UpgradeStatus;
import com.renledex.pillowsdk.bluetooth.DataPacket.Version;
import com.renledex.pillowsdk.domain.BleDevice;
import com.renledex.pillowsdk.domain.Detail;
import com.renledex.pillowsdk.domain.RealTimeData;
import com.renledex.pillowsdk.domain.Summary;
import com.renledex.pillowsdk.interfs.BleScanListener;
import com.renledex.pillowsdk.interfs.BleStateChangedListener;
import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.RawDataCallback;
import com.renledex.pillowsdk.interfs.RawDataProCallback;
import com.renledex.pillowsdk.interfs.RealtimeDataCallback;
import com.renledex.pillowsdk.interfs.ResultCallback;
import com.renledex.pillowsdk.interfs.UpgradeCallback;
import com.renledex.pillowsdk.util.SleepUtil;
import com.renledex.xiangshui.jni.AlgorithmUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 枕头帮助类
 *
 */
public class PillowHelper{
	/**
	 * Context kept from the first getInstance call; used for system services, connectGatt and the
	 * low-power broadcast.
	 */
	private Context mContext;
	
	/**
	 * Null on hardware without Bluetooth; isBluetoothOpen and disconnect both treat null as off.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Milliseconds a public scan runs before stopScanTask ends it.
	 */
	private final static int SCAN_PERIOD = 5000;
	/**
	 * Counted from connDevice until onServicesDiscovered cancels connectTimeoutTask.
	 */
	private final static int CONNECT_TIMEOUT = 12000;//超时时间12秒
	/**
	 * Stops a second LE scan from starting; set and cleared on the short-lived scan threads.
	 */
	private boolean mScanning;
	/**
	 * Replaced on every scan, including by the internal listener that connDevice(ResultCallback)
	 * installs.
	 */
	private BleScanListener bleScanListener;
	/**
	 * Set by seeRealtimeData before the device confirms; nothing in this class clears it.
	 */
	private RealtimeDataCallback realtimeDataCallback;
	/**
	 * Set by seeRawData; callbackRawData does nothing while it is null.
	 */
	private RawDataCallback rawDataCallback;
	
	// SDK定义的常量
	public final static int STATE_DISCONNECTED = 0;
	public final static int STATE_CONNECTING = 1;
	public final static int STATE_CONNECTED = 2;
	
	/**
	 * Moves to CONNECTING in connDevice and to CONNECTED only after service discovery, and is
	 * reset on disconnect.
	 */
	private int mConnectState = STATE_DISCONNECTED;// 连接上服务的状态
	/**
	 * GATT callbacks compare against this handle to ignore events from older connections; once it
	 * is null, every later write fails.
	 */
	private BluetoothGatt mBluetoothGatt;// 与蓝牙通信接口
	/**
	 * Found during service discovery; every outgoing chunk is written through it.
	 */
	private BluetoothGattCharacteristic gcWrite;
	/**
	 * Changes on this characteristic feed the packet parser in onCharacteristicChanged.
	 */
	private BluetoothGattCharacteristic gcNotify;
	
	// 服务及特征值UUID
	private final static UUID BLE_WRITE_SERVER_UUID = UUID
			.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");// 写UUID服务号
	private final static UUID BLE_WRITE_UUID = UUID
			.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");// 写UUID特征值
	private final static UUID BLE_NOTIFY_SERVER_UUID = UUID
			.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");// 用来通知UUID服务号
	private final static UUID BLE_NOTIFY_UUID = UUID
			.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");// 用来通知的UUID
	/**
	 * setCharacteristicNotification writes ENABLE_NOTIFICATION_VALUE into this descriptor of
	 * gcNotify.
	 */
	private final static UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Action of the broadcast sent for each DEV_LOW_POWER item in a device status report.
	 */
	public static final String ACTION_LOW_POWER = "com.renledex.pillowsdk.Device_LowPower";
	
	// 接收数据队列
    private final static BlockingQueue<DataPacket> receivePacketQueue = new LinkedBlockingQueue<DataPacket>(100);
    
    /**
     * Called in insertion order on whatever thread changes the state; addBleStateChangedListener
     * refuses null and duplicate entries.
     */
    private ArrayList<BleStateChangedListener> bleStateListeners = new ArrayList<BleStateChangedListener>();
    
    private static PillowHelper instance;
    
    /**
     * Empty array used only as the monitor that guards creation of the singleton.
     */
    private static final byte[] mLock = new byte[0];
    
	/**
	 * Double-checked creation; only the first caller's context is kept and later arguments are
	 * ignored. The Handler field uses the no-argument constructor, so the first call must come
	 * from a thread that has a Looper.
	 */
	public static PillowHelper getInstance(Context context){
		if(instance == null){
			synchronized (mLock) {
				if(instance == null){
					instance = new PillowHelper(context);
				}
			}
		}
		return instance;
	}
	
	private PillowHelper(Context context){
		this.mContext = context;
		
		// 初始化 Bluetooth adapter, 通过蓝牙管理器得到一个参考蓝牙适配器
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		// Adapter may be null here; later code reaches it only after isBluetoothOpen or a null
		// check.
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}
	
	/**
	 * Bound to the Looper of the thread that created the singleton; only stopScanTask and
	 * connectTimeoutTask are posted, so they run on that thread.
	 */
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 是否支持蓝牙
	 * @return
	 */
	public boolean isSupportBle(){
		// Checks the phone's feature flag only, not whether Bluetooth is switched on.
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	/**
	 * 判断手机蓝牙是否打开
	 * @return
	 */
	public boolean isBluetoothOpen(){
		if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
			return true;
		}
		return false;
	}
	
	/**
	 * 打开蓝牙
	 * @return
	 */
	public void openBluetooth(){
		// enable() only starts the switch-on and returns, so isBluetoothOpen can still be false
		// right after this call.
		if(!isBluetoothOpen()){
			if(mBluetoothAdapter != null){
				mBluetoothAdapter.enable();
			}
		}
	}
	
	/**
	 * 获取设备连接状态
	 */
	public int getConnectState(){
		return mConnectState;
	}
	
	/**
	 * 增加蓝牙状态变化监听器
	 * @param l
	 */
	public void addBleStateChangedListener(BleStateChangedListener l){
		// contains compares with equals, so adding an equal listener a second time has no effect.
		if(l != null && !bleStateListeners.contains(l)){
			bleStateListeners.add(l);
		}
	}
	
	/**
	 * 移除蓝牙状态变化监听器
	 * @param l
	 */
	public void removeBleStateChangedListener(BleStateChangedListener l){
		bleStateListeners.remove(l);
	}
	
	/**
	 * Runs on the caller's thread: a connecting thread, the GATT callback thread, or the handler
	 * thread when the connection times out.
	 */
	private void onBleStateChanged(int state){
		for(BleStateChangedListener l : bleStateListeners){
			l.onStateChanged(state);
		}
	}
	
	/**
	 * 服务是否已连接
	 * 
	 * @return
	 */
	private boolean checkConnect() {
		// Only STATE_CONNECTED counts, so every command is refused while a connection is still
		// being set up.
		if (getConnectState() != STATE_CONNECTED) {
			return false;
		}
		return true;
	}
	
	/**
	 * 扫描设备<br>
	 * 扫描5秒
	 */
	public void scanBleDevice(BleScanListener bleScanListener){
		// Stored in the shared field, so the listener set last receives all scan events, including
		// those of a scan already running.
		this.bleScanListener = bleScanListener;
		scanBleDevice(SCAN_PERIOD);
	}
	
	/**
	 * 扫描设备
	 * @param scanTime
	 * 			扫描时间(毫秒)
	 */
	private void scanBleDevice(final int scanTime) {
		// Runs on a new thread so callers never block; when Bluetooth is off the listener gets
		// onBleScanFinish without onBleScanStart.
		new Thread(){
			public void run() {
				if (isBluetoothOpen()) {
					// A call made while scanning does nothing, not even onBleScanStart, and keeps
					// the first scan's end time.
					if(!mScanning){
						mScanning = true;
						if(bleScanListener != null){
							bleScanListener.onBleScanStart();
						}
						// 启动关闭扫描服务
						handler.postDelayed(stopScanTask, scanTime);
						// Results arrive in mLeScanCallback until stopScanTask fires after
						// scanTime ms or stopScan is called earlier.
						mBluetoothAdapter.startLeScan(mLeScanCallback);
					}
				} else{
					if(bleScanListener != null){
						bleScanListener.onBleScanFinish();
					}
				}
			};
		}.start();
	}
	
	/**
	 * 停止扫描
	 */
	public void stopScan(){
		// Both the timer and an early stop from a listener come through here; mScanning makes the
		// later one do nothing, so onBleScanFinish fires once per scan.
		new Thread(){
			public void run() {
				if (mScanning) {
					mScanning = false;
					// Cancels the pending timer so an early stop is not followed by a second one.
					handler.removeCallbacks(stopScanTask);
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					if(bleScanListener != null){
						bleScanListener.onBleScanFinish();
					}
				}
			};
		}.start();
	}
	
	// 关闭在规定时间扫描的服务
	private final Runnable stopScanTask = new Runnable() {
		@Override
		public void run() {
			// Runs on the handler thread; stopScan then moves the work to its own thread.
			stopScan();
		}
	};
	
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// The name comes from the advertisement record; device.getName() is kept only as
			// modelName. Records without a name of at least 12 characters are ignored.
			String deviceOriginalName = SleepUtil.getBleDeviceName(0xFF, scanRecord);
			String deviceName = null;
			if(deviceOriginalName == null || deviceOriginalName.length() < 12) {
				return;
			}
			
			if(deviceOriginalName.length() == 12) {
				// A 12-character name gets its first two characters upper-cased and a dash after
				// them, e.g. "ab1234567890" becomes "AB-1234567890"; longer names pass unchanged.
				deviceName = deviceOriginalName.substring(0, 2).toUpperCase() + "-" + deviceOriginalName.substring(2);
			} else {
				deviceName = deviceOriginalName;
			}
			// Only names that SleepUtil.checkPillow accepts are reported, and the same device is
			// reported again for each advertisement it sends.
			if (!SleepUtil.checkPillow(deviceName)) {
				return;
			}
			
			if(bleScanListener != null){
				BleDevice bleDevice = new BleDevice();
				// deviceId is later sent as bytes in the login request, so it holds the normalized
				// name.
				bleDevice.deviceId = deviceName;
				bleDevice.deviceName = deviceName;
				bleDevice.modelName = device.getName();
				bleDevice.address = device.getAddress();
				bleScanListener.onBleScan(bleDevice);
			}
		}
	};
	
	/**
	 * Callback of the connection in progress; read by connectTimeoutTask or by
	 * onServicesDiscovered, whichever runs first.
	 */
	private ResultCallback connectCB;
	
	/**
	 * Null callbacks are skipped, so callers may pass null when they only want the side effect.
	 */
	private void callbackResult(Method method, Object result, ResultCallback cb){
		if(cb != null){
			cb.onResult(method, result);
		}
	}
	
	private void callbackRealtimeData(RealTimeData realTimeData){
		if(realtimeDataCallback != null){
			realtimeDataCallback.handleRealtimeData(realTimeData);
		}
	}
	
	private void callbackRawData(int[] values){
		if(rawDataCallback != null) {
			// Runs on the GATT callback thread for every raw packet and uses the native filter
			// state that seeRawData set up with filterInit.
			float[] filterResult = AlgorithmUtils.filterParse(values, controlFlag);
			float[][] f = new float[values.length][3];
			for(int i = 0; i < values.length; i++) {
				float[] o = new float[3];
				// filterResult holds five floats per input sample and each output row takes
				// indexes 1, 0 and 4 of its group, e.g. sample 2 reads filterResult[11], [10] and
				// [14].
				o[0] = filterResult[i * 5 + 1];
				o[1] = filterResult[i * 5];
				o[2] = filterResult[i * 5 + 4];
				f[i] = o;
			}
			rawDataCallback.handleRawData(f);
			// A RawDataProCallback receives the unfiltered ints as well, after the filtered rows.
			if(rawDataCallback instanceof RawDataProCallback) {
				RawDataProCallback rawDataProCallback = (RawDataProCallback)rawDataCallback;
				rawDataProCallback.proRawData(values);
			}
		}
	}
	
	/**
	 * 连接设备(扫描一个设备就去连接它)
	 * @param cb
	 */
	public void connDevice(final ResultCallback cb){
		// Scans for up to SCAN_PERIOD ms and connects to the first pillow seen; when none is
		// found, or Bluetooth is off, onBleScanFinish passes null and cb receives false.
		scanBleDevice(new BleScanListener() {
			BleDevice bleDevice = null;
			
			@Override
			public void onBleScanStart() {}
			
			@Override
			public void onBleScanFinish() {
				connDevice(bleDevice, cb);
			}
			
			@Override
			public void onBleScan(BleDevice device) {
				// Keeps the last device reported before the stop takes effect, since
				// advertisements can still arrive meanwhile.
				bleDevice = device;
				stopScan();// 扫描成功，直接停止扫描
			}
		});
	}
	
	/**
	 * 连接设备
	 */
	public void connDevice(final BleDevice bleDevice, final ResultCallback cb){
		// Fails at once with false, with no state change and no listener event.
		if(bleDevice == null || !isBluetoothOpen()){
			callbackResult(Method.CONNECT_DEVICE, false, cb);
			return;
		}
		
		if(mConnectState == STATE_CONNECTED){
			callbackResult(Method.CONNECT_DEVICE, true, cb);
			return;
		}else if(mConnectState == STATE_CONNECTING){
			return;
		}
		
				// The callback and CONNECTING state are set before the timer and connectGatt, so
				// both completion paths find them.
				connectCB = cb;
				mConnectState = STATE_CONNECTING;
				onBleStateChanged(mConnectState);
				
				// 超时，连接失败的处理
				handler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT);
				
				// 连接到GATT服务
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bleDevice.address);
				// autoConnect is false; progress arrives in mGattCallback and success is reported
				// only after services are discovered.
				mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
	}
	
	/**
	 * 登陆设备
	 * @param bleDevice
	 * @param bedId
	 * @param cb
	 */
	public void loginDevice(final BleDevice bleDevice, final int bedId, final ResultCallback cb){
		// bedId must be positive and the link fully connected; failing these checks reports false
		// without touching the connection.
		if(bleDevice == null || bedId <= 0 || !checkConnect()){
			callbackResult(Method.LOGIN, false, cb);
			return;
		}
		
		new Thread(){
			public void run() {
				boolean loginRes = false;
				
				// 得到当前时间
				int timestamp = (int) (System.currentTimeMillis() / 1000 & 0xFFFFFFFF);
				
				// Up to six attempts 20 ms apart, each waiting the default 1000 ms for a reply.
				short tryTimes = 6;
				// 字段2：bedId，字段3：时区偏移(秒)
				StructureDesc desc = new StructureDesc(new StructureDesc.FieldDesc[] { 
						new StructureDesc.FieldDesc(LoginType.LOGIN_MEMBER_ID, (byte) 4), 
						new StructureDesc.FieldDesc(LoginType.LOGIN_TIMEZONE, (byte) 4) });
				// values is filled in the same order as desc's fields, so the request body lines
				// up with the field list.
				Object[] values = new Object[desc.descs.length];
				for (int i = 0; i < values.length; i++) {
					switch (desc.descs[i].type) {
					case LoginType.LOGIN_MEMBER_ID:
						values[i] = bedId;
						break;
					case LoginType.LOGIN_TIMEZONE:
						// Hours from getTimeZone times 3600, e.g. 8 gives 28800 seconds and 5.5
						// gives 19800.
						values[i] = (int) (SleepUtil.getTimeZone() * 60.0F * 60.0F);
						break;
					default:
						break;
					}
				}
				
				// 数据包对象
				BasePacket content = new MsgLoginRequest(bleDevice.deviceId.getBytes(), timestamp, desc, values);
				
				// 发送登录指令
				for(int i = 0; i < tryTimes; i++){
					// A reply counts only with retCode 0; null means the write failed or no
					// matching reply came in time.
					MsgLoginResponse loginData = (MsgLoginResponse)sendPacket(PacketType.FA_REQUEST, PacketMsgType.MSG_LOGIN, content);
					if(loginData != null && loginData.retCode == 0) {
						loginRes = true;
						break;
					}
					SystemClock.sleep(20);
				}
				
				// 发不成功，则断开
				if(!loginRes){
					// The link is dropped on login failure, so listeners see STATE_DISCONNECTED
					// before cb receives false.
					disconnect();
				}
				callbackResult(Method.LOGIN, loginRes, cb);
			};
		}.start();
	}
	
	/**
	 * Posted by connDevice and removed only in onServicesDiscovered; if setup never completes this
	 * disconnects and reports false to connectCB.
	 */
	private Runnable connectTimeoutTask = new Runnable() {
		@Override
		public void run() {
			disconnect();
			callbackResult(Method.CONNECT_DEVICE, false, connectCB);
		}
	};

	/**
	 * 关闭连接
	 */
	public void disconnect(){
		// With no GATT handle this returns without changing state or notifying listeners.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt.disconnect();
		// Once the handle is null, later callbacks for it fail the gatt != mBluetoothGatt check,
		// so the state change is announced here instead.
		mBluetoothGatt = null;
		mConnectState = STATE_DISCONNECTED;
		onBleStateChanged(mConnectState);
	}
	
	/**
	 * 登出设备
	 * @param cb
	 */
	public void logout(final ResultCallback cb){
		if (!checkConnect()) {
			callbackResult(Method.LOGOUT, false, cb);
			return;
		}
		new Thread(){
			public void run() {
				boolean logoutRes = false;
				// 得到当前时间
				int timestamp = (int) (System.currentTimeMillis() / 1000 & 0xFFFFFFFF);
				// 发送登出指令
				BasePacket content = new MsgLogoutRequest(timestamp);
				// The logout reply is read through the login reply class, and only retCode is
				// checked.
				DataPacket.MsgLoginResponse logoutData = (DataPacket.MsgLoginResponse) sendPacket(PacketType.FA_REQUEST,
						PacketMsgType.MSG_LOGOUT, content);
				if (logoutData != null && logoutData.retCode == 0) {
					logoutRes = true;
				}
				callbackResult(Method.LOGOUT, logoutRes, cb);
			};
		}.start();
	}
	
	/**
	 * 获得设备状态
	 */
	public void getDeviceStatus(final ResultCallback cb){
		// Reports -1 when not connected or without a valid reply, 1 while the device is sampling
		// and 0 for any other sampling status.
		if(!checkConnect()){
			callbackResult(Method.GET_DEVICE_STATUS, -1, cb);
			return;
		}
		new Thread(){
			public void run() {
				int deviceStatus = -1;
				BasePacket content = new BasePacket();
				DataPacket.MsgGetSamplingResponse getSamplingData = (DataPacket.MsgGetSamplingResponse) sendPacket(PacketType.FA_REQUEST,
						PacketMsgType.MSG_DEVICE_GET_SAMPLING, content);
				if(getSamplingData != null && getSamplingData.retCode == 0){
					if(getSamplingData.status == SamplingStatusType.SAMPLING_ING){
						deviceStatus = 1;
					} else {
						deviceStatus = 0;
					}
				}
				callbackResult(Method.GET_DEVICE_STATUS, deviceStatus, cb);
			};
		}.start();
	}
	
	/**
	 * Blocking helper for startCollect and stopCollect; it waits up to a second for the reply, so
	 * it is called off the main thread.
	 */
	private boolean setDeviceStatus(byte state) {
		if (!checkConnect()) {
			return false;
		}
		// 得到当前时间
		int timestamp = (int) (System.currentTimeMillis() / 1000 & 0xFFFFFFFF);
		// The request carries the current time in seconds together with the wanted sampling state.
		BasePacket content = new MsgSetSamplingRequest(timestamp, state);
		DataPacket.MsgResultCodeResponse setSamplingData = (DataPacket.MsgResultCodeResponse) sendPacket(PacketType.FA_REQUEST,
				PacketMsgType.MSG_DEVICE_SET_SAMPLING, content);
		// retCode 0 is the only success.
		if (setSamplingData != null && setSamplingData.retCode == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 开始数据采集
	 * @param cb
	 */
	public void startCollect(final ResultCallback cb){
		if(!checkConnect()){
			callbackResult(Method.START_COLLECT, false, cb);
			return;
		}
		new Thread(){
			public void run() {
				boolean res = setDeviceStatus(SamplingStatusType.SAMPLING_ING);
				callbackResult(Method.START_COLLECT, res, cb);
			};
		}.start();
	}
	
	/**
	 * 停止数据采集
	 * @param cb
	 */
	public void stopCollect(final ResultCallback cb){
		if(!checkConnect()){
			callbackResult(Method.STOP_COLLECT, false, cb);
			return;
		}
		new Thread(){
			public void run() {
				boolean res = setDeviceStatus(SamplingStatusType.SAMPLING_NONE);
				callbackResult(Method.STOP_COLLECT, res, cb);
			};
		}.start();
	}
	
	/**
	 * 查看实时数据
	 * @param cb
	 */
	public void seeRealtimeData(final RealtimeDataCallback cb){
		// RealtimeDataCallback is passed where a ResultCallback is expected, so it receives the
		// success flag as well. It is stored before the device answers, so reports may arrive
		// before that result.
		if(!checkConnect()){
			callbackResult(Method.SEE_REALTIME_DATA, false, cb);
			return;
		}
		realtimeDataCallback = cb;
		
		new Thread(){
			public void run() {
				// 发送打开实时数据指令
				MsgNoticeReport.NoticeItem item = new MsgNoticeReport.NoticeItem(NoticeType.NOTICE_GEBIN_REAL);
				BasePacket content = new MsgNoticeReport(item);
				DataPacket.MsgResultCodeResponse openRealData = (DataPacket.MsgResultCodeResponse) sendPacket(PacketType.FA_POST,
						PacketMsgType.MSG_NOTICE, content);
				boolean res = false;
				if(openRealData != null && openRealData.retCode == 0){
					res = true;
				}
				callbackResult(Method.SEE_REALTIME_DATA, res, cb);
			};
		}.start();
	}
	
	/**
	 * 关闭实时数据
	 */
	public void closeRealtimeData(final ResultCallback cb){
		if(!checkConnect()){
			callbackResult(Method.CLOSE_REALTIME_DATA, false, cb);
			return;
		}
		
		new Thread(){
			public void run() {
				// 发送关闭实时数据指令
				boolean res = false;
				// Same exchange as seeRealtimeData with the end notice; the stored realtime
				// callback is left as it is.
				MsgNoticeReport.NoticeItem item = new MsgNoticeReport.NoticeItem(NoticeType.NOTICE_END_REAL);
				BasePacket content = new MsgNoticeReport(item);
				DataPacket.MsgResultCodeResponse closeRealData = (DataPacket.MsgResultCodeResponse) sendPacket(PacketType.FA_POST,
						PacketMsgType.MSG_NOTICE, content);
				
				if(closeRealData != null && closeRealData.retCode == 0){
					res = true;
				}
				callbackResult(Method.CLOSE_REALTIME_DATA, res, cb);
			};
		}.start();
	}
	
	/**
	 * Passed to every filterParse call; nothing in this class assigns it, so it stays 0.
	 */
	private static int controlFlag = 0;
	
	/**
	 * 查看原始数据
	 * @param cb
	 */
	public void seeRawData(final RawDataCallback cb){
		if(!checkConnect()){
			callbackResult(Method.SEE_RAW_DATA, false, cb);
			return;
		}
		// Stored before the device answers, like the realtime callback.
		rawDataCallback = cb;
		new Thread(){
			public void run() {
				// 发送打开原始数据
				boolean res = false;
				MsgNoticeReport.NoticeItem item = new MsgNoticeReport.NoticeItem(NoticeType.NOTICE_GEBIN_REAL_RAW);
				BasePacket content = new MsgNoticeReport(item);
				DataPacket.MsgResultCodeResponse openRawData = (DataPacket.MsgResultCodeResponse) sendPacket(PacketType.FA_POST,
						PacketMsgType.MSG_NOTICE, content);
				if(openRawData != null && openRawData.retCode == 0){
					// The native filter is set up only after the device accepts the request; a
					// refused or unanswered request leaves it untouched.
					AlgorithmUtils.filterInit();
					res = true;
				}
				callbackResult(Method.SEE_RAW_DATA, res, cb);
			};
		}.start();
	}
	
	/**
	 * 关闭原始数据
	 */
	public void closeRawData(final ResultCallback cb){
		if(!checkConnect()){
			callbackResult(Method.CLOSE_RAW_DATA, false, cb);
			return;
		}
		new Thread(){
			public void run() {
				// 发送关闭原始数据(即指枕头上传的原始数据)
				boolean res = false;
				MsgNoticeReport.NoticeItem item = new MsgNoticeReport.NoticeItem(NoticeType.NOTICE_END_REAL_RAW);
				BasePacket content = new MsgNoticeReport(item);
				DataPacket.MsgResultCodeResponse closeRawData = (DataPacket.MsgResultCodeResponse) sendPacket(PacketType.FA_POST,
						PacketMsgType.MSG_NOTICE, content);
				if(closeRawData != null && closeRawData.retCode == 0){
					// Mirrors seeRawData: the filter is released only when the device acknowledges
					// the stop.
					AlgorithmUtils.filterEnd();
					res = true;
				}
				callbackResult(Method.CLOSE_RAW_DATA, res, cb);
			};
		}.start();
	}
	
	/**
	 * 查询历史记录概要数据
	 */
	public void queryHistorySummary(final int startTime, final int endTime, final ResultCallback cb){
		// Runs the blocking query on a new thread; the callback receives the list or null.
		new Thread(){
			public void run() {
				ArrayList<Summary> list = queryHistorySummary(startTime, endTime);
				callbackResult(Method.QUERY_HISTORY_SUMMARY, list, cb);
			};
		}.start();
	}
	
	/**
	 * 查询历史记录概要数据
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	public ArrayList<Summary> queryHistorySummary(int startTime, int endTime){
		// Returns null when not connected or when all five attempts get no reply, and an empty
		// list when the reply holds no summaries.
		ArrayList<Summary> list = null;
		
		if (!checkConnect()) {
			return list;
		}
		
		HistoryQuery query = new HistoryQuery(startTime, endTime);
		BasePacket content = new MsgHistoryQueryRequest(HistoryQueryType.H_QUERY_SUMMARY, query);
		
		MsgHistoryQueryResponse summaryData = null;
		int tryTimes = 5;
		for(int i = 0; i < tryTimes; i++) {
			summaryData = (DataPacket.MsgHistoryQueryResponse) sendPacket(PacketType.FA_REQUEST, PacketMsgType.MSG_HISTORY_DATA_QUERY, content);
			if (summaryData != null) {
				break;
			}
			// Sleeps 100 ms between attempts but not after the last one.
			if(i  < tryTimes - 1){
				SystemClock.sleep(100);
			}
		}
		if(summaryData == null) {
			return list;
		}
		
		DataPacket.HistorySummary[] summaries = (DataPacket.HistorySummary[]) summaryData.responseMsg;
		int summDataLen = (summaries == null) ? 0 : summaries.length;
		list = new ArrayList<Summary>(summDataLen);
		Summary summ = null;
		
		for(int count = 0; count < summDataLen; count++){
			summ = new Summary();
			summ.startTime = summaries[count].startTime;
			// The time zone is the phone's current one at query time, not a value taken from the
			// device.
			summ.timezone = SleepUtil.getTimeZone();
			summ.recordCount = summaries[count].recordCount;
			summ.timeStep = summaries[count].timeStep;
			summ.stopMode = summaries[count].stopMode;
			list.add(summ);
		}
		return list;
	}
	
	/**
	 * Runs the blocking detail download on a new thread; the callback receives the Detail or null.
	 */
	public void queryHistoryDetail(final Summary summ, final ResultCallback cb){
		new Thread(){
			public void run() {
				Detail detail = queryHistoryDetail(summ);
				callbackResult(Method.QUERY_HISTORY_DETAIL, detail, cb);
			};
		}.start();
	}
	
	/**
	 * Downloads summ.recordCount records from summ.startTime in pages; a page with no reply after
	 * five tries returns null and drops everything already received.
	 */
	public Detail queryHistoryDetail(Summary summ) {
		Detail detail = null;
		if (summ == null || !checkConnect()) {
			return detail;
		}
		MsgHistoryDownResponse data = null;
		
		int count = summ.recordCount;
		int startTime = summ.startTime;
		
		// One slot per record, indexed by position from the start of the session.
		byte[] breaths = new byte[count];
		short[] hearts = new short[count];
		byte[] statuses = new byte[count];
		byte[] statusValue = new byte[count];
				
		int startIndex = 0;
		while (true) {
			data = null;
			for(int i = 0; i < 5; i++) {
				// 字段0：呼吸率，1：心率，2：状态，3：状态值
				StructureDesc desc = new StructureDesc(new StructureDesc.FieldDesc[] { 
						new StructureDesc.FieldDesc(MonitorType.MONITOR_DESC_BR, (byte)1), 
						new StructureDesc.FieldDesc(MonitorType.MONITOR_DESC_HR, (byte)1), 
						new StructureDesc.FieldDesc(MonitorType.MONITOR_DESC_BR_HR_STATUS, (byte)1), 
						new StructureDesc.FieldDesc(MonitorType.MONITOR_DESC_STATUS_VALUE, (byte)1), 
						});
				// Each page starts at startIndex, but the count field is always the whole
				// recordCount cut to 16 bits; the device decides how many rows a page holds.
				BasePacket content = new MsgHistoryDownRequest(startTime, startIndex, (short) (count & 0xFFFF), desc);
				data = (DataPacket.MsgHistoryDownResponse) sendPacket(PacketType.FA_REQUEST, PacketMsgType.MSG_HISTORY_DATA_DOWN, content);
				
				if(data != null) {
					break;
				}
				
				SystemClock.sleep(100);
			}
			if (data == null) {
				return detail;
			}
			
			// Uses the smaller of the declared row count and the rows actually present.
			int received = (data.values == null) ? 0 : Math.min(data.count, data.values.length);
			int fieldCount = (data.desc == null || data.desc.descs == null) ? 0 : data.desc.descs.length;
			// Rows beyond recordCount are dropped: with 300 records and 120-row pages, pages start
			// at 0, 120 and 240, and only the first 60 rows of the third are kept.
			for(int j = 0; j < received && j + startIndex < count; j++) {
				int[] values = data.values[j];
				int fields = (values == null) ? 0 : Math.min(values.length, fieldCount);
				for(int i = 0; i < fields; i++) {
					// Field order comes from the descriptor in the reply, not the request, so
					// fields returned in another order still land in the right array.
					switch (data.desc.descs[i].type) {
					case MonitorType.MONITOR_DESC_BR: {
						breaths[j + startIndex] = (byte)(values[i] & 0xFF);
						break;
					}
					case MonitorType.MONITOR_DESC_HR: {
						// Heart rate is held as a short, but only its low 8 bits are stored.
						hearts[j + startIndex] = (short)(values[i] & 0xFF);
						break;
					}
					case MonitorType.MONITOR_DESC_BR_HR_STATUS: {
						statuses[j + startIndex] = (byte)(values[i] & 0xFF);
						break;
					}
					case MonitorType.MONITOR_DESC_STATUS_VALUE: {
						statusValue[j + startIndex] = (byte)(values[i] & 0xFF);
						break;
					}
					default:
						break;
					}
				}
			}
			// Advances by the declared count even if fewer rows were present; in the example
			// startIndex goes 120, 240, 360 and the last value ends the loop.
			startIndex += data.count;
			if (startIndex >= count) {
				detail = new Detail();
				detail.breathRate = breaths;
				detail.heartRate = hearts;
				detail.status = statuses;
				detail.statusValue = statusValue;
				return detail;
			}
			// Pause between pages.
			SystemClock.sleep(100);
		}
	}
	
	/**
	 * 获取设备版本号
	 * @return	返回示例：1.02、1.23
	 */
	public void getDeviceVersion(final ResultCallback cb){
		// Reports null when not connected or when no valid reply arrives.
		if(!checkConnect()){
			callbackResult(Method.GET_DEVICE_VERSION, null, cb);
			return;
		}
		new Thread(){
			public void run() {
				String version = null;
				MsgDeviceVersionResponse resp = (DataPacket.MsgDeviceVersionResponse) sendPacket(PacketType.FA_REQUEST, 
						PacketMsgType.MSG_DEVICE_VERSION,
						new BasePacket());
				if(resp != null && resp.retCode == 0){
					// Both parts are masked to 0..255 and the minor is zero-padded to two digits,
					// so major 1 with minor 2 gives "1.02" and minor 23 gives "1.23".
					int major = resp.SWVersion.major & 0xFF;
					int minor = resp.SWVersion.minor & 0xFF;
					version = major + "." + String.format("%02d", minor);
				}
				callbackResult(Method.GET_DEVICE_VERSION, version, cb);
			};
		}.start();
	}
	
	/**
	 * 获取上位机硬件版本号
	 * @return	返回示例：{1, 2}
	 */
	public int[] getHWVersion(){
		// Blocking and without a connection check; when there is no GATT handle the write fails
		// and null is returned.
		int[] result = null;
		MsgDeviceVersionResponse resp = (DataPacket.MsgDeviceVersionResponse) sendPacket(PacketType.FA_REQUEST, 
				PacketMsgType.MSG_DEVICE_VERSION,
				new BasePacket());
		if(resp != null && resp.retCode == 0){
			result = new int[2];
			result[0] = resp.HWVersion.major;
			result[1] = resp.HWVersion.minor;
		}
		return result;
	}
	
	/**
	 * 获取设备电量
	 */
	public void getDevicePower(final ResultCallback cb){
		// -1 is the only failure value; otherwise batteryPer is passed on as received.
		if (!checkConnect()) {
			callbackResult(Method.GET_DEVICE_POWER, -1, cb);
			return;
		}
		
		new Thread(){
			public void run() {
				int power = -1;
				
				BasePacket content = new BasePacket();
				MsgGetDevicePowerStatusResponse resp = (DataPacket.MsgGetDevicePowerStatusResponse) sendPacket(PacketType.FA_REQUEST,
						PacketMsgType.MSG_DEVICE_GET_POWER_STATUS, content);
				if(resp != null && resp.retCode == 0){
					power = resp.batteryPer;
				}
				callbackResult(Method.GET_DEVICE_POWER, power, cb);
			};
		}.start();
		
	}
	
	/**
	 * 关闭枕头低电量报警
	 * @return
	 */
	public void closeLowPowerWarn(final ResultCallback cb){
		if(!checkConnect()){
			callbackResult(Method.CLOSE_LOWPOWER_WARNING, false, cb);
			return;
		}
		
		new Thread(){
			public void run() {
				boolean res = false;
				// 发送关闭低电量报警
				MsgNoticeReport.NoticeItem item = new MsgNoticeReport.NoticeItem(NoticeType.NOTICE_CLEAR_STATUS, DeviceStatusType.DEV_LOW_POWER);
				BasePacket content = new MsgNoticeReport(item);
				DataPacket.MsgResultCodeResponse closeVoiceAlert = (DataPacket.MsgResultCodeResponse) sendPacket(PacketType.FA_POST,
						PacketMsgType.MSG_NOTICE, content);
				if(closeVoiceAlert != null && closeVoiceAlert.retCode == 0){
					res = true;
				}
				callbackResult(Method.CLOSE_LOWPOWER_WARNING, res, cb);
			};
		}.start();
	}
	
	/**
	 * 设置设备自启动
	 */
	public void setAutoStart(final byte open, final byte hour, final byte minutes, final byte repeat, final ResultCallback cb){
		if(!checkConnect()){
			callbackResult(Method.SET_AUTO_START, false, cb);
			return;
		}
		new Thread(){
			public void run() {
				boolean res = false;
				// The bytes are sent as given, with no range checks.
				BasePacket content = new MsgSetSleepRemindRequest(open, hour, minutes, repeat);
				DataPacket.MsgResultCodeResponse resp = (DataPacket.MsgResultCodeResponse) sendPacket(PacketType.FA_REQUEST,
						PacketMsgType.MSG_SET_SLEEP_REMIND, content);
				
				if(resp != null && resp.retCode == 0){
					res = true;
				}
				callbackResult(Method.SET_AUTO_START, res, cb);
			};
		}.start();
	}
	
	/**
	 * 设置闹钟
	 * @param alarmOff
	 * @param autoGet
	 * @param autoMove
	 * @param hour
	 * @param minutes
	 * @param repeat
	 * @param cb
	 */
	public void setAlarmTime(final byte alarmOff, final byte autoGet, final byte autoMove, final byte hour, final byte minutes, final byte repeat, final ResultCallback cb) {
		if(!checkConnect()){
			callbackResult(Method.SET_ALARM_TIME, false, cb);
			return;
		}
		new Thread(){
			public void run() {
				boolean res = false;
				BasePacket content = new MsgSetAlarmTimePacket(autoGet, autoMove, hour, minutes, repeat);
				DataPacket.MsgResultCodeResponse resp = (DataPacket.MsgResultCodeResponse) sendPacket(PacketType.FA_REQUEST,
						PacketMsgType.MSG_SET_ALARM, content);
				
				// Only retCode 0 counts as success.
				if(resp != null && resp.retCode == 0){
					res = true;
				}
				callbackResult(Method.SET_ALARM_TIME, res, cb);
			};
		}.start();
	}
	
	/**
	 * Runs the blocking getDeviceId on a new thread; the callback receives the id or null.
	 */
	public void getDeviceId(final ResultCallback cb){
		new Thread(){
			public void run() {
				String deviceId = getDeviceId();
				callbackResult(Method.GET_DEVICE_ID, deviceId, cb);
			};
		}.start();
	}
	
	/**
	 * 获取设备ID
	 * @return
	 */
	public String getDeviceId(){
		String deviceMDID = null;
		if (!checkConnect()) {
			return deviceMDID;
		}
		BasePacket content = new MsgGetDeviceProductInfo();
		MsgGetDeviceProductInfo resp = (DataPacket.MsgGetDeviceProductInfo) sendPacket(
				PacketType.FA_REQUEST,
				PacketMsgType.MSG_DEVICE_GET_PRODUCT_INFO,
				content);
		// This reply signals success through result rather than retCode.
		if (resp != null && resp.result == 0) {
			deviceMDID = resp.deviceMDID;
		}

		return deviceMDID;
	}

	/**
	 * 启动线程升级
	 * @param versionCode
	 * @param crcBin
	 * @param crcDes
	 * @param file
	 * @param cb
	 */
	public void upgradeFirmwareByThread(final float versionCode, final int crcBin, final int crcDes, final File file, final UpgradeCallback cb) {
		// UpgradeCallback is passed as a ResultCallback, so it receives progress through onUpgrade
		// and then the final flag tagged UPGRADE_FIRMWARE.
		new Thread(){
			public void run() {
				boolean res = upgradeFirmware(versionCode, crcBin, crcDes, file, cb);
				callbackResult(Method.UPGRADE_FIRMWARE, res, cb);
			};
		}.start();
	}
	
	/**
	 * 升级固件
	 * @param versionCode
	 * @param crcBin
	 * @param crcDes
	 * @param file
	 * @param cb
	 * @return
	 */
	public boolean upgradeFirmware(float versionCode, final int crcBin, final int crcDes, File file, UpgradeCallback cb) {
		Version ver = null;
		// Blocking; the hardware version is read first because the update summary carries it, and
		// failing that read ends the upgrade before anything is sent.
		int[] hwVersion = getHWVersion();
		if(hwVersion != null) {
			ver = new Version((byte) hwVersion[0], (byte) hwVersion[1]);
		}
		
		if (ver == null) {
			return false;
		}
		if (file == null) {
			return false;
		}
		if (!file.exists()) {
			return false;
		}
		// The target version is printed with two decimals and split at the dot, so 1.2f gives
		// major 1 and minor 20 while 1.02f gives minor 2; Locale.US keeps the dot as separator.
		String strVer = String.format(Locale.US, "%.2f", versionCode);
		String[] devVerAry = strVer.trim().split("\\.");
		if (devVerAry == null || devVerAry.length != 2) {
			return false;
		}
		int major = 0;
		int minor = 0;
		
		// The file length is sent in the summary and also drives the frame loop.
		int fileLen = (int)file.length();
		major = Integer.valueOf(devVerAry[0]);
		minor = Integer.valueOf(devVerAry[1]);

		UpdateSummary summary = new UpdateSummary(ver, new Version((byte) (major & 0xFF), (byte) (minor & 0xFF)), fileLen, crcDes & 0xFFFFFFFF, crcBin & 0xFFFFFFFF);
		// The summary must be acknowledged within five tries before any file data is sent.
		boolean res = sendUpdateSummary(summary, 5);
		if (res) {
			int startIndex = 0;
			int remain = fileLen;

			InputStream in = null;
			try {
				in = new FileInputStream(file);
				while (remain > 0) {
					// Every frame is FRAME_SIZE bytes except the last, which holds the rest.
					byte[] buff = new byte[(remain > UpgradeStatus.FRAME_SIZE ? UpgradeStatus.FRAME_SIZE : remain)];
					in.read(buff);
					// startIndex is this frame's offset in the file.
					UpdateDetail detail = new UpdateDetail(startIndex, (short) (buff.length & 0xFFFF), buff);
					
					boolean sendDetailRes = false;
					// The final frame waits up to 6000 ms per try, the others 1000 ms.
					if(remain <= UpgradeStatus.FRAME_SIZE) {
						sendDetailRes = sendUpdateDetail(detail, 5, 6000);
					} else {
						sendDetailRes = sendUpdateDetail(detail, 5, 1000);
					}
					// 发送失败
					if(!sendDetailRes) {
						// A frame that fails all retries ends the loop with bytes left, so the
						// method returns false.
						break;
					}

					startIndex += buff.length;
					remain -= buff.length;

					// 返回upgrade进度
					int progress = (int) (((float) (fileLen - remain)) / fileLen * 100);
					if (cb != null ) {
						cb.onUpgrade(progress);
					}
				}
			} catch (Exception e) {
				// An exception leaves remain above zero, so the method still returns false.
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Success means every byte was acknowledged; an empty file sends only the summary and
			// returns true.
			if (remain == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 发送升级声明
	 * @param summary
	 * @param tryTimes
	 * @return
	 */
	private boolean sendUpdateSummary(UpdateSummary summary, int tryTimes){
		if (!checkConnect()) {
			return false;
		}
		MsgUpgradeResponse resp = null;
		BasePacket content = new MsgUpgradeRequest(UpdateMsgType.U_UP_SUMMARY, summary);
		// Up to tryTimes attempts 100 ms apart, each waiting the default 1000 ms for a reply.
		for(int i = 0; i < tryTimes; i++){
			resp = (MsgUpgradeResponse) sendPacket(PacketType.FA_REQUEST,
					PacketMsgType.MSG_UPDATE_UP, content);
			// Only a count of exactly 1 is taken as acknowledgement.
			if(resp != null && resp.count == 1){
				return true;
			}
			SystemClock.sleep(100);
		}
		return false;
	}
	
	/**
	 * 发送升级包
	 * @param detail
	 * @param tryTimes
	 * @return
	 */
	private boolean sendUpdateDetail(UpdateDetail detail, int tryTimes, final int timeout){
		if (!checkConnect()) {
			return false;
		}
		MsgUpgradeResponse resp = null;
		BasePacket content = new MsgUpgradeRequest(UpdateMsgType.U_UP_DETAIL, detail);
		for(int i = 0; i < tryTimes; i++){
			resp = (MsgUpgradeResponse) sendPacket(PacketType.FA_REQUEST,
					PacketMsgType.MSG_UPDATE_UP, content, timeout);
			// Any positive count accepts the frame; timeout applies to each attempt separately.
			if(resp != null && resp.count > 0){
				return true;
			}
			SystemClock.sleep(100);
		}
		return false;
	}
	
	/**
	 * 创建一个数据包对象，用于发送
	 */
	private DataPacket buildDataPacket(byte packetType, byte msgType, BasePacket content){
		// Each call takes fresh sequence numbers from DataPacket; sendPacket pairs the reply with
		// this request by the head sequence.
		byte headSequence = DataPacket.getHeadSequence();// 得到命令的头序列号
		short packetSequence = DataPacket.getPacketSequence();// 得到命令包的包号
		
		DataPacket pack = new DataPacket();
		pack.msg = new PacketBody(msgType, packetSequence, content);
		// The chunk writer then sends pack.buffer; a null buffer makes the send fail.
		pack.fill(packetType, headSequence);
		return pack;
	}

	private BasePacket sendPacket(byte packetType, byte msgType, BasePacket basePack) {
		// Default reply wait of 1000 ms.
		return sendPacket(packetType, msgType, basePack, 1000);
	}
	
	/**
	 * 通过蓝牙发送数据并等待应答
	 * @param packetType 包类型：1.通知类型，2.设置类型
	 * @param msgType 消息类型
	 * @param basePack 包对象
	 * @return
	 */
	private synchronized BasePacket sendPacket(byte packetType, byte msgType, BasePacket basePack, int timeout) {
		
		// 得到需要发送的包
		DataPacket pack = buildDataPacket(packetType, msgType, basePack);
		
		// 发送指令
		boolean res = sendPacket(pack);
		
		// No reply is awaited when any chunk write failed.
		if(!res){
			return null;
		}
        DataPacket resultPack = null;
		// Replies with another head sequence, such as late answers to earlier timed-out requests,
		// are thrown away; each poll waits the full timeout again, so the total wait can exceed
		// timeout.
		do{
			try{
	        	// An interrupt is swallowed and leaves resultPack null, which ends the call with
	        	// null.
	        	resultPack = receivePacketQueue.poll(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
			
			if(resultPack == null){
				return null;
			}
		}while(resultPack.head.senquence != pack.head.senquence);
		
		// Callers cast this content to the reply class they expect for msgType.
		return resultPack.msg.content;
	}
	
	/**
	 * 对数据进行分解并发生给蓝牙层
	 * @param pack 要发送的数据的对象
	 * @return
	 */
	private boolean sendPacket(DataPacket pack){
		boolean res = false;
		if(pack == null || pack.buffer == null){
			return res;
		}
		// Sends bytes from 0 up to the buffer's limit in chunks of at most MAX_WRITE_SIZE; a
		// 45-byte packet with a chunk size of 20 goes out as 20, 20 and 5 bytes.
		byte[] buf = pack.buffer.array();
		int totalLength = pack.buffer.limit();
		int offset = 0;
		int remaining = totalLength - offset;
		
		do {
			int countWrite = 0;
			if (remaining < DataPacket.MAX_WRITE_SIZE) {// 包大小
				countWrite = remaining;
			} else {
				countWrite = DataPacket.MAX_WRITE_SIZE;
			}
			// Checked per chunk, so a disconnect in the middle of a packet stops the send with
			// false.
			if (mBluetoothGatt == null || gcWrite == null) {
				return res;
			}
			
			byte[] send_buf = new byte[countWrite];
			System.arraycopy(buf, offset, send_buf, 0, countWrite);
			gcWrite.setValue(send_buf);
			// 写入多次仍失败，退出
			int nRetry = 3;
			// Each chunk gets up to three write attempts 20 ms apart; if all fail, the rest of the
			// packet is not sent and the result is false.
			while(nRetry-- > 0) {
				res = mBluetoothGatt.writeCharacteristic(gcWrite);
				if(res) {
					break;
				}
				SystemClock.sleep(20);
			}
			if(!res) {
				break;
			}

			// 每发送一个包后延时一段时间
			SystemClock.sleep(20);
			offset += countWrite;
			remaining -= countWrite;
		} while (remaining > 0);
		return res;
	}
	
	// 接收的数据递归包需要用到的
	private byte[] headBuf = new byte[PacketHead.SIZE];
	/**
	 * Sliding window of recent bytes that tryMatchHead scans for a packet header.
	 */
	private Queue headQueue = new Queue(9);
	/**
	 * Packet being assembled; a new object is made for each matched header, so a packet handed to
	 * the queue is never reused.
	 */
	private DataPacket packet;
	/**
	 * Filled by tryMatchHead; its length sizes the buffer for the whole packet, header included.
	 */
	private PacketHead matchHead = new PacketHead();
	private ByteBuffer msgBuffer;
	
	/**
	 * False while hunting for a header, true while collecting the rest of a packet; kept across
	 * notifications so a packet may span several of them.
	 */
	private boolean bMatchFlag = false;
	
	// Gatt操作结果回调
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Events from an older or closed GATT handle are ignored.
			if(gatt != mBluetoothGatt){
				return;
			}
			
			/**
			 * 连接成功建立。 判断是否成功发现服务
			 */
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// The state stays CONNECTING until onServicesDiscovered finishes the setup.
				mBluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// BluetoothProfile.STATE_DISCONNECTED is 0, the same value as this class's
				// STATE_DISCONNECTED.
				mConnectState = newState;
				onBleStateChanged(mConnectState);
				
				// 断开或连接失败时关闭连接
				gatt.close();
				mBluetoothGatt = null;
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if(gatt != mBluetoothGatt){
				return;
			}
			
			/**
			 * 连接服务器GATT成功后，会调用这个函数。
			 */
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// 服务
				final BluetoothGattService writeService = gatt.getService(BLE_WRITE_SERVER_UUID);
				final BluetoothGattService notifyService = gatt.getService(BLE_NOTIFY_SERVER_UUID);
				// When a service or characteristic is missing nothing is reported here;
				// connectTimeoutTask later disconnects and reports false.
				if (writeService == null || notifyService == null) {
					return;
				}
				// 发送数据特征
				gcWrite = writeService.getCharacteristic(BLE_WRITE_UUID);
				gcNotify = notifyService.getCharacteristic(BLE_NOTIFY_UUID);
				if (gcWrite == null || gcNotify == null) {
					return;
				}
				
				int charaRxProp = gcNotify.getProperties();
				if ((charaRxProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					// Notifications are switched on before the state becomes CONNECTED, so replies
					// to the first commands can be received.
					setCharacteristicNotification(gcNotify, true); // 设置收到通知时回调
				}
				
				// The timeout is cancelled only on full success.
				handler.removeCallbacks(connectTimeoutTask);
				
				mConnectState = PillowHelper.STATE_CONNECTED;
				onBleStateChanged(mConnectState);
				
				callbackResult(Method.CONNECT_DEVICE, true, connectCB);
			}
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if(gatt != mBluetoothGatt){
				return;
			}
			
			// 得到接收到的数据
			if (BLE_NOTIFY_UUID.equals(characteristic.getUuid())) {
				//处理接收到的数据
				byte[] data = characteristic.getValue();
				
				int len = (data == null) ? 0 : data.length;
				// 解析数据包
				if(len > 0){
					// Every byte runs through the two-state parser, so one notification can end a
					// packet and begin the next.
					for(byte b : data){
						if(!bMatchFlag){
							// Until a header matches, bytes only fill the window.
							if (!tryMatchHead(headQueue, headBuf, b,matchHead)){
								continue;
							}
							bMatchFlag = true;
							packet = new DataPacket();
							// Sized by the header's length field, which covers the whole packet;
							// the header bytes are put first.
							msgBuffer = ByteBuffer.allocate(matchHead.length).order(ByteOrder.BIG_ENDIAN);
							msgBuffer.limit(matchHead.length);
							msgBuffer.position(0);
							// The header is parsed into packet.head from the same bytes that start
							// the buffer, so check and parse see the complete packet.
							packet.head.parse(headBuf);
							msgBuffer.put(headBuf);
						}else {
							// Bytes beyond a full buffer are not written.
							if (msgBuffer.position() < msgBuffer.limit()) {
								msgBuffer.put(b);
							}
							if (msgBuffer.position() < msgBuffer.limit()) {
								continue;
							}
							
							bMatchFlag = false;
							msgBuffer.position(0);
							// Both checks run on the whole buffer from position 0; a bad packet is
							// dropped and header hunting resumes with the next byte.
							boolean check = DataPacket.check(msgBuffer);
							boolean parse = packet.parse(msgBuffer);
							// 看数据包是否正常
							if(!check || !parse){//数据包错误，继续从剩余数据中寻找
								continue;
							}
							// 找到的正确的包
							if(packet.head.type == PacketType.FA_POST){
								
								if(packet.msg.type == PacketMsgType.MSG_DEVICE_STATUS){// 设备状态上报
									MsgDeviceStatusReport deviceStatus = (MsgDeviceStatusReport)packet.msg.content;
									// Every status item is checked, and each DEV_LOW_POWER item
									// sends one broadcast.
									for(DeviceStatusItem item : deviceStatus.status.items) {
										switch (item.type) {
											case DeviceStatusType.DEV_LOW_POWER: {// 低电量
												Intent intent = new Intent(ACTION_LOW_POWER);
												mContext.sendBroadcast(intent);
												break;
											}
											default:
												break;
										}
									}
								} else if(packet.msg.type == PacketMsgType.MSG_REALTIME_DATA_UP) {// 收到实时数据包
									processRealtimeData(packet);
								} else if(packet.msg.type == PacketMsgType.MSG_RAWDATA_POST) {// 原始数据包
									processRawData(packet);
								}
							} else {// 应答包放入接收队列
								// offer never blocks; when the 100-slot queue is full the reply is
								// dropped and the waiting request times out.
								receivePacketQueue.offer(packet);
							}
						}
					}// end for(bs:data)
				}
			}
		}
	};
	
	/**
	 * 通过UUID设置收到通知回调
	 * 
	 */
	private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}

		// 启用/禁用特性通知
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		// Writing this descriptor turns notifications on at the device;
		// setCharacteristicNotification alone only enables local delivery.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFY_DESCRIPTOR_UUID);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

		mBluetoothGatt.writeDescriptor(descriptor);
	}
	
	/**
	 * 处理实时数据
	 * @param pack
	 */
	private void processRealtimeData(DataPacket pack) {
		MsgRealUpReport real = (MsgRealUpReport) pack.msg.content;
		if (real.values == null) {
			return;
		}
		int fieldCount = (real.desc == null || real.desc.descs == null) ? 0 : real.desc.descs.length;
		// Each row of values yields one RealTimeData and one callback, in row order.
		for(int[] values : real.values) {
			RealTimeData realTimeData = new RealTimeData();
			// Values are matched by position to the types in real.desc; surplus values or types
			// are ignored and unknown types are skipped.
			int fields = (values == null) ? 0 : Math.min(values.length, fieldCount);
			for(int i = 0; i < fields; i++) {
				switch (real.desc.descs[i].type) {
				case MonitorType.MONITOR_DESC_BR: 
					// Breath and heart rates keep 16 bits here, unlike the 8 bits kept by the
					// history download.
					realTimeData.breathRate = (short)(values[i] & 0xFFFF);
					break;
				case MonitorType.MONITOR_DESC_HR: 
					realTimeData.heartRate = (short)(values[i] & 0xFFFF);
					break;
				case MonitorType.MONITOR_DESC_BR_HR_STATUS: 
					realTimeData.status = (byte)(values[i] & 0xFF);
					break;
				case MonitorType.MONITOR_DESC_BREATH_RAW: 
					realTimeData.breathRaw = values[i];
					break;
				case MonitorType.MONITOR_DESC_HEART_RAW: 
					realTimeData.heartRaw = values[i];
					break;
				case MonitorType.MONITOR_DESC_RAW: 
					realTimeData.raw = values[i];
					break;
				case MonitorType.MONITOR_DESC_SLEEP: 
					realTimeData.sleepFlag = values[i];
					break;
				case MonitorType.MONITOR_DESC_WAKE: 
					realTimeData.wakeFlag = values[i];
					break;
				default:
					break;
				}
			}
			callbackRealtimeData(realTimeData);
		}
	}
	
	/**
	 * 处理原始数据
	 * @param pack
	 */
	private void processRawData(DataPacket pack) {
		MsgRawDataResponse rawData = (MsgRawDataResponse)pack.msg.content;

		// Raw samples go to the filter unchanged.
		callbackRawData(rawData.values);
	}
	
	/**
	 * Adds one byte to the window and returns true once the window holds a parseable header; on
	 * true, headBuf and head hold it and the window is empty.
	 */
	private boolean tryMatchHead(Queue queue, byte[] headBuf, byte ch, PacketHead head) {
		queue.write(ch);

		// Nothing is checked until the window is full.
		if (!queue.full()) { //当前信息长度不够一个解码头的时候，继续
			return false;
		}

		// Bytes 0 and 1 must equal PRECODE_0 and PRECODE_1 and byte 4 must equal VER; otherwise
		// the oldest byte is dropped and the search slides by one.
		if (queue.get(0) != PacketHead.PRECODE_0 || queue.get(1) != PacketHead.PRECODE_1 || queue.get(4) != PacketHead.VER) { //头不符的时候
			queue.read(); //将头一个字节读走，在后面找
			return false;
		}

		// Copies window positions 0 to size() - 2 into headBuf before parsing.
		for (int i = 0; i < queue.size() - 1; i++) {
			headBuf[i] = queue.get(i);
		}
		if (head.parse(headBuf)) {
			queue.clear(); 
			return true;
		} else {
			// A failed parse drops two bytes before the search goes on.
			queue.read();
			queue.read();
			return false;
		}

	}
}
