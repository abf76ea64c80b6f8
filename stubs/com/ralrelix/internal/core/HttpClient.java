// Stand-in for the vendor's proximity SDK part HttpClient: holds the app configuration the server sends. The
// server is a plain stand-in that sends none, so every setting keeps its default.
package com.ralrelix.internal.core;

public class HttpClient {
    public static class Configuration {
        public Boolean communicationEnabled;
    }

    private final Configuration configuration = new Configuration();

    public Configuration getConfiguration() {
        return configuration;
    }

    public static boolean valueOrDefault(Boolean value, boolean defaultValue) {
        return value != null ? value : defaultValue;
    }
}
