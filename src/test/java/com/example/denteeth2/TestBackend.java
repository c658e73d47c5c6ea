package com.example.denteeth2;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.Store;

/** Starts the backend stand-in once per test JVM and points the app's API setting at it. */
final class TestBackend {
    private static BackendServer server;

    private TestBackend() {}

    static synchronized BackendServer start() throws Exception {
        if (server == null) {
            server = BackendServer.start(0, Path.of("stubs/backend/seed"));
            System.setProperty("denteeth.api.base", server.baseUrl());
        }
        return server;
    }

    /** Stores the session of this patient as Login does, and starts Mainview. */
    static Mainview signedIn(String patientId) {
        JsonObject patient = server.store.find("patients", "patient_id", patientId);
        RuntimeEnvironment.getApplication().getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
                .putBoolean("is_logged_in", true).putString("patient_id", patientId)
                .putString("firstname", Store.text(patient, "firstname")).putString("lastname", Store.text(patient, "lastname"))
                .putString("email", Store.text(patient, "email")).putString("phone", Store.text(patient, "phone")).commit();
        return Robolectric.buildActivity(Mainview.class).setup().get();
    }

    /** Tells whether every request sent on the app's queue from now on has been answered. */
    static BooleanSupplier repliesArrived() {
        Set<Request<?>> pending = ConcurrentHashMap.newKeySet();
        ApiConfig.requestQueue(RuntimeEnvironment.getApplication()).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.add(request);
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.remove(request);
        });
        return pending::isEmpty;
    }

    /** The live worker threads of all the request queues that the app has started. */
    static long requestThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith("com.android.volley.")).count();
    }

    /** Runs the main looper until the condition holds, as replies from the backend arrive. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }
}
