package com.calnenex.osdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.calnenex.ecg.EcgManager;

import java.io.IOException;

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
		// After destroy this call does nothing and throws nothing.
		core.initialize(ctx, key, token, sign, orgName, sdkCallback, packageName);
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
		switch (core.getDeviceType()) {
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
		core.setUse50Hz(isOpen);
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
		core.connectBluetooth(mac, type);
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
		core.startDataCollect();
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
		// This must be called before isSupportBluetooth, enableBluetooth, startDiscovery or
		// stopDiscovery, which all use this scanner. Each call replaces the scanner and callback.
		core.createBluetoothScanner(monitor);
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
		// Online, login runs on the "login" thread and this method returns before the result.
		// Offline, only a local login is tried.
		core.login(openId, lgint);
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
		// Negative weight, age or height fails before init and network are checked; zero is
		// accepted. The result arrives later from the "register" thread.
		core.register(userInfo, mRegisterCallback);
	}

	/**
	 * 是否正在录制
	 */
	public boolean isRunningRecord() {
		return core.recording.get();
	}
}
