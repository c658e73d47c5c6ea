package com.example.denteeth2;

public final class ApiConfig {
    private ApiConfig() {}

    /**
     * Ends with a slash, so endpoint file names can be appended directly. The system property
     * denteeth.api.base points the app at another backend.
     */
    public static final String BASE_URL = System.getProperty("denteeth.api.base", "https://portal.example/android/");
}
