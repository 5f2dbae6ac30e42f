package com.calnenex.osdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.dallatec.device.EcgBluetoothDevice;
import com.b.device.CollectorManager;
import com.b.device.DeviceBase;
import com.b.device.Recorder;
import com.data.buffer.BufferedDataReader;
import com.data.buffer.RecordListener;
import com.dallatec.reader.MapXmlHelper;
import com.calnenex.bluetooth.BluetoothScanner;
import com.calnenex.data.RecordDatabase;
import com.calnenex.ecg.EcgManager;
import com.calnenex.osdk.transport.RequestSender;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import test.com.TestCallEcgActivity;

/**
 * 心电 OSDK 对外调用入口(单例)
 */
public class EcgOpenApiHelper {
	/* 构造器 */
	private static final class InstanceHolder {
		/**
		 * The holder class is initialised on the first getInstance call, so the singleton and its
		 * EcgSdk are created lazily, and the JVM's class initialisation makes that creation
		 * thread-safe.
		 */
		private static final EcgOpenApiHelper INSTANCE = new EcgOpenApiHelper();
	}

	/**
	 * 获取类的实例
	 *
	 * @return EcgOpenApiHelper
	 */
	public static final EcgOpenApiHelper getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private EcgOpenApiHelper() {
		// Every method delegates to this one EcgSdk instance, bound once when the singleton is
		// constructed.
		core = EcgSdk.getInstance();
	}

	private EcgSdk core;

	/**
	 * 录制时长
	 */
	public enum RECORD_MODE {
		/** 30秒 */
		RECORD_MODE_30,
		/** 60秒 */
		RECORD_MODE_60,
		/** 600秒 */
		RECORD_MODE_600,
		/** 1800秒 */
		RECORD_MODE_1800,
		/** 3600秒 */
		RECORD_MODE_3600;
	}

	/**
	 * 心电设备类型<br>
	 */
	public enum DEVICE {
		/** USB设备 */
		CONNECT_TYPE_USB,
		/** 蓝牙设备 */
		CONNECT_TYPE_BLUETOOTH_DUAL;
	}

	public static final String PERMISSION_ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";
	public static final String PERMISSION_ACCESS_WIFI_STATE = "android.permission.ACCESS_WIFI_STATE";
	public static final String PERMISSION_INTERNET = "android.permission.INTERNET";
	public static final String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
	public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	/** 蓝牙模式Intent传递的key */
	public static final String BLUETOOTH_DEVICE_OBJECT = "BluetoothDeviceObject";
	/** usb 特征值 */
	public static final String FEATURE_USB_HOST = "android.hardware.usb.host";
	/** 系统权限 MOUNT_UNMOUT_FILESYSTEMS */
	public static final String PERMISSION_MOUNT_UNMOUT_FILESYSTEMS = "android.permission.MOUNT_UNMOUT_FILESYSTEMS";
	/** osdk版本 */
	public static final String ver = "20161021";
	/** osdk文档版本 */
	public static final String doc = "1.3";

	/**
	 * Get OSDK Ver(20161021(1.3))
	 */
	public static String getOsdkVer() {
		// For example, this yields "20161021(1.3)".
		return ver + "(" + doc + ")";
	}

	/**
	 * 获得当前手机的网络的状态
	 *
	 * @return true or false
	 */
	public boolean isNetConnect() {
		return core.isNetworkConnected();
	}

	/**
	 * 判断手机是否具备usb特征
	 */
	public boolean hasSystemFeature_USB_HOST() {
		PackageManager packageManager = core.context.getPackageManager();
		boolean hasFeature = packageManager.hasSystemFeature(FEATURE_USB_HOST);
		return hasFeature;
	}

	/**
	 * 判断心电设备是否已准备好
	 *
	 * @return boolean
	 */
	public boolean isDeviceReady() {
		return core.deviceReady.get();
	}

	/**
	 * 判断心电设备是否已连接
	 *
	 * @return boolean
	 */
	public boolean isDeviceConnected() {
		// Reads the collector manager that initOsdk assigns, so initOsdk must run first.
		return core.core.device.isConnected();
	}

	/**
	 * 获得当前的ecg采样率
	 */
	public int getEcgSample() {
		return core.ecgSampleRate;
	}
	// ******** 心电 OpenApi ********//

