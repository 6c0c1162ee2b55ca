/*
 * Opens one screen through Host, lays out its whole window at a fixed pixel size, draws it into a
 * bitmap and saves it as a PNG. The screen name and the output path come from system properties,
 * with defaults.
 */
package com.belvodor.lagudidikempotlengkap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): opens the screen named by -Dscreen (Audio568751 or Audio568753)
 * through its launcher intent, runs and connects its services as Android would, and writes
 * target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    @Test
    public void start() throws Exception {
        // Any value is passed straight to Host.launch, so a name other than the two screens fails
        // there rather than here.
        String screen = System.getProperty("screen", "Audio568751");
        Host host = new Host();
        Activity activity = host.launch(screen).get();

        View root = activity.getWindow().getDecorView();
        // The qualifiers give 360x640 dp at xhdpi, which is 2 pixels per dp, so 720x1280 pixels
        // fill exactly one screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        // Measure and layout must both run before draw, or the views have no size and the PNG
        // comes out blank.
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The png property overrides the whole path, and the target folder must already exist for
        // FileOutputStream to open it.
        String file = System.getProperty("png", "target/" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: " + screen + " is open; wrote " + file);
    }
}
