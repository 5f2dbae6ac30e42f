package com.calnenex.net;

/**
 * The HTTP status and the body of one reply.
 */
public final class ApiResult {
    public int code;
    public String body;

    public ApiResult(int code, String body) {
        this.code = code;
        this.body = body;
    }

    @Override
    public String toString() {
        return "[" + code + "] " + body;
    }
}
