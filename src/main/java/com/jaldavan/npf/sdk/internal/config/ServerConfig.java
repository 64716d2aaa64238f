package com.jaldavan.npf.sdk.internal.config;

/**
 * Where the SDK's server is. The host, with its port, comes from the system property
 * npf.server.host, which a run points at its own machine.
 */
public class ServerConfig {

    public static final String SERVER_HOST_PROPERTY = "npf.server.host";

    private static final String DEFAULT_SERVER_HOST = "npf.example";
    private static final String API_BASE_PATH = "/v1";

    public static String getServerHost() {
        return System.getProperty(SERVER_HOST_PROPERTY, DEFAULT_SERVER_HOST);
    }

    public static String getApiBasePath() {
        return API_BASE_PATH;
    }
}
