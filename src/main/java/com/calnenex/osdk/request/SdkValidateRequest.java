package com.calnenex.osdk.request;

import java.util.LinkedHashMap;

/**
 * Asks the server for the SDK version it accepts. It carries no parameters.
 */
public final class SdkValidateRequest extends BaseRequest {

    @Override
    public final LinkedHashMap getParams() {
        return new LinkedHashMap();
    }

    @Override
    public final String getUrlPath() {
        return "/api/iphone/sdk/Version/?auth_code=AUTH_CODE_PLACEHOLDER";
    }
}
