package com.example.denteeth2;

public final class ApiConfig {
    private ApiConfig() {}

    /**
     * Ends with a slash, so endpoint file names can be appended directly.
     */
    public static final String BASE_URL = "https://portal.example/android/";
}
