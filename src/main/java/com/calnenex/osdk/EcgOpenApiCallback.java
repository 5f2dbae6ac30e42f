/*
 * Declares the constants, failure enums and callback interfaces an SDK client implements to hear
 * about registration, login, recording, Bluetooth scanning and device state. It holds no state of
 * its own. Each interface groups events the client implements, and each failure callback gets one
 * enum value naming the reason.
 */
package com.calnenex.osdk;

import android.bluetooth.BluetoothDevice;

public class EcgOpenApiCallback
{
    public static final int DEVICE_NOT_READY_UNKNOWN_DEVICE    = -1;

    public static final int DEVICE_NOT_READY_NOT_SUPPORT_DEVICE    = -2;

    /**
     * Shares its SYS_ names with REGISTER_FAIL_MSG, but the two are separate enum types. So
     * LOGIN_FAIL_MSG.SYS_0 never equals REGISTER_FAIL_MSG.SYS_0, and a switch must name the right
     * type.
     */
    public static enum LOGIN_FAIL_MSG
    {
        LOGIN_FAIL_NO_RESPOND,
        LOGIN_FAIL_NO_USER,
        LOGIN_FAIL_NO_NET,
        LOGIN_FAIL_NO_OPENID,
        LOGIN_FAIL_OSDK_INIT_ERROR,
        LOGIN_FAIL_UNAUTHORIZED,
        LOGIN_FAIL_ACCOUNT_FROZEN,
        LOGIN_FAIL_PACKAGE_NAME_MISMATCH,
        SYS_0,
        SYS_USER_EXIST_E,
        SYS_THIRD_PARTY_ID_CHECKING,
        SYS_APP_ID_CHECKING,
        SYS_APP_PACKAGE_ID_NOT_EXIST,
        SYS_APP_ID_ERROR,
        SYS_THIRD_PARTY_ID_NOT_EXIST,
        SYS_LOW_VERSION;

        /**
         * An enum constructor is private whether or not it says so; this empty one adds nothing.
         */
        private LOGIN_FAIL_MSG()
        {
        }
    }

    public static enum REGISTER_FAIL_MSG
    {
        REGISTER_FAIL_NO_RESPOND,
        REGISTER_FAIL_USER_EXIST,
        REGISTER_FAIL_NO_NET,
        REGISTER_FAIL_OSDK_INIT_ERROR,
        REGISTER_FAIL_USER_INFO_EMPTY,
        REGISTER_FAIL_USER_INFO_ERROR,
        REGISTER_FAIL_UNAUTHORIZED,
        REGISTER_FAIL_ACCOUNT_FROZEN,
        REGISTER_FAIL_PACKAGE_NAME_MISMATCH,
        SYS_0,
        SYS_USER_EXIST_E,
        SYS_THIRD_PARTY_ID_CHECKING,
        SYS_APP_ID_CHECKING,
        SYS_APP_PACKAGE_ID_NOT_EXIST,
        SYS_APP_ID_ERROR,
        SYS_THIRD_PARTY_ID_NOT_EXIST,
        SYS_LOW_VERSION;

        private REGISTER_FAIL_MSG()
        {
        }
    }

    /**
     * Reasons a recording could not start, passed to RecordCallback.startFailed.
     */
    public static enum RECORD_FAIL_MSG
    {
        RECORD_FAIL_DEVICE_NO_RESPOND,
        RECORD_FAIL_DEVICE_NOT_READY,
        RECORD_FAIL_OSDK_INIT_ERROR,
        RECORD_FAIL_A_RECORD_RUNNING,
        RECORD_FAIL_NOT_LOGIN,
        RECORD_FAIL_PARAMETER,
        RECORD_FAIL_VALIDATE_SDK_FAILED,
        RECORD_FAIL_VALIDATE_SDK_FAILED_NETWORK_UNAVAILABLE,
        RECORD_FAIL_VALIDATE_SDK_FAILED_PACKAGE_NAME_MISMATCH,
        RECORD_FAIL_VALIDATE_SDK_FAILED_ACCOUNT_FROZEN,
        RECORD_FAIL_LOW_VERSION;

        private RECORD_FAIL_MSG()
        {
        }
    }

    /**
     * Nested interfaces are implicitly static and their methods implicitly abstract, so these
     * modifiers change nothing.
     */
    public static abstract interface RegisterCallback
    {
        public abstract void registerOk();

        public abstract void registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG arg1);
    }

    public static abstract interface LoginCallback
    {
        public abstract void loginOk();

        public abstract void loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG arg1);
    }

    /**
     * Apart from the single start failure, every method carries raw values, and the declarations
     * fix no unit or range for them. recordStart, recordEnd and recordStatistics each name the
     * record by a file id string.
     */
    public static abstract interface RecordCallback
    {
        public abstract void startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG arg1);

        public abstract void RR(int rr);

        public abstract void heartRate(int heartRate);

        public abstract void ecg(int[] ints);

        public abstract void recordStart(String fileId);

        public abstract void recordTime(int paramInt);

        public abstract void recordEnd(String fileId);

        public abstract void recordStatistics(String fileId, int p1, int p2, int p3);

        public abstract void battery(int battery);

        public abstract void addAccelerate(short paramShort1, short paramShort2, short paramShort3);

        public abstract void addAccelerateVector(float accelerate);
    }

    /**
     * foundNewDevice hands over the Android BluetoothDevice together with an rssi value.
     */
    public static abstract interface BluetoothCallback
    {
        public abstract void start();

        public abstract void foundNewDevice(BluetoothDevice dev, int rssi);

        public abstract void finished();
    }

    public static abstract interface OsdkCallback
    {
        public abstract void devicePlugIn();

        public abstract void devicePlugOut();

        public abstract void deviceSocketLost();

        public abstract void deviceSocketConnect();

        public abstract void deviceReady(int version);

        public abstract void deviceNotReady(int arg1);
    }

    /**
     * Interface fields are implicitly public, static and final, and these are compile-time
     * constants copied into callers, so changing one means recompiling the code that uses it.
     */
    public static abstract interface EcgConstant
    {
        public static final int ECG_HEART = 3;
        public static final int ECG_BATTERY = 4;
        public static final int ECG_RR = 8;
    }
}
