/*
 * Boots the app through YumeTestCase's startApp, lets the main looper settle, then reports the
 * server URL, the activity class and every visible non-empty text to standard output. The decor
 * view is drawn into a bitmap and written as a PNG so the first screen can be inspected without a
 * device.
 */
package com.pelrano.yume;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user opens it, against the replacement server: prints the texts the first
 * screen shows and saves a screenshot. Run by the README's start command, not by the tests.
 */
public class YumeStart extends YumeTestCase {

    @Test
    public void start() throws Exception {
        Activity activity = startApp();
        // Settling lets posted main-thread work and the first responses land, so the texts and
        // screenshot show the loaded screen rather than its first frame.
        settle();
        System.out.println("Server: " + server.url());
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        // The path is relative to the working directory, so the target directory must exist there
        // or the stream cannot be opened.
        File file = new File("target/yume-start.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file);
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so returning here skips every child too; shown
        // views are printed depth-first in child order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
