/*
 * Builds a DeviceConfig in one of two ways. createFromConfig decodes a six-value config array step
 * by step into a CollectorConfig. It returns null as soon as the ECG type, sample-rate or
 * lead-rate code is unknown. It then maps the lead count, the accelerometer and temperature flags
 * and the work-mode code onto DeviceSession and CollectorFlags enums. createFromModule collects
 * the EcgCommand entries listed by a RecordHeader and hands them to createFromLeads, which picks
 * the ECG, temperature and accelerometer entries by type code and fills the other values with
 * fixed defaults.
 */
package com.b.device;

import com.dallatec.waveform.DeviceSession;
import com.dallatec.collector.config.CollectorConfig;
import com.dallatec.reader.EcgCommand;
import com.dallatec.reader.RecordHeader;

/**
 * Factory class for creating DeviceConfig from binary config data
 */
public final class CollectorFactory {

	/**
	 * Create DeviceConfig from binary configuration data
	 * Config data 格式： <br>
	 * <lu> <li>data[0] 心电配置:ecg type</li> <li>data[1] 心电配置:采样率</li>
	 * <li>data[2] 心电配置</li> <li>data[3] 心电配置: bit 0-3, bit 4</li>
	 * <li>data[4] 系统配置:工作模式</li> <li>data[5] 系统配置:录制测量序号</li> </lu> <br>
	 * 
	 * @param data raw configuration values
	 * @return the configuration, or null if a value is not supported
	 */
	public static DeviceConfig createFromConfig(short[] data) {
		// Every field is reset first, so any field that no later step sets ends as false or zero;
		// mode 0x01 below relies on this.
		CollectorConfig collectorConfig = new CollectorConfig();
		collectorConfig.ecgType = 0;
		collectorConfig.modeFlag = 0;
		collectorConfig.sampleRate = 0;
		collectorConfig.leadRate = 0;
		collectorConfig.stepUv = 0;
		collectorConfig.mvBits = 0;
		collectorConfig.wirelessEnabled = false;
		collectorConfig.batteryEnabled = false;
		collectorConfig.usbEnabled = false;
		collectorConfig.ecgEnabled = false;
		collectorConfig.tempEnabled = false;
		collectorConfig.accEnabled = false;
		collectorConfig.activeEnabled = false;
		collectorConfig.storageEnabled = false;
		collectorConfig.recordEnabled = false;
		collectorConfig.realtimeEnabled = false;
		collectorConfig.valid = false;

		boolean configOk = true;

		// ECG type
		short ecgtype = data[0];
		// Each ECG type sets the lead layout, channel, filter and extension options; types 0x03,
		// 0x05 and 0x06 share identical single-lead settings. Any code outside 0x00–0x0a rejects
		// the whole array.
		switch (ecgtype) {
		case 0x00:
			collectorConfig.setLeads(1, 1, new String[] { "Ecg" });
			collectorConfig.setChannelOptions(true, true, false);
			collectorConfig.setFilterEnabled(true);
			collectorConfig.setExtOptions(true, false, false);
			break;
		case 0x01:
			collectorConfig.setLeads(3, 3, new String[] { "I", "II", "V5" });
			collectorConfig.setChannelOptions(true, true, false);
			collectorConfig.setFilterEnabled(true);
			collectorConfig.setExtOptions(true, false, false);
			break;
		case 0x02:
			collectorConfig.setLeads(12, 8, new String[] { "I", "II", "V1", "V2", "V3", "V4", "V5", "V6" });
			collectorConfig.setChannelOptions(true, true, false);
			collectorConfig.setFilterEnabled(true);
			collectorConfig.setExtOptions(true, false, false);
			break;
		case 0x03:
			collectorConfig.setLeads(1, 1, new String[] { "ECG" });
			collectorConfig.setChannelOptions(false, false, true);
			collectorConfig.setFilterEnabled(false);
			collectorConfig.setExtOptions(false, false, false);
			break;
		case 0x04:
			collectorConfig.setLeads(8, 4, new String[] { "I", "II", "V1", "V5" }, true);
			collectorConfig.setChannelOptions(true, true, false);
			collectorConfig.setFilterEnabled(true);
			collectorConfig.setExtOptions(true, true, true);
			break;
		case 0x05:
			collectorConfig.setLeads(1, 1, new String[] { "ECG" });
			collectorConfig.setChannelOptions(false, false, true);
			collectorConfig.setFilterEnabled(false);
			collectorConfig.setExtOptions(false, false, false);
			break;
		case 0x06:
			collectorConfig.setLeads(1, 1, new String[] { "ECG" });
			collectorConfig.setChannelOptions(false, false, true);
			collectorConfig.setFilterEnabled(false);
			collectorConfig.setExtOptions(false, false, false);
			break;
		case 0x07:
			collectorConfig.setLeads(3, 2, new String[] { "I", "II" }, true);
			collectorConfig.setChannelOptions(true, true, false);
			collectorConfig.setFilterEnabled(true);
			collectorConfig.setExtOptions(true, true, true);
			break;
		case 0x08:
			collectorConfig.setLeads(8, 4, new String[] { "I", "II", "V1", "V5" }, true);
			collectorConfig.setChannelOptions(true, true, false);
			collectorConfig.setFilterEnabled(true);
			collectorConfig.setExtOptions(true, true, true);
			break;
		case 0x09:
			collectorConfig.setLeads(12, 8, new String[] { "I", "II", "V1", "V2", "V3", "V4", "V5", "V6" });
			collectorConfig.setChannelOptions(true, true, false);
			collectorConfig.setFilterEnabled(true);
			collectorConfig.setExtOptions(true, true, true);
			break;
		case 0x0a:
			collectorConfig.setLeads(1, 1, new String[] { "ECG" });
			collectorConfig.setChannelOptions(true, true, false);
			collectorConfig.setFilterEnabled(false);
			collectorConfig.setExtOptions(true, false, false);
			break;
		default:
			configOk = false;
			break;
		}

		if (!configOk) {
			collectorConfig.valid = false;
			configOk = collectorConfig.valid;
			return null;
		}

		collectorConfig.ecgType = ecgtype;

		int value = 0;
		// Sample rate
		short code = data[1];
		// Codes 0x00–0x05 map to 100, 128, 200, 256, 500 and 512, and 0x7f maps to 127; any other
		// code leaves value at 0, which the check below turns into a null result. For example,
		// data[1] = 0x04 gives 500.
		switch (code) {
		case 0x00:
			value = 100;
			break;
		case 0x01:
			value = 128;
			break;
		case 0x02:
			value = 200;
			break;
		case 0x03:
			value = 256;
			break;
		case 0x04:
			value = 500;
			break;
		case 0x05:
			value = 512;
			break;
		case 0x7f:
			value = 127;
			break;
		default:
			break;
		}
		int sampleRate = value;

		if (value == 0) {
			collectorConfig.valid = false;
			configOk = collectorConfig.valid;
			return null;
		}

		collectorConfig.sampleRate = sampleRate;

		value = 0;
		// data[2]: 0x00:200；0x01:250；0x02:400；0x03:500
		int leadRate = data[2];
		// This switch has no default branch, but an unknown code has the same effect as for the
		// sample rate: value stays 0 and the method returns null.
		switch (leadRate) {
		case 0:
			value = 200;
			break;
		case 1:
			value = 250;
			break;
		case 2:
			value = 400;
			break;
		case 3:
			value = 500;
			break;
		}
		leadRate = value;

		if (value == 0) {
			collectorConfig.valid = false;
			configOk = collectorConfig.valid;
			return null;
		}
		collectorConfig.leadRate = leadRate;

		// AD : data[3] 0-3

		int mvBits = 0;
		int stepUv = 0;
		// Only the low four bits select the AD setting, and bit 4 is read separately for the
		// accelerometer rate. Codes 0x04–0x0f leave mvBits and stepUv at 0 without rejecting the
		// config. Example: data[3] = 0x13 gives code 3, so mvBits = 1024 and stepUv = 2048.
		int configByte = data[3] & 0xF;
		int[] addressSpace = null;

		switch (configByte) {
		case 0x00:
			addressSpace = new int[] { 8, 256 };
			break;
		case 0x01:
			addressSpace = new int[] { 16, 256 };
			break;
		case 0x02:
			addressSpace = new int[] { 32, 256 };
			break;
		case 0x03:
			addressSpace = new int[] { 1024, 2048 };
			break;
		case 0x0f:
			addressSpace = new int[2];
			break;
		default:
			break;
		}
		if (addressSpace != null) {
			mvBits = addressSpace[0];
			stepUv = addressSpace[1];
		}

		collectorConfig.stepUv = stepUv;
		collectorConfig.mvBits = mvBits;

		int flash = 0;
		// data[3] bit 4: 0 -> 50, 1 -> 25 (only with accelerometer)
		if (collectorConfig.accEnabled) {
			configByte = data[3];
			// The shift binds tighter than the mask, so this is (data[3] >> 4) & 1; for 0x13 that
			// is 1, which gives 25.
			int accBit = configByte >> 4 & 1;
			switch (accBit) {
			case 0:
				flash = 50;
				break;
			case 1:
				flash = 25;
				break;
			}
		} else {
			flash = 0;
		}
		collectorConfig.accRate = flash;

		// System Config
		code = data[4];

		// Mode 0x01 keeps every flag from the reset above. Other unlisted codes also leave the
		// flags alone but are still stored as workMode. Modes that switch the accelerometer set
		// its rate with it, as data[3] bit 4 gives it above.
		switch (code) {
		case 0x00: // A4
			collectorConfig.modeFlag = 1;

			collectorConfig.ecgEnabled = true;
			collectorConfig.tempEnabled = false;
			collectorConfig.accEnabled = true;
			collectorConfig.accRate = (data[3] >> 4 & 1) == 1 ? 25 : 50;
			collectorConfig.activeEnabled = true;
			collectorConfig.storageEnabled = false;
			collectorConfig.wirelessEnabled = true;
			collectorConfig.batteryEnabled = true;
			collectorConfig.usbEnabled = false;
			break;
		case 0x01: // A5
			break;
		case 0x02: // USB
			collectorConfig.modeFlag = 1;
			collectorConfig.ecgEnabled = true;
			collectorConfig.tempEnabled = false;
			collectorConfig.accEnabled = false;
			collectorConfig.accRate = 0;
			collectorConfig.activeEnabled = false;
			collectorConfig.storageEnabled = false;
			collectorConfig.wirelessEnabled = false;
			collectorConfig.batteryEnabled = false;
			collectorConfig.usbEnabled = true;
			break;
		}

		collectorConfig.workMode = code;

		// data[5]
		short recordIndex = data[5];

		collectorConfig.recordIndex = recordIndex;
		// Reached only after the ECG type, sample rate and lead rate have all decoded to supported
		// values.
		collectorConfig.valid = true;

		configOk = collectorConfig.valid;

		if (!configOk) {
			return null;
		}
		
		DeviceSession.LeadMode modesig = null;
		// Only lead counts 1, 3 and 8 map to a DeviceSession.LeadMode. Any other count leaves modesig null, and
		// the method returns null below.
		switch (collectorConfig.leadCount) {
		case 1:
			modesig = DeviceSession.LeadMode.ECG_1;
			break;
		case 3:
			modesig = DeviceSession.LeadMode.ECG_3;
			break;
		case 8:
			modesig = DeviceSession.LeadMode.ECG_8;
			break;
		}
		
		DeviceSession.BatteryType modeext = null;
		// Temperature and accelerometer together give BAT_TEMP_ACC, the accelerometer alone gives
		// BAT_ACC, and everything else gives NO, so temperature without the accelerometer also
		// maps to NO.
		if (collectorConfig.accEnabled && collectorConfig.tempEnabled)
			modeext = DeviceSession.BatteryType.BAT_TEMP_ACC;
		else if (collectorConfig.accEnabled)
			modeext = DeviceSession.BatteryType.BAT_ACC;
		else
			modeext = DeviceSession.BatteryType.NO;
		
		if (modesig == null || modeext == null) {
			new StringBuilder("---makeCollector--- error:ecgType=").append(modesig).append(",extType=").append(modeext);
			return null;
		}
		
		// The work-mode code is read again as a byte so it can be matched against the byte
		// constants of CollectorFlags. Codes other than 0, 1 and 2 leave model null, and the
		// DeviceConfig is then built with a null mode.
		byte modeCode = (byte) data[4];
		CollectorFlags.Mode model = null;
		switch (modeCode) {
		case CollectorFlags.MODE_A04:
			model = CollectorFlags.Mode.A04;
			break;
		case CollectorFlags.MODE_A05:
			model = CollectorFlags.Mode.A05;
			break;
		case CollectorFlags.MODE_USB:
			model = CollectorFlags.Mode.USB;
			break;
		}
		
		// The sample rate and lead rate go in as decoded Hz values, not codes. The accelerometer
		// rate (0, 25 or 50) is stored as batchSize.
		DeviceConfig config = new DeviceConfig(modesig, collectorConfig.sampleRate, collectorConfig.leadRate, modeext, collectorConfig.mvBits, collectorConfig.stepUv, model);
		config.accel = collectorConfig.accEnabled;
		config.active = collectorConfig.activeEnabled;
		config.temp = collectorConfig.tempEnabled;
		config.index = collectorConfig.recordIndex;
		config.batchSize = collectorConfig.accRate;

		return config;
	}
	
