/*
 * Runs the app by hand under Robolectric, and also supplies the search and idleUntil helpers that
 * AppTest uses. start brings up the stub server and MainActivity, then prints and saves its
 * screen. If a number is given, it searches for it and shows either the Result screen built from
 * the started intent or the latest dialog. idleUntil repeatedly drains the main looper so that
 * work posted from the app's background calls actually runs. show prints the visible text through
 * print, a depth-first walk, and draws the root view into a PNG.
 */
package com.prilador.uprtovehicleownerdetails;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import server.StubServer;

/**
 * The start: launches MainActivity under Robolectric, as Android would, with the stand-in server
 * running, and prints (and saves under target/) what the screen shows. Given a number
 * (-Dnumber="UP32AB 1234"), it types its two parts, taps Search, and shows what follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StubServer.start();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("main", main.getWindow().getDecorView());
        String number = System.getProperty("number", "").trim();
        if (number.isEmpty())
            return;
        // Parts may be separated by spaces or commas, so both UP32AB 1234 and UP32AB,1234 give
        // UP32AB and 1234. A single part leaves the second field empty.
        String[] parts = number.split("[\\s,]+");
        search(main, parts[0], parts.length > 1 ? parts[1] : "");
        // getNextStartedActivity takes the intent off the queue, and its extras are what Result
        // needs to show the details.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null)
            show("result", Robolectric.buildActivity(Result.class, next).setup().get().getWindow().getDecorView());
        else
            show("dialog", ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Types the two parts as a user would, taps Search and waits for the screen or dialog that follows. */
    static void search(final Activity main, String reg1, String reg2) throws Exception {
        ((EditText) main.findViewById(R.id.reg1)).setText(reg1);
        ((EditText) main.findViewById(R.id.reg2)).setText(reg2);
        main.findViewById(R.id.btn_search).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // peekNextStartedActivity leaves the intent queued, so start and AppTest can still
                // take it afterwards with getNextStartedActivity.
                return shadowOf(main).peekNextStartedActivity() != null
                        || dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing();
            }
        });
    }

    /** Runs what the app's threads post to the main looper until done, for 15 seconds at most. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // done is checked before each pass, so the method returns at once if it is already true.
        // 300 passes with a 50 ms sleep give about 15 seconds, after which it returns without
        // failing and callers find out from their own checks.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void show(String name, View root) throws Exception {
        System.out.println("--- " + name + " screen:");
        print(root);
        // The view must already be laid out, because createBitmap throws for a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws.
        File file = new File("target", "screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file + ")");
    }

    private static void print(View view) {
        // Views that are invisible or gone are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String error = text.getError() != null ? "  (error: " + text.getError() + ")" : "";
            if (text.getText().length() > 0)
                System.out.println(text.getText() + error);
            else if (text.getHint() != null)
                System.out.println("[hint: " + text.getHint() + "]" + error);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
