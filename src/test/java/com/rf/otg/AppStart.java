/*
 * Runs the app's real first screen under Robolectric and saves it as a PNG. MainActivity only
 * starts the next activity, which Robolectric records instead of launching. The test builds that
 * activity from the recorded intent, idles the looper, then draws its window into a bitmap.
 */
package com.rf.otg;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's start (README): runs MainActivity with the back-end replacement up, follows its route, saves the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Only starts the back-end; unlike startBackend, it does not reset it.
        TestSupport.backend("start");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Loads the class named by the intent's component; asSubclass throws if that class is not
        // an activity.
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = TestSupport.launch(cls, next);
        // A condition that holds at once still runs the main looper once, so posted work finishes
        // before the drawing.
        TestSupport.waitFor(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist, because FileOutputStream does not create it.
        File png = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen shown: " + cls.getSimpleName() + " (picture: " + png.getPath() + ")");
    }
}
