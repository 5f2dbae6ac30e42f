/*
 * Keeps the SDK's settings in the private shared-preferences file osdk_user, committing each write
 * before returning. The user record is stored under the eight USER_KEYS and read back field by
 * field into an UploadInfo; openId, the token and the filter mode each have a key of their own.
 */
package com.calnenex.data;

import android.content.Context;
import android.content.SharedPreferences;

import test.com.TestCallEcgActivity;

/**
 * The SDK's saved settings: openId, the user record, the app-key check's token and the filter.
 */
public final class UserPreferences {
    /**
     * Position pairs each key with saveUserRecord's argument at the same index; index 2,
     * user_name, takes userName.
     */
    private static final String[] USER_KEYS = {"user_open_id", "user_id", "user_name",
            "user_app_id", "user_org_name", "user_app_sign", "user_identity", "user_serial"};
    private final SharedPreferences prefs;

    public UserPreferences(Context context) {
        prefs = context.getSharedPreferences("osdk_user", Context.MODE_PRIVATE);
    }

    public String getOpenId() {
        return prefs.getString("open_id", "");
    }

    public void setOpenId(String openId) {
        prefs.edit().putString("open_id", openId).commit();
    }

    public UploadInfo getUploadInfo() {
        UploadInfo info = new UploadInfo();
        // Missing keys read as "", so before any save the returned UploadInfo's isEmpty() is true.
        info.openId = prefs.getString("user_open_id", "");
        info.userId = prefs.getString("user_id", "");
        info.userName = prefs.getString("user_name", "");
        info.appId = prefs.getString("user_app_id", "");
        info.userOrgName = prefs.getString("user_org_name", "");
        info.appSign = prefs.getString("user_app_sign", "");
        info.identity = prefs.getString("user_identity", "");
        info.serial = prefs.getString("user_serial", "");
        return info;
    }

    /** Forgets the openId and the user record; the token and the filter stay. */
    public void clear() {
        SharedPreferences.Editor editor = prefs.edit().remove("open_id");
        for (String key : USER_KEYS) {
            editor.remove(key);
        }
        editor.commit();
    }

    public void saveUserRecord(String openId, String userId, String userName, String appId,
                               String userOrgName, String appSign, String identity, String serial) {
        String[] values = {openId, userId, userName, appId, userOrgName, appSign, identity, serial};
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < USER_KEYS.length; i++) {
            // A null argument is saved as "", so getUploadInfo never yields null fields and
            // isEmpty can test their length.
            editor.putString(USER_KEYS[i], values[i] == null ? "" : values[i]);
        }
        editor.commit();
    }

    public void saveToken(String token) {
        prefs.edit().putString("token", token).commit();
    }

    public String getToken(String defaultValue) {
        // The caller chooses what comes back when no token has been saved.
        return prefs.getString("token", defaultValue);
    }

    public void setFilterMode(TestCallEcgActivity.PowerLineFrequency mode) {
        prefs.edit().putString("filter_mode", mode.name()).commit();
    }

    public TestCallEcgActivity.PowerLineFrequency getFilterMode() {
        // Stored as the constant's name; with nothing stored "NO" is looked up, and text that is
        // no constant name makes valueOf throw IllegalArgumentException.
        return TestCallEcgActivity.PowerLineFrequency.valueOf(prefs.getString("filter_mode", "NO"));
    }
}
