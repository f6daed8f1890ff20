/*
 * Launches whatever activity the manifest marks as launcher while BackendServer runs, and reports
 * that screen. print walks the decor view tree depth first and writes each visible field, button
 * and non-empty text. screenshot then lays the same tree out at a fixed size and saves it as a
 * PNG. The server is stopped in finally, so a failing launch does not leave the port taken.
 */
package com.soltadex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.soltadex.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a person would: the backend stand-in on its configured port, then the
 * manifest's launcher activity. Prints what the screen shows and writes a screenshot to
 * target/appstart.png. Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer(BackendServer.configuredPort()).start();
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The class name comes from the resolved launcher intent, so changing the manifest's
            // launcher changes which screen opens here; setup() takes the activity through its
            // lifecycle up to visible.
            Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(start, launcher).setup().get();
            System.out.println("Backend stand-in: " + backend.url());
            System.out.println("Screen: " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView();
            print(root);
            screenshot(root, new File("target/appstart.png"));
        } finally {
            backend.stop();
        }
    }

    private static void print(View view) {
        // Returning here skips the whole subtree of a view that is not on screen.
        if (!view.isShown()) {
            return;
        }
        // EditText and Button both extend TextView, so they are tested first; otherwise every
        // field and button would print as plain text.
        if (view instanceof EditText) {
            System.out.println("  field: " + ((EditText) view).getHint() + " = " + ((EditText) view).getText());
        } else if (view instanceof Button) {
            System.out.println("  button: " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void screenshot(View root, File file) throws Exception {
        // Exact 480x800 specs force a layout at that size whatever the test device's configuration
        // is, and the bitmap below has the same size, so nothing is cropped or left undrawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target directory if the build has not made it yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
