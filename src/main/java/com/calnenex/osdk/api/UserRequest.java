package com.calnenex.osdk.api;

/**
 * Who is asking: the user's openId with the app's keys and the phone's details.
 */
public final class UserRequest {
    public String openId;
    public String appKey;
    public String packageName;
    public String appToken;
    public String appId;
    public String clientType;
    public String clientVersion;
    public String manufacturer;
    public String model;
    public String osVersion;
    public String osType;
    public String sdkVersion;
    public String imei;
}
