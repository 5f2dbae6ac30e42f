/*
 * Declares a power-line frequency setting and static JNI bindings into the native TestCallEcg
 * library, which loads once when the class initialises. The load result is recorded so callers can
 * check isLibraryLoaded first. Calling a native method when loading failed throws
 * UnsatisfiedLinkError.
 */
package test.com;

import android.util.Log;

public class TestCallEcgActivity {

    public enum PowerLineFrequency {
        _50HZ(50),
        _60HZ(60),
        NO(0);

        public final int frequencyHz;

        private PowerLineFrequency(int freq) {
            frequencyHz = freq;
        }

        /**
         * Takes an index, not a frequency in Hz: 0, 1 and 2 map to _50HZ, _60HZ and NO. Any other
         * value, including 50 or 60, gives NO.
         */
        public static PowerLineFrequency fromValue(int freq) {
            switch (freq) {
                case 0:
                    return PowerLineFrequency._50HZ;
                case 1:
                    return PowerLineFrequency._60HZ;
                case 2:
                    return PowerLineFrequency.NO;
            }
            return PowerLineFrequency.NO;
        }
    }

    private static boolean libraryLoaded = false;
  static {
        try {
            System.loadLibrary("TestCallEcg");
            libraryLoaded = true;
        }
        catch(UnsatisfiedLinkError uee) {
            Log.e("JNI", "WARNING: Could not load libTestCallEcg.so");
            libraryLoaded = false;
        }
    }
    
    public static boolean isLibraryLoaded () {
        return libraryLoaded ;
    } 
    public static native void ECG_Filter_init(); 
    public static native void ECG_init(int mode);
    
    public static native void ECG_Ana_init(); 
    public static native int ECG_getVersion();
    public static native short[] ECG_Sink_Filter(short[] samples);
    public static native short[] ECG_Filter_Notch_60Hz(short[] samples);
    public static native short[] ECG_main_proc(short[] samples);

    private static String describeCode(int code){
        return DebugLog.c(code);
    }
    private static String describeStatus(int status){
        return DebugLog.b(status);

    }
}
