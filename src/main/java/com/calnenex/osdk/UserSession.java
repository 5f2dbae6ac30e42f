/*
 * Keeps the current user's open id and upload record in memory, mirrored to a UserPreferences
 * store. The constructor and reload copy both values out of the store, and setOpenId and
 * saveUserRecord write to memory and to the store together. The token and filter mode are not
 * cached and go straight to the store. All public accessors synchronize on the instance, so the
 * cached fields are read and written under one lock.
 */
package com.calnenex.osdk;

import android.content.Context;

import com.calnenex.data.UploadInfo;
import com.calnenex.data.UserPreferences;

import test.com.TestCallEcgActivity;

public final class UserSession {

    public static final String CODE_ZERO = "0";
    public static final String CODE_0100 = "0100";
    public static final String CODE_0902 = "0902";
    public static final String CODE_0903 = "0903";
    public static final String CODE_0200 = "0200";

    public static final String FLAG_ONE = "1";
    public static final String FLAG_TWO = "2";

    /**
     * Persistent backing for every value here; openId and userRecord are only copies of what it
     * held at the last load or save.
     */
    UserPreferences store;

    String openId;
    /**
     * Filled in place with copyFrom and never replaced, so getUserRecord returns the same object
     * each time, and its fields change under callers after a save, reload or clear.
     */
    private final UploadInfo userRecord = new UploadInfo();

    public UserSession(Context context) {
        store = new UserPreferences(context);
        openId = store.getOpenId();
        UploadInfo record = store.getUploadInfo();
        userRecord.copyFrom(record);
    }

    void reload() {
        this.openId = store.getOpenId();
        UploadInfo record = store.getUploadInfo();
        userRecord.copyFrom(record);
    }

    public final synchronized void setOpenId(String openId) {
        this.openId = openId;
        store.setOpenId(openId);
    }

    public final synchronized String getOpenId() {
        return this.openId;
    }

    /**
     * Blanks the id only when it equals the given account; a null argument or an already empty id
     * leaves it untouched.
     */
    private synchronized void clearIfMatches(String nativeAccount) {
        if (nativeAccount == null) {
            return;
        }
        final String account = this.getOpenId();
        if (account.equals(""))
            return;
        if (account.equals(nativeAccount)) {
            setOpenId("");
        }
    }

    /**
     * The cached openId field is not reset here, so getOpenId keeps returning the old id until
     * reload or setOpenId.
     */
    public final synchronized void clear() {
        store.clear();
        userRecord.clear();
    }

    public final synchronized void saveUserRecord(String openId,
                                                  String userId, String userName, String appId,
                                                  String userOrgName, String appSign, String identity,
                                                  String serial) {
        UploadInfo record = new UploadInfo();
        record.appSign = appSign;
        record.userOrgName = userOrgName;
        record.userId = userId;
        record.appId = appId;
        record.userName = userName;
        record.openId = openId;
        record.serial = serial;
        record.identity = identity;
        userRecord.copyFrom(record);
        store.saveUserRecord(openId, userId, userName, appId, userOrgName, appSign,
                identity, serial);
    }

    public final synchronized UploadInfo getUserRecord() {
        return userRecord;
    }

    public final synchronized void saveToken(String token) {
        store.saveToken(token);
    }

    public final synchronized String getToken() {
        // Passes an empty string to the store as the default.
        return store.getToken("");
    }

    public final synchronized void setFilterMode(TestCallEcgActivity.PowerLineFrequency mode) {
        store.setFilterMode(mode);
    }

    public final synchronized TestCallEcgActivity.PowerLineFrequency getFilterMode() {
        return store.getFilterMode();
    }
}
