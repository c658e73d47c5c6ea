package com.example.denteeth2;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public final class ApiConfig {
    private ApiConfig() {}

    /**
     * Ends with a slash, so endpoint file names can be appended directly. The system property
     * denteeth.api.base points the app at another backend.
     */
    public static final String BASE_URL = System.getProperty("denteeth.api.base", "https://portal.example/android/");

    private static RequestQueue requestQueue;

    /**
     * The one request queue of the app, created on first use from the application context, so its
     * worker threads are started once and it keeps no screen alive.
     */
    public static synchronized RequestQueue requestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
