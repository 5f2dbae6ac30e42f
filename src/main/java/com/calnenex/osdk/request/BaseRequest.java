package com.calnenex.osdk.request;

import com.calnenex.net.ApiRequest;

/**
 * A request to the SDK server; each subclass gives its path below the server's base address.
 */
public abstract class BaseRequest extends ApiRequest {
}
