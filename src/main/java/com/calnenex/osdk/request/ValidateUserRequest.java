/*
 * Carries the four values that identify a user to the server. setParams is the only way to fill
 * the private fields. getParams emits them as lower-case snake-case keys, and RequestSender pairs
 * the reply with UserAccountResponse.
 */
package com.calnenex.osdk.request;

import com.calnenex.net.util.StringUtils;
import java.util.LinkedHashMap;

/**
 * Validates a user against the server.
 */
public final class ValidateUserRequest extends BaseRequest {

    private String otherId;

    private String appId;

    private String appOrgId;

    private String appTypeName;

    /**
     * All four values must be non-empty. If any is empty, the method returns false and keeps the
     * previous values. A new instance that was never set successfully sends an empty parameter
     * map.
     */
    public final boolean setParams(String otherId, String appId, String appOrgId, String appTypeName) {
        boolean z2 = true;
        boolean z3 = StringUtils.isEmpty(otherId);
        if (!z3) {
            boolean z4 = StringUtils.isEmpty(appId);
            if (!z4) {
                boolean z5 = StringUtils.isEmpty(appOrgId);
                if (!z5) {
                    boolean z6 = StringUtils.isEmpty(appTypeName);
                    if (!z6) {
                        this.otherId = otherId;
                        this.appId = appId;
                        this.appOrgId = appOrgId;
                        this.appTypeName = appTypeName;
                        return z2;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final LinkedHashMap getParams() {
        // The keys are lower case here, unlike OrgCheckRequest, which upper-cases the same names.
        // The order is other_id, app_id, app_org_id, app_type_name, and empty fields are skipped.
        LinkedHashMap localLinkedHashMap = new LinkedHashMap();
        boolean bool1 = StringUtils.isEmpty(this.otherId);
        if (!bool1) {
             String str1 = this.otherId;
            localLinkedHashMap.put("other_id", str1);
        }
        bool1 = StringUtils.isEmpty(this.appId);
        if (!bool1) {
            String str2 = this.appId;
            localLinkedHashMap.put("app_id", str2);
        }
        bool1 = StringUtils.isEmpty(this.appOrgId);
        if (!bool1) {
             String str3 = this.appOrgId;
            localLinkedHashMap.put("app_org_id", str3);
        }
        bool1 = StringUtils.isEmpty(this.appTypeName);
        if (!bool1) {
            String str4 = this.appTypeName;
            localLinkedHashMap.put("app_type_name", str4);
        }

        return localLinkedHashMap;
    }

     @Override
     public final String getUrlPath() {
        // The path comes with its query string already attached.
        return "/api/iphone/sdk/ValidateUser/?auth_code=AUTH_CODE_PLACEHOLDER";
    }
}
