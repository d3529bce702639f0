package com.ralderio.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralderio.android.amartools.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.Socket;
import java.net.URL;

import stubs.server.StandInServer;

/**
 * Starts the app: opens the launcher activity under Robolectric against the server stand-in (the
 * one already running on the app's server address, else one started here) and writes a picture
 * of its first screen to target/launcher.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        int port = new URL(AppManager.BASE_URL).getPort();
        try {
            new Socket("localhost", port).close();
        } catch (Exception notRunning) {
            StandInServer.start(port);
        }
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/launcher.png");
    }
}
