/*
 * Builds MainActivity and lets it settle, then dumps what is on screen instead of asserting
 * anything. Thirty rounds of a 10 ms real sleep and 100 ms of looper time give three seconds of
 * app time. The visible texts are printed depth-first. The decor view is drawn into a bitmap,
 * which NATIVE graphics mode fills with real pixels, and saved as a PNG under target.
 */
package com.selnevel.game;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, outside the test suite: mvn -B test -Dtest=Launch. Prints the
 * texts on screen and writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class Launch {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each step advances the looper 100 ms after a short real sleep, so both the looper and
        // wall-time clocks move.
        for (int i = 0; i < 30; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
        View window = activity.getWindow().getDecorView();
        print(window);
        // The bitmap takes the decor view's laid-out size at xhdpi, so it is at the device's pixel
        // scale.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // FileOutputStream needs the target directory to exist, as it does after a Maven build.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void print(View view) {
        // Hidden views end the walk for their subtree, so only what a user sees is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
