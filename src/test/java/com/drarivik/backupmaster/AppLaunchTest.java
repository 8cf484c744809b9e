/*
 * Runs under Robolectric with native graphics so views really render. It finds the launcher
 * activity from the manifest's launch intent, starts it fully, saves a screenshot and looks for
 * one exact green pixel. Then it taps the start button and follows the started intent to
 * MainActivity, whose view pager must be visible.
 */
package com.drarivik.backupmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.drarivik.backupmaster.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, from the application class in the manifest, and writes the
 * first screen to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunchTest {

    @Test
    public void launcherOpensIntroThenHome() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BackupMasterApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is read from the intent, not named, so the test follows whichever activity the
        // manifest marks as the entry.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the window has a laid-out size before
        // it is drawn.
        Activity first = Robolectric.buildActivity(launcher, launch).setup().get();

        View window = first.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(new File("target", "first-screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the first page's icon (a green disc) is drawn
        int[] pixels = new int[shot.getWidth() * shot.getHeight()];
        shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        boolean green = false;
        for (int p : pixels) {
            // Exact match on opaque ARGB, so antialiased edge shades do not count; one matching
            // pixel is enough.
            green |= p == 0xFF43A047;
        }
        assertTrue(green);

        first.findViewById(R.id.button_welcome_start).performClick();
        // Robolectric records started intents instead of launching them, so the home screen is
        // built by hand from this intent.
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.view_pager).getVisibility());
    }
}
