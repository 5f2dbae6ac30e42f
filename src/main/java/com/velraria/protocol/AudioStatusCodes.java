/*
 * Holds integer status codes as static fields. Values repeat: CODE_OK, CODE_ACTIVE, CODE_CONNECTED
 * and CODE_PENDING are all 1, and CODE_BUSY equals CODE_RETRY, so a value alone cannot tell these
 * apart.
 */
package com.velraria.protocol;

/**
 * 状态码定义类
 * 定义了系统中使用的各种状态码常量
 */
public final class AudioStatusCodes {
    public static int CODE_OK = 1;
    public static int CODE_BUSY = 2;
    public static int CODE_RETRY = 2;
    public static int CODE_TIMEOUT = 4;
    public static int CODE_DENIED = 3;
    public static int CODE_NOT_FOUND = 1003;
    public static int CODE_DEVICE_LOST = 1002;
    public static int CODE_UNSUPPORTED = 1001;
    public static int CODE_ACTIVE = 1;
    public static int CODE_CONNECTED = 1;
    public static int CODE_NONE = 0;
    public static int CODE_PENDING = 1;
}
