/*
 * Renders one screen under Robolectric against the in-process backend and dumps what it shows. The
 * screen class and login type come from system properties, with a fixed phone number as an extra.
 * The activity is then set up and the main looper drained. Its decor view is walked for texts and
 * drawn into a PNG.
 */
package com.lormevio.accounting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.jz.LoginActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.RegisterVerifyCodeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command, not a test (its name keeps it out of the test run): starts the backend stand-in,
 * launches the launcher or -Dactivity=CLASS under Robolectric, prints the visible texts and writes
 * target/screen.png. mvn -q test -Dtest=AppStart [-Dactivity=com.lormevio.accounting.jz.LoginActivity] [-Dtype=...]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        // Falls back to MainActivity when -Dactivity is absent; a class name that cannot be found
        // fails here with ClassNotFoundException.
        Class<?> screen = Class.forName(System.getProperty("activity", MainActivity.class.getName()));
        // Both extras are attached whatever screen is launched, so login, register and verify-code
        // screens all get their inputs from this one intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(LoginActivity.TYPE_EXTRA, System.getProperty("type", LoginActivity.TYPE_LOGIN))
                .putExtra(RegisterVerifyCodeActivity.PARAM_PHONE_KEY, "13800000001");
        Activity activity = (Activity) Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
        // Gives background work started during setup time to post its results; the wait on the
        // next line then drains the main looper once before anything is read.
        Thread.sleep(200);
        waitUntil(() -> true);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen.getSimpleName());
        printTexts(root);
        // Draws the whole decor view at its current laid-out size into an ARGB bitmap, which is
        // then written losslessly as PNG; the target directory must exist for the write.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // EditTexts and buttons are TextViews too, so they print here. An empty one prints its
            // hint in brackets, or "[]" when it has no hint.
            System.out.println(text.length() > 0 ? text.getText() : "[" + (text.getHint() == null ? "" : text.getHint()) + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
