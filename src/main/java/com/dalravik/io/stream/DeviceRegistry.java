/*
 * Maps device keys of the form model---manufacturer to DeviceProfile objects. Each DeviceModel
 * constant builds its profile with volume 100 and two channels. Only the last constant carries a
 * model and manufacturer, and registerDevices enters just that one. The map holds the constant's
 * own profile object, so a change through either reference shows in both.
 */
package com.dalravik.io.stream;

import java.util.HashMap;

 
public final class DeviceRegistry {

	static final boolean ENABLE_REGISTRY = true;
	static final boolean ENABLE_FALLBACK = true;
	
	public static HashMap<String, DeviceProfile> profiles = new HashMap<String, DeviceProfile>();
	
	public enum DeviceModel {
		
		SAMSUNG_PHONE_SCH_n719("","",					false, true, true),
		
		COOLPAD_PHONE_5870("","",						true, false, false),
		
		SAMSUNG_PHONE_SCH_i993("","",					false,  true, true),
		
		SAMSUNG_PHONE_GT_i9300("","",					false, true,  true),
		
		HUAWEI_PHONE_C8813("","",						true, true,  false),
		 
		SAMSUNG_PAD_N8010("","", 						false, true,  true),
		
		SONY_PHONE_LT26W("LT26w","Sony Ericsson",		true, true, false);
		
		public DeviceProfile profile;
		DeviceModel(String model, String manufacturer, 
				boolean inputHigh, boolean outputHigh, boolean powerOutput) {
			profile = new DeviceProfile(model, manufacturer,
					inputHigh, outputHigh, powerOutput, 100);
		}
	}
	public static void registerDevices() {
		profiles.put("LT26w---" + "Sony Ericsson", DeviceModel.SONY_PHONE_LT26W.profile);
	}
	
	private static String currentDeviceKey() {
		return makeKey(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
	}
	
	private static String makeKey(String model, String manufacturer) {
		return model + "---" + manufacturer;
	}
	
	private static DeviceProfile findProfile(String model, String manufacturer) {
		String key=makeKey(model, manufacturer);
		// Returns null for an unregistered key; this class registers nothing until registerDevices
		// runs.
		if (profiles.containsKey(key)) {
			return profiles.get(key);
		}else{
			return null;
		}
	}
	
	/**
	 * Registers the known devices, then returns the last constant's profile whatever the current
	 * device is.
	 */
	private static DeviceProfile defaultProfile() {
		registerDevices();
		String model = android.os.Build.MODEL;
		String manufacturer = android.os.Build.MANUFACTURER;		
		return DeviceRegistry.DeviceModel.SONY_PHONE_LT26W.profile;
	}
}
