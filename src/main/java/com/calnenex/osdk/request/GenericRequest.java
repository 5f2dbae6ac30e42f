package com.calnenex.osdk.request;

import java.util.LinkedHashMap;

/**
 * A request built from a path and its parameters, for the calls that have no class of their own.
 */
public final class GenericRequest extends BaseRequest {
    private final String urlPath;
    private final LinkedHashMap params;

    public GenericRequest(String urlPath, LinkedHashMap params) {
        this.urlPath = urlPath;
        this.params = params;
    }

    @Override
    public final LinkedHashMap getParams() {
        return params;
    }

    @Override
    public final String getUrlPath() {
        return urlPath;
    }
}
