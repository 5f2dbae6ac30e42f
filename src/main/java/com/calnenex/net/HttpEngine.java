package com.calnenex.net;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * Sends the parameters, and the file when there is one, to the url.
 */
public interface HttpEngine {
    ApiResult send(String url, LinkedHashMap params, File file) throws Exception;
}
