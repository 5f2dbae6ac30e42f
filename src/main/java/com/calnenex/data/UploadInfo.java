package com.calnenex.data;

/**
 * The logged-in user's data that goes with each upload.
 */
public final class UploadInfo {
    public String openId = "";
    public String userId = "";
    public String userName = "";
    public String appId = "";
    public String userOrgName = "";
    public String appSign = "";
    public String identity = "";
    public String serial = "";

    public void copyFrom(UploadInfo other) {
        openId = other.openId;
        userId = other.userId;
        userName = other.userName;
        appId = other.appId;
        userOrgName = other.userOrgName;
        appSign = other.appSign;
        identity = other.identity;
        serial = other.serial;
    }

    public void clear() {
        copyFrom(new UploadInfo());
    }

    /** True until a user with both an openId and a user id is saved. */
    public boolean isEmpty() {
        return openId.length() == 0 || userId.length() == 0;
    }
}
