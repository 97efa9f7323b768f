package ru.talleza.finkompas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.talleza.finkompas.stubs.AndroidKeyStoreProvider;
import ru.talleza.finkompas.stubs.OriginProcess;

/**
 * The start: plays the Android launcher under Robolectric. It sends the LAUNCHER intent to the
 * enabled alias, runs MainActivity to resumed, lets the startup update gate open by itself (its
 * check reaches the origin stand-in, started here), then
 * prints the loaded URL and the texts on screen and saves a PNG of the window in target/.
 * It is not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        // The device: its keystore is there from boot. The app origin: its stand-in server.
        AndroidKeyStoreProvider.install();
        try (OriginProcess origin = OriginProcess.start()) {
            run();
        }
    }

    private static void run() throws Exception {
        Intent launch = App.launcherIntent();
        System.out.println("Launching " + launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView web = null;
        for (int i = 0; i < 200 && (web == null || shadowOf(web).getLastLoadedUrl() == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            web = App.find(activity.getWindow().getDecorView(), WebView.class);
        }
        System.out.println("Loaded: " + shadowOf(web).getLastLoadedUrl());
        printTexts(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
            Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved as target/launch.png");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
