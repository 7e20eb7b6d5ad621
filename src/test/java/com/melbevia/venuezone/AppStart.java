package com.melbevia.venuezone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: boots the phone under Robolectric with the director stand-in up, gives it an id, a
 * location fix and the location permission, launches the manifest's launcher activity and then
 * only does the phone's part. Each screen that comes up is printed and saved as a PNG under
 * target/screens; it ends once the app waits for a person. Not part of the test run (it asserts
 * nothing): mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private long lastChange;
    private int screens;

    @Test
    public void start() {
        Host host = new Host(System.getProperty("start.deviceId", "5f3a9c2e7b1d4068"));
        host.fix(Double.parseDouble(System.getProperty("start.latitude", "39.9510")),
                Double.parseDouble(System.getProperty("start.longitude", "-75.1500")));
        File dir = new File("target/screens");
        dir.mkdirs();
        host.screenListener = (name, root) -> {
            lastChange = System.currentTimeMillis();
            host.run(300);
            System.out.println("=== Screen " + (++screens) + ": " + name);
            printTexts(root);
            File png = new File(dir, String.format("%02d-%s.png", screens, name));
            save(root, png);
            System.out.println("    picture: " + png.getPath());
        };
        lastChange = System.currentTimeMillis();
        host.launch();
        // The app waits for a person once nothing new has come up for a while.
        while (System.currentTimeMillis() - lastChange < 6000) {
            host.run(200);
        }
        System.out.println("=== Waiting for a person on " + host.top().getClass().getSimpleName());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("    " + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof WebView) {
            System.out.println("    [page] " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View root, File file) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