	/**
	 * Create DeviceConfig from RecordHeader
	 */
	public static DeviceConfig createFromModule(RecordHeader h) {
        // There is one slot per declared data type, and each typeId is looked up in the header.
        // typeIds must hold at least dataTypeNum entries, or the loop throws
        // ArrayIndexOutOfBoundsException.
        EcgCommand[] infos = new EcgCommand[h.dataTypeNum];
        for (int i = 0; i < h.dataTypeNum; i++) {
            infos[i] = h.getTypeInfo(h.typeIds[i]);
        }
		
		return createFromLeads(infos);
	}
	
	/**
	 * Create DeviceConfig from resolved EcgCommand leads
	 */
	private static DeviceConfig createFromLeads(EcgCommand[] typeInfos) {
		EcgCommand ecgInfo = null;
		EcgCommand accInfo = null;
		EcgCommand batInfo = null;
		
		// type codes: 0-2 ECG, 21 temperature, 22 accelerometer
		for (int i = 0; i < typeInfos.length; i++) {
			if (typeInfos[i] == null) {
				continue;
			}
			// When several entries fall into the same category, the last one in array order wins;
			// null entries and type codes other than 0–2, 21 and 22 are ignored.
			switch (typeInfos[i].typeId) {
			case 0:
			case 1:
			case 2:
				ecgInfo = typeInfos[i];
				break;
			case 22:
				accInfo = typeInfos[i];
				break;
			case 21:
				batInfo = typeInfos[i];
				break;
			}
		}
		
		// Without an ECG entry there is nothing to build, so the caller gets null.
		if (ecgInfo == null) {
			return null;
		}
		
		// Starts as the raw rate code, so a code outside 0x00–0x05 passes through unchanged as the
		// rate. Listed codes are replaced by the same rates createFromConfig uses, for example
		// 0x03 becomes 256.
		int ecgSpanHz = ecgInfo.sampleRate;
		// The lead rate, AD bits and step are not read from any entry on this path; they are fixed
		// at 200, 0 and 0.
		int ecgRateHz = 200;
		int ecgMvBits = 0;
		int ecgStepUv = 0;
		DeviceSession.LeadMode ecgModeInner = null;
		// The filtering loop guarantees that typeId is 0, 1 or 2 here, so this switch always sets
		// a lead mode.
		switch (ecgInfo.typeId) {
		case 0:
			ecgModeInner = DeviceSession.LeadMode.ECG_1;
			break;
		case 1:
			ecgModeInner = DeviceSession.LeadMode.ECG_3;
			break;
		case 2:
			ecgModeInner = DeviceSession.LeadMode.ECG_8;
			break;
		}
		switch (ecgInfo.sampleRate) {
		case 0x00:
			ecgSpanHz = 100;
			break;
		case 0x01:
			ecgSpanHz = 128;
			break;
		case 0x02:
			ecgSpanHz = 200;
			break;
		case 0x03:
			ecgSpanHz = 256;
			break;
		case 0x04:
			ecgSpanHz = 500;
			break;
		case 0x05:
			ecgSpanHz = 512;
			break;
		}
		
		boolean accelExt = (accInfo != null);
		boolean batteryExt = (batInfo != null);
		
		// Unlike createFromConfig, this path gives temperature alone its own value (BAT_TEMP) and
		// maps no extension to BAT. One of the four branches always overwrites the initial value.
		DeviceSession.BatteryType ecgModeExt = DeviceSession.BatteryType.BAT_TEMP_ACC;
		if (accelExt && batteryExt) {
			ecgModeExt = DeviceSession.BatteryType.BAT_TEMP_ACC;
		} else if (accelExt && !batteryExt) {
			ecgModeExt = DeviceSession.BatteryType.BAT_ACC;
		} else if (!accelExt && batteryExt) {
			ecgModeExt = DeviceSession.BatteryType.BAT_TEMP;
		} else if (!accelExt && !batteryExt) {
			ecgModeExt = DeviceSession.BatteryType.BAT;
		}
		
		int accSpeedHz = 0;
		if (accelExt) {
			// Accelerometer rate codes 1, 2 and 3 give 5, 25 and 50; any other code, or a missing
			// accelerometer entry, leaves 0.
			switch (accInfo.sampleRate) {
			case 1:
				accSpeedHz = 5;
				break;
			case 2:
				accSpeedHz = 25;
				break;
			case 3:
				accSpeedHz = 50;
				break;
			}
		}
		
		// The module path always reports mode A05, with activity off and record index 0.
		CollectorFlags.Mode ecgModeModel = CollectorFlags.Mode.A05;
		DeviceConfig cfg = new DeviceConfig(ecgModeInner, ecgSpanHz, ecgRateHz, ecgModeExt, ecgMvBits, ecgStepUv, ecgModeModel);
		cfg.accel = accelExt;
		cfg.active = false;
		cfg.temp = batteryExt;
		cfg.index = 0;
		cfg.batchSize = accSpeedHz;
		return cfg;
	}
}
