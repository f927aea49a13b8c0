/*
 * Runs the app without a device, using Robolectric with native graphics. It resolves the launcher
 * activity through the package manager and builds it through its full lifecycle. It then advances
 * the main looper by one simulated second, walks the decor view to print any visible, non-empty
 * text, and renders the same view into a PNG.
 */
package com.velvolix.loupe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): Robolectric plays the device. It creates Myapp, opens the
 * launcher activity the manifest names, prints the texts the screen shows and saves
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoupeStart {

    @Test
    public void start() throws Exception {
        // Relies on Myapp.onCreate having filled mContext; with no launcher activity in the
        // manifest the intent is null and the next line throws.
        Intent launch = Myapp.mContext.getPackageManager().getLaunchIntentForPackage(Myapp.mContext.getPackageName());
        // asSubclass throws ClassCastException if the named component is not an Activity; setup()
        // runs create, start, resume and makes the activity visible.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Moves the paused main looper one second ahead so delayed posts run before the capture.
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The decor view has a size only after setup() laid it out; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    private static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree, so text inside invisible containers is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses such as Button print too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