	/**
	 * OSDK初始化
	 */
	public void initOsdk(Context ctx, String key, String token, String sign, String orgName,
	                     EcgOpenApiCallback.OsdkCallback sdkCallback, String packageName) throws Exception {
		// The first failing check decides the message. The messages name the field each value is
		// stored in, so key is checked as thirdPartyId and token as appId. sign and packageName
		// may be empty.
		if (ctx == null) {
			throw new Exception("context==null");
		} else if (sdkCallback == null) {
			throw new Exception("sdkCallback==null");
		} else if (TextUtils.isEmpty(key)) {
			throw new Exception("thirdPartyId==null");
		} else if (TextUtils.isEmpty(token)) {
			throw new Exception("appId==null");
		} else if (TextUtils.isEmpty(orgName)) {
			throw new Exception("userOrgName==null");
		}
		EcgSdk sdk = core;
		// After destroy this call does nothing and throws nothing.
		if (!sdk.destroyed.get()) {
			// Credentials and callback are replaced on every call; only the block guarded by
			// initialized runs once.
			sdk.context = ctx.getApplicationContext();
			// The packageName argument is used only when the override flag is set and the argument
			// is non-empty; otherwise the context's own package is used.
			sdk.packageName = EcgSdk.allowPackageOverride && !TextUtils.isEmpty(packageName)
					? packageName : sdk.context.getPackageName();
			sdk.appId = token;
			sdk.appSign = sign;
			sdk.userOrgName = orgName;
			sdk.thirdPartyId = key;
			sdk.osdkCallback = sdkCallback;
			Context appContext = sdk.context;
			if (!sdk.initialized) {
				sdk.ecgManager = EcgManager.getInstance();
				sdk.ecgManager.context = appContext.getApplicationContext();
				// 400000 is the value setDeviceType and getDeviceType use for USB.
				sdk.ecgManager.setDeviceType(400000);
				sdk.core = EcgManager.getCollectorManager();
				CollectorManager collector = sdk.core;
				Handler handler = sdk.handler;
				collector.handler = handler;
				collector.device.setHandler(handler);
				// 采集端的各类回调统一交给同一个监听器
				BufferedDataReader.DataListener listener = sdk.readerListener;
				BufferedDataReader reader = sdk.core.recorder.sampler;
				reader.batteryListener = listener;
				reader.stopListener = listener;
				reader.connectListener = listener;
				reader.timeoutListener = listener;
				reader.disconnectListener = listener;
				reader.heartRateListener = listener;
				reader.dataListener = listener;
				reader.startListener = listener;
				reader.errorListener = listener;
				reader.leadOffListener = listener;
				reader.sampleRateListener = listener;
				reader.snListener = listener;
				RecordListener recordListener = sdk.recordListener;
				Recorder recorder = sdk.core.recorder;
				recorder.recordListener = recordListener;
				// The recorder output may not exist yet, so the listener is attached here only
				// when it does.
				if (recorder.output != null) {
					recorder.output.setRecordListener(recordListener);
				}
				sdk.permissionsGranted.set(sdk.checkPermissions());
				sdk.settings = new UserSession(sdk.context);
				sdk.requestSender = new RequestSender(sdk.senderCallback);
				// 优先使用外部存储,不可用时退回到应用缓存目录
				if ("mounted".equals(Environment.getExternalStorageState())) {
					sdk.dataPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				} else {
					sdk.dataPath = sdk.context.getCacheDir().getAbsolutePath();
				}
				// Each package gets its own folder, e.g. "<storage
				// root>/acmemed/osdk/<packageName>". The mkdirs result is not checked.
				sdk.dataPath = sdk.dataPath + "/acmemed/osdk/" + sdk.packageName;
				File dir = new File(sdk.dataPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				if (EcgSdk.useCustomDatabasePath) {
					sdk.database = new RecordDatabase(sdk.context, sdk.dataPath);
				} else {
					sdk.database = new RecordDatabase(sdk.context);
				}
				sdk.prepareEnvironment();
				String pkg = sdk.packageName;
				PackageManager packageManager = sdk.context.getPackageManager();
				try {
					sdk.appName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				sdk.appName = EcgSdk.allowPackageOverride && TextUtils.isEmpty(sdk.appName) ? sdk.packageName : sdk.appName;
				try {
					// If the lookup fails, versionCode and versionName keep their previous values
					// and still go into T06.
					sdk.versionCode = sdk.context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
					sdk.versionName = sdk.context.getPackageManager().getPackageInfo(pkg, 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// T01 to T07 carry the manufacturer, model, OS name, OS release, app label, app
				// version and the value from ECG_getVersion. The map is serialised to XML as
				// clientInfo.
				HashMap<String, String> map = new HashMap<>();
				map.put("T02", Build.MODEL);
				map.put("T01", Build.MANUFACTURER);
				map.put("T03", "Android");
				map.put("T04", Build.VERSION.RELEASE);
				map.put("T06", sdk.versionName + "(" + sdk.versionCode + ")");
				map.put("T05", sdk.appName);
				map.put("openSdk", getOsdkVer());
				map.put("T07", String.valueOf(TestCallEcgActivity.ECG_getVersion()));
				sdk.clientInfo = MapXmlHelper.toXml(map);
				sdk.finishInit();
				// This is set only after every step succeeds, so an exception part-way leaves it
				// false and the next call repeats the whole block.
				sdk.initialized = true;
			}
			// The previous uploader is stopped first, so repeated initOsdk calls do not keep older
			// uploaders running.
			if (sdk.uploader != null) {
				sdk.uploader.stop();
			}
			if (!"1".equals(sdk.settings.getToken())) {
				sdk.uploader = new Uploader(sdk.dataPath, sdk.database, sdk.requestSender, sdk.settings, sdk.uploadCallback);
				Uploader uploader = sdk.uploader;
				if (!uploader.running.get()) {
					uploader.running.set(true);
					uploader.thread = new Thread(uploader.task, "upload");
					uploader.thread.start();
				}
				// Created at most once per process, because the started flag is never reset here.
				if (!sdk.localRecordManagerStarted.get()) {
					sdk.localRecordManager = new LocalRecordManager(sdk.dataPath, sdk.database, sdk.settings);
					sdk.localRecordManagerStarted.set(true);
				}
			}
			if (sdk.isNetworkConnected()) {
				sdk.settings.saveToken("");
			}
		}
	}

	/**
	 * 获得心电设备的SN编号
	 */
	public String getDeviceSN() {
		return core.getDeviceMac();
	}

	/**
	 * 获得当前设备类型
	 */
	public DEVICE getDeviceType() {
		// 100000 means Bluetooth. 400000 and any unknown value are reported as USB.
		switch (core.core.device.type) {
			case 100000:
				return DEVICE.CONNECT_TYPE_BLUETOOTH_DUAL;
			case 400000:
				return DEVICE.CONNECT_TYPE_USB;
			default:
				return DEVICE.CONNECT_TYPE_USB;
		}
	}

	/**
	 * 获得app的context对象
	 */
	public Context getAppContext() {
		return core.context;
	}

	/**
	 * 关闭心电连接
	 */
	public void close() throws IOException {
		core.core.stopCollection();
	}

	/**
	 * 结束OSDK
	 */
	public synchronized void finishSdk() throws IOException {
		// Synchronised on the helper, so it cannot interleave with stopRecord.
		core.destroy();
	}

	/**
	 * 通知osdk usb热插拔
	 */
	public void notifyUSBDeviceAttach() {
		// USB attach notifications are ignored after finishSdk.
		if (core.destroyed.get()) {
			return;
		}
		EcgManager.fireListeners();
	}

	/**
	 * 获得50hz滤波的状态<br>
	 *
	 * @return boolean true:已开启,false:未开启<br>
	 */
	public boolean get50hzFilterIsOpen() {
		// Only _50HZ counts as open; any other stored mode reports false.
		if (core.settings.getFilterMode() == TestCallEcgActivity.PowerLineFrequency._50HZ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 是否启动50hz滤波<br>
	 *
	 * @param isOpen :true or false (true:开启,false:不开启);<br>
	 */
	public void set50hzFilter(final boolean isOpen) {
		if (isOpen) {
			core.applySampleRate(TestCallEcgActivity.PowerLineFrequency._50HZ);
		} else {
			core.applySampleRate(TestCallEcgActivity.PowerLineFrequency.NO);
		}
	}

	/**
	 * 设定心电设备类型<br>
	 *
	 * @param deviceType DEVICE
	 */
	public void setDeviceType(DEVICE deviceType) {
		// Both branches end after setting the gain; the return and the break have the same effect.
		switch (deviceType) {
			case CONNECT_TYPE_USB:
				core.setDeviceGain(400000);
				return;
			case CONNECT_TYPE_BLUETOOTH_DUAL:
				core.setDeviceGain(100000);
				break;
			default:
				break;
		}
	}

	/**
	 * 连接指定的蓝牙设备
	 *
	 * @param mac  String 设备的mac地址
	 * @param type int 设备的类型
	 */
	public void connectBluetooth(String mac, int type) {
		EcgManager ecgManager = core.ecgManager;
		ecgManager.mac = mac;
		new StringBuilder("---connectBluetooth--- mac:").append(mac).append(",type:").append(ecgManager.type);
		// A null or empty mac is still stored on the manager, but no connection is attempted. A
		// connection is made only when the current device has type 100000 and is an
		// EcgBluetoothDevice.
		if (mac != null && !mac.equals("")) {
			DeviceBase device = CollectorManager.getInstance().device;
			switch (device.type) {
				case 100000:
					if (device instanceof EcgBluetoothDevice) {
						((EcgBluetoothDevice) device).connect(mac, type);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 开始播放心电数据<br>
	 *
	 * @return boolean
	 */
	public boolean play() {
		return core.play();
	}

	/**
	 * 显示心电图画面
	 */
	public void displayOn() {
		Recorder rt = core.core.recorder;
		// The loop rate is set before start so that the sampler starts at the configured rate.
		rt.sampler.setLoopRate(rt.config.loopRate);
		rt.sampler.start();
	}

	/**
	 * 关闭显示心电图画面
	 */
	public void displayOff() {
		core.core.reset();
	}

	/* 蓝牙 */
	/**
	 * <h1>蓝牙发现</h1><br>
	 * 创建蓝牙搜索并设置回调
	 *
	 * @param monitor 蓝牙搜索回调
	 */
	public void createBluetoothDiscovery(EcgOpenApiCallback.BluetoothCallback monitor) {
		EcgManager ecgManager = core.ecgManager;
		// This must be called before isSupportBluetooth, enableBluetooth, startDiscovery or
		// stopDiscovery, which all use this scanner. Each call replaces the scanner and callback.
		core.bluetoothScanner = new BluetoothScanner(ecgManager.context);
		core.bluetoothScanner.listener = core.discoveryListener;
		core.bluetoothCallback = monitor;
	}

	/**
	 * 本地是否支持蓝牙
	 */
	public boolean isSupportBluetooth() {
		return core.bluetoothScanner.isSupported();
	}

	/**
	 * 打开蓝牙
	 */
	public void enableBluetooth() {
		// When there is no adapter, nothing happens.
		if (core.bluetoothScanner.adapter != null) {
			core.bluetoothScanner.adapter.enable();
		}
	}

	/**
	 * 开始蓝牙搜索<br>
	 */
	public void startDiscovery() {
		core.bluetoothScanner.startDiscovery();
	}

	/**
	 * 停止蓝牙搜索
	 */
	public void stopDiscovery() {
		core.bluetoothScanner.stopDiscovery();
	}

	/**
	 * 判断是否登录接口<br>
	 */
	public boolean hasLogin() {
		return core.loggedIn.get();
	}

	/**
	 * 登录接口<br>
	 *
	 * @param openId 用户ID
	 */
	public void login(String openId, EcgOpenApiCallback.LoginCallback lgint) {
		EcgSdk sdk = core;
		// An invalid openId is rejected before any network check. Online, login runs on the
		// "login" thread and this method returns before the result. Offline, only a local login is
		// tried.
		if (sdk.initialized && !sdk.destroyed.get()) {
			EcgOpenApiCallback.LoginCallback wrapped = sdk.new LoginCallbackWrapper(lgint);
			if (EcgSdk.isInvalidOpenId(openId)) {
				wrapped.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_NO_OPENID);
				return;
			}
			if (sdk.isNetworkConnected()) {
				new Thread(sdk.new LoginTask(openId, wrapped), "login").start();
				return;
			}
			// 无网络时尝试本地登录
			if (sdk.loginOffline(openId)) {
				wrapped.loginOk();
				return;
			}
			wrapped.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_NO_NET);
			return;
		}
		// Before init or after destroy, the caller's own callback is used directly, not the
		// wrapper.
		lgint.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_OSDK_INIT_ERROR);
	}

	/**
	 * 开始录制
	 *
	 * @param rt 录制时长
	 */
	public void startRecord(RECORD_MODE rt, EcgOpenApiCallback.RecordCallback callback) {
		core.startRecord(rt, callback);
	}

	/**
	 * 停止录制接口<br>
	 */
	public synchronized void stopRecord() throws IOException {
		core.stopRecord();

	}

	/**
	 * 注册用户接口<br>
	 * 体重、年龄、身高为负数时注册失败
	 */
	public void registerUser(UserInfo userInfo,
	                         EcgOpenApiCallback.RegisterCallback mRegisterCallback) {
		EcgSdk sdk = core;
		// Negative weight, age or height fails before init and network are checked; zero is
		// accepted.
		if (userInfo.weight >= 0 && userInfo.age >= 0 && userInfo.height >= 0) {
			if (!sdk.initialized) {
				mRegisterCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_OSDK_INIT_ERROR);
				return;
			}
			if (sdk.destroyed.get()) {
				mRegisterCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_OSDK_INIT_ERROR);
				return;
			}
			if (!sdk.isNetworkConnected()) {
				mRegisterCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_NO_NET);
				return;
			}
			// This returns at once, and the result arrives later from the "register" thread's
			// task.
			new Thread(sdk.new RegisterTask(userInfo, mRegisterCallback), "register").start();
			return;
		}
		mRegisterCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_USER_INFO_ERROR);
	}

	/**
	 * 是否正在录制
	 */
	public boolean isRunningRecord() {
		return core.recording.get();
	}
}
