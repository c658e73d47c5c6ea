// Stand-in for the Android device: starts the backend stand-in, points the app's API setting at it,
// starts the app's launcher activity under Robolectric and saves a picture of its screen as
// target/screen.png. It does the host's part only (README: "Start the app").
package com.example.denteeth2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(0, Path.of("stubs/backend/seed"));
        System.setProperty("denteeth.api.base", backend.baseUrl());
        System.out.println("Backend stand-in listening on " + backend.baseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the screen of " + activity.getClass().getSimpleName() + " as target/screen.png");
    }
}
