/*
 * Builds the parameters and path for a request that sends an app type name, app id, app org id and
 * device serial. RequestSender pairs its reply with ValidateTypeResponse. The fields are filled
 * either directly or through setParams. getParams turns the non-empty fields into upper-case
 * parameter names in a fixed order, and getUrlPath gives the path that the sender appends to its
 * base url.
 */
package com.calnenex.osdk.request;

import com.calnenex.net.util.StringUtils;
import java.util.LinkedHashMap;
import java.util.Locale;

public final class OrgCheckRequest extends BaseRequest {

    public String appTypeName;

    public String appId;

    public String appOrgId;

    public String deviceSn;

    /**
     * The call is all or nothing. App type name, app id and app org id must each be non-empty,
     * while deviceSn may be empty. If any required value is empty, the method returns false and
     * leaves every field as it was.
     */
    private boolean setParams(String appTypeName, String appId, String appOrgId, String deviceSn) {
        boolean z2 = true;
        boolean z3 = StringUtils.isEmpty(appTypeName);
        if (!z3) {
            boolean z4 = StringUtils.isEmpty(appId);
            if (!z4) {
                boolean z5 = StringUtils.isEmpty(appOrgId);
                if (!z5) {
                    this.appTypeName = appTypeName;
                    this.appId = appId;
                    this.appOrgId = appOrgId;
                    this.deviceSn = deviceSn;

                    return z2;
                }
            }
        }
        return false;
    }

    @Override
    public final LinkedHashMap getParams() {

        // A LinkedHashMap keeps insertion order, so the parameters always go out as app type name,
        // app id, app org id, device sn. An empty field is left out rather than sent blank.
        LinkedHashMap localLinkedHashMap = new LinkedHashMap();
        boolean bool1 = StringUtils.isEmpty(this.appTypeName);
        if (!bool1) {
            String str1 = this.appTypeName;
            // Passing a fixed locale keeps the key the same on every device, here "APP_TYPE_NAME",
            // whatever the default locale is. The same holds for the other three keys.
            localLinkedHashMap.put("app_type_name".toUpperCase(Locale.CHINA), str1);
        }
        bool1 = StringUtils.isEmpty(this.appId);
        if (!bool1) {
            String str2 = this.appId;
            localLinkedHashMap.put("app_id".toUpperCase(Locale.CHINA), str2);
        }
        bool1 = StringUtils.isEmpty(this.appOrgId);
        if (!bool1) {
            String str3 = this.appOrgId;
            localLinkedHashMap.put("app_org_id".toUpperCase(Locale.CHINA), str3);
        }
        bool1 = StringUtils.isEmpty(this.deviceSn);
        if (!bool1) {
            String str4 = this.deviceSn;
            localLinkedHashMap.put("device_sn".toUpperCase(Locale.CHINA), str4);
        }

        return localLinkedHashMap;
    }

    @Override
    public final String toString()
    {
        // All four fields are printed even when null, which shows as "null". The device label
        // reads "deviceSN" here, while the parameter key is "DEVICE_SN".
        StringBuilder localStringBuilder = new StringBuilder("[OrgCheckRequest").append(" ");
        String str1 = this.appTypeName;
        localStringBuilder = localStringBuilder.append("app_type_name:").append(str1).append(",");
        str1 = this.appId;
        localStringBuilder = localStringBuilder.append("app_id:").append(str1).append(",");
        str1 = this.appOrgId;
        localStringBuilder = localStringBuilder.append("app_org_id:").append(str1).append(",");
        str1 = this.deviceSn;
        localStringBuilder = localStringBuilder.append("deviceSN:").append(str1);
        localStringBuilder = localStringBuilder.append("]");
        return localStringBuilder.toString();
    }

    @Override
    public final String getUrlPath() {
        // The path already carries its query string and is returned unchanged for
        // RequestSender.execute to append to a base url.
        return "/api/iphone/sdk/ValidateSdk/?auth_code=AUTH_CODE_PLACEHOLDER";
    }
}
