/*
 * Turns acquisition settings and recorded file headers into maps of EcgCommand descriptors keyed
 * by data-type name, and converts between real sample rates and the one-byte codes stored in them.
 * buildTypeInfo builds up to five entries from a DeviceConfig, choosing typeIds through toTypeCode
 * and rate codes through the string-keyed tables. buildTypeInfoFromRecord walks a RecordHeader the
 * other way, naming each entry through getTypeKey. The lead-mode lookup depends on an ordinal
 * table that is built lazily and cached in a static field.
 */
package com.b.device;

import com.dallatec.waveform.DeviceSession;
import android.text.format.Time;

import com.dallatec.reader.EcgCommand;
import com.dallatec.reader.EcgReader;
import com.dallatec.reader.RecordHeader;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public final class EcgTypeMapper {
    // 数据类型常量
    public static final String KEY_TYPE_INFO_ECG = "KEY_TYPE_INFO_ECG";
    public static final String KEY_TYPE_INFO_ECG_ANALYSIS = "KEY_TYPE_INFO_ECG_ANALYSIS";
    public static final String KEY_TYPE_INFO_ACCELERATE = "KEY_TYPE_INFO_ACCELERATE";
    public static final String KEY_TYPE_INFO_ACCELERATE_ANALYSIS = "KEY_TYPE_INFO_ACCELERATE_ANALYSIS";
    public static final String KEY_TYPE_INFO_TEMPERATURE = "KEY_TYPE_INFO_TEMPERATURE";
    
    // 时间格式常量
    public static final String DATE_FORMAT = "%Y-%m-%d";
    public static final String TIME_FORMAT = "%H-%M-%S";
    public static final String DATE_TIME_FORMAT = "%Y-%m-%d %H:%M:%S";
    public static final String FILE_NAME_FORMAT = "%Y-%m-%d_%H%M%SZ";
    
    /**
     * Cache for getSampleTypeOrdinals, indexed by LeadMode ordinal; null until first use.
     */
    private static int[] sampleTypeOrdinals;
    

    /**
     * Codes 0, 1 and 2 share the ECG key, so a record holding several ECG types keeps only the
     * last in a map; any other code yields null.
     */
    private static String getTypeKey(int typeCode) {
        switch (typeCode) {
            case 23: // ECG Analysis
                return KEY_TYPE_INFO_ECG_ANALYSIS;
            case 25: // Accelerate Analysis
                return KEY_TYPE_INFO_ACCELERATE_ANALYSIS;
            case 21: // Temperature
                return KEY_TYPE_INFO_TEMPERATURE;
            case 22: // Accelerate
                return KEY_TYPE_INFO_ACCELERATE;
            case 0: // ECG 1-lead
            case 2: // ECG 8-lead
            case 1: // ECG 3-lead
                return KEY_TYPE_INFO_ECG;
            default:
                return null;
        }
    }
    
    /**
     * Goes through the ordinal table: ECG_1 hits branch 1 and returns 0, ECG_3 returns 1, ECG_8
     * returns 2, the codes getTypeKey treats as ECG. Any other mode finds 0 in the table and
     * returns -1.
     */
    public static byte toTypeCode(DeviceSession.LeadMode leadMode) {
        switch (getSampleTypeOrdinals()[leadMode.ordinal()]) {
            case 1: // ECG_1
                return 0;
            case 2: // ECG_3
                return 1;
            case 3: // ECG_8
                return 2;
            default:
                return -1;
        }
    }
    
    // 将DeviceConfig转换为类型信息映射
    public static HashMap buildTypeInfo(DeviceConfig config) {
        // Each section is independent (lead non-null, accel, temp), so with none set the map comes
        // back empty. An unsupported rate is not rejected; its -1 code is stored as is.
        HashMap typeInfo = new HashMap();
        
        if (config.lead != null) {
            // For example, ECG_3 at 256 Hz gives typeId 1 and rate code 3.
            byte ecgTypeCode = toTypeCode(config.lead);
            byte sampleRateCode = sampleRateToCode(config.sampleRate);

			int gain = config.gain;
            new StringBuilder("---getTypeInfo---collector.mEcgSample:").append(config.sampleRate).append(",sampleType:").append(sampleRateCode);
            // ECG信息
            EcgCommand ecgCmd = new EcgCommand();
            ecgCmd.typeId = ecgTypeCode;
            ecgCmd.gain = 1;
            ecgCmd.compressType = 0;
            ecgCmd.precision = 12;
            ecgCmd.voltage = 3;
            ecgCmd.sampleRate = sampleRateCode;
            typeInfo.put(KEY_TYPE_INFO_ECG, ecgCmd);
            
            // ECG分析信息
            EcgCommand ecgAnalysisCmd = new EcgCommand();
            // The analysis entry reuses the ECG rate code but has fixed type 23 and zeroed gain,
            // precision and voltage.
            ecgAnalysisCmd.typeId = (byte) 23;
            ecgAnalysisCmd.gain = 0;
            ecgAnalysisCmd.compressType = 0;
            ecgAnalysisCmd.precision = 0;
            ecgAnalysisCmd.voltage = 0;
            ecgAnalysisCmd.sampleRate = sampleRateCode;
            typeInfo.put(KEY_TYPE_INFO_ECG_ANALYSIS, ecgAnalysisCmd);
        }
        
        if (config.accel) {


			// The accelerometer code comes from batchSize, not sampleRate: 25 gives 2, and
			// anything but 5, 25 or 50 gives -1.
			byte sampleRateCode = accelerateRateToCode(config.batchSize);

            
            // 加速度信息
            EcgCommand accCmd = new EcgCommand();
            accCmd.typeId = (byte) 22;
            accCmd.gain = 0;
            accCmd.compressType = 0;
            accCmd.precision = 1;
            accCmd.voltage = 0;
            accCmd.sampleRate = sampleRateCode;
            typeInfo.put(KEY_TYPE_INFO_ACCELERATE, accCmd);
            
            // 加速度分析信息
            EcgCommand accAnalysisCmd = new EcgCommand();
            accAnalysisCmd.typeId = (byte) 25;
            accAnalysisCmd.gain = 0;
            accAnalysisCmd.compressType = 0;
            accAnalysisCmd.precision = 1;
            accAnalysisCmd.voltage = 0;
            accAnalysisCmd.sampleRate = 0;
            typeInfo.put(KEY_TYPE_INFO_ACCELERATE_ANALYSIS, accAnalysisCmd);
        }
 
        if (config.temp) {
            // 温度信息
            EcgCommand tempCmd = new EcgCommand();
            tempCmd.typeId = (byte) 21;
            tempCmd.gain = 0;
            tempCmd.compressType = 0;
            tempCmd.precision = 0;
            tempCmd.voltage = 0;
            tempCmd.sampleRate = 1;
            typeInfo.put(KEY_TYPE_INFO_TEMPERATURE, tempCmd);
        }

        DeviceSession.BatteryType mode = config.mode;

        return typeInfo;
    }

    private static HashMap buildTypeInfoFromRecord(RecordHeader record) {
        HashMap typeInfo = new HashMap();
        
        // Copies entry i from parallel arrays, so each must hold at least dataTypeNum elements or
        // the loop throws ArrayIndexOutOfBoundsException. A header without typeIds returns null
        // rather than an empty map.
        if (record.typeIds != null) {
            for (int i = 0; i < record.dataTypeNum; i++) {
                EcgCommand cmd = new EcgCommand();
                cmd.typeId = record.typeIds[i];
                cmd.gain = record.gains[i];
                cmd.compressType = record.compressTypes[i];
                cmd.precision = record.precisions[i];
                cmd.voltage = record.voltages[i];
                cmd.sampleRate = record.sampleRates[i];
                
                // Entries with the same key overwrite earlier ones, and an unrecognised code lands
                // under the null key, which HashMap permits.
                String key = getTypeKey(cmd.typeId);
                typeInfo.put(key, cmd);
            }
            return typeInfo;
        }
        
        return null;
    }
    
    private static String getFileDate(String filePath) throws UnknowFileException, UnknowVersionException, IOException {
        EcgReader reader = new EcgReader();

        // open sits outside the try, so release runs only after a successful open; a failed open
        // just propagates its exception.
        reader.open(filePath);

        try {
            RecordHeader record = reader.getRecord();

            String date = formatTime(record.recordTime, DATE_FORMAT);

            return date;
        } finally {
            reader.release();
        }
    }
    
    /**
     * Keys are decimal strings, so the int goes through String.valueOf: 256 finds "256" and
     * returns 3, while 250 misses and returns -1.
     */
    private static byte sampleRateToCode(int sampleRate) {
        HashMap sampleMap = new HashMap();
        sampleMap.put("100", (byte) 0);
        sampleMap.put("128", (byte) 1);
        sampleMap.put("200", (byte) 2);
        sampleMap.put("256", (byte) 3);
        sampleMap.put("500", (byte) 4);
        
        Byte code = (Byte) sampleMap.get(String.valueOf(sampleRate));
        return code != null ? code.byteValue() : -1;
    }
    
    private static byte accelerateRateToCode(int sampleRate) {
        HashMap sampleMap = new HashMap();
        sampleMap.put("25", (byte) 2);
        sampleMap.put("5", (byte) 1);
        sampleMap.put("50", (byte) 3);
        
        Byte code = (Byte) sampleMap.get(String.valueOf(sampleRate));
        return code != null ? code.byteValue() : -1;
    }
    
    private static int codeToAccelerateRate(byte code) {
        HashMap rateMap = new HashMap();
        rateMap.put((byte) 2, 25);
        rateMap.put((byte) 1, 5);
        rateMap.put((byte) 3, 50);
        
        // The byte argument autoboxes to Byte, matching the Byte keys above; an Integer lookup
        // would always miss. Code 3 returns 50.
        Integer rate = (Integer) rateMap.get(code);
        return rate != null ? rate.intValue() : -1;
    }
    
    /**
     * Inverse of sampleRateToCode: code 4 returns 500, and anything outside 0 to 4 returns -1.
     */
    public static int codeToSampleRate(byte code) {
        HashMap rateMap = new HashMap();
        rateMap.put((byte) 0, 100);
        rateMap.put((byte) 1, 128);
        rateMap.put((byte) 2, 200);
        rateMap.put((byte) 3, 256);
        rateMap.put((byte) 4, 500);
        
        Integer rate = (Integer) rateMap.get(code);
        return rate != null ? rate.intValue() : -1;
    }
    
    private static byte defaultTypeCode() {
        return 1;
    }
    
    // 时间格式化方法
    public static String formatTime(long time, String format) {
        // android.text.format.Time formats with strftime-style patterns like the % constants
        // above, in the default time zone.
        Time timeObj = new Time();
        timeObj.set(time);
        return timeObj.format(format);
    }
    
    /**
     * SimpleDateFormat takes the default zone at construction, so this formats in GMT+0. The
     * process-wide default is left at GMT+8 afterwards.
     */
    private static String formatIsoTime(long time) {
        // 设置时区为GMT+0:00
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+0:00"));
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        
        // 重置为GMT+8:00
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8:00"));
        return format.format(time);
    }
    
    private static String formatDateTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(time));
    }
    
    // 枚举序号到switch分支的映射表
    private static int[] getSampleTypeOrdinals() {
        if (sampleTypeOrdinals != null) {
            return sampleTypeOrdinals;
        }
        
        // Each assignment catches NoSuchFieldError, so an absent constant leaves its slot at 0,
        // which toTypeCode treats as unknown.
        int[] ordinals = new int[DeviceSession.LeadMode.values().length];
        
        try {
			ordinals[DeviceSession.LeadMode.ECG_1.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
        
        try {
			ordinals[DeviceSession.LeadMode.ECG_3.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
        
        try {
			ordinals[DeviceSession.LeadMode.ECG_8.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
        
        sampleTypeOrdinals = ordinals;
        return ordinals;
    }
}
