/*
 * Each pass of the loop builds the activity named by the current intent, runs due main-looper
 * tasks, and saves a capture. It then waits for that activity to start the next screen. To do so
 * it checks for a started activity up to ten times, advancing the main looper clock one second
 * after each miss. The chain stops when nothing is started, when the started intent names no
 * component, or after the fifth screen.
 */
package com.km.animeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would: the manifest's Application, then the launcher SplashScreen,
 * following each started screen with the main looper run, and writes a PNG of each screen to
 * target/screens/. Run by the README's start command (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        // The result is ignored, so a directory left from an earlier run is simply reused.
        dir.mkdirs();
        // The explicit class name gives the intent a component, which the loop needs to find the
        // first activity class.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.km.animeapp", SplashScreen.class.getName());
        // The cap of five ends the run even if screens keep starting one another.
        for (int step = 1; intent != null && step <= 5; step++) {
            // asSubclass throws ClassCastException if the named class is not an Activity, which
            // fails the run.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // idle runs only tasks already due; it does not move the clock.
            shadowOf(Looper.getMainLooper()).idle();
            // Files are named by step and simple class name, e.g. "1-SplashScreen.png", so they
            // sort in launch order.
            save(activity, new File(dir, step + "-" + cls.getSimpleName() + ".png"));
            System.out.println("screen " + step + ": " + cls.getName());
            intent = null;
            // The tenth miss advances the clock without a further check, so only starts posted
            // within nine seconds are seen.
            for (int s = 0; s < 10 && intent == null; s++) {
                intent = shadowOf(activity).getNextStartedActivity();
                if (intent == null) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                }
            }
            // An intent without a component cannot be mapped to a class at the top of the loop, so
            // the chain ends here.
            if (intent != null && intent.getComponent() == null) {
                intent = null;
            }
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view not yet laid out reports 0, and createBitmap rejects a zero size, so 480 by 800
        // is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
