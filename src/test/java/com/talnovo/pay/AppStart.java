/*
 * Starts StandInServer and creates MainActivity through Robolectric's full setup. It then waits
 * until the window shows text, prints each non-empty text, and writes a PNG of the window.
 */
package com.talnovo.pay;

import static com.talnovo.pay.AppTestSupport.idleUntil;
import static com.talnovo.pay.AppTestSupport.texts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talnovo.pay.stub.StandInServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start, not a test: Robolectric creates FgPayApplication and MainActivity from the
 * manifest against the servers' stand-in, prints the first screen's texts and draws it to
 * target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Waits until at least one visible text view exists; the loop below prints only the
        // non-empty ones.
        idleUntil("the first screen", () -> !texts(screen).isEmpty());
        for (String text : texts(screen)) if (!text.isEmpty()) System.out.println("screen: " + text);
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: target/first-screen.png");
    }
}
