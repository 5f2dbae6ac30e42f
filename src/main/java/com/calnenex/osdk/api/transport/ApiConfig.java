package com.calnenex.osdk.api.transport;

/**
 * The server's two base addresses: requests go to the primary one, uploads with a file to the
 * secondary one.
 */
public final class ApiConfig {
    public final String primaryUrl;
    public final String secondaryUrl;

    public ApiConfig(String primaryUrl, String secondaryUrl) {
        this.primaryUrl = primaryUrl;
        this.secondaryUrl = secondaryUrl;
    }
}
