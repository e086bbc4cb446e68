/*
 * Runs the start path once and dumps each screen. The splash is created with external storage
 * reported mounted, and every permission it requests is granted. The looper's clock is then
 * advanced one second so its delayed work runs. MainActivity is built from the intent the splash
 * started, and its WebView URL is printed. show() prints the visible view tree of the given
 * windows and draws them into one bitmap saved as a PNG, with any showing dialog drawn over the
 * main screen.
 */
package com.brivotia.gyb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivotia.gyb.ui.MainActivity;
import com.brivotia.gyb.ui.SplashActivity;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/**
 * The app's start under Robolectric, its host here (mvn -Pstart test): GybApplication, then the
 * launcher SplashActivity, whose permission request is granted, then MainActivity. It prints what
 * each screen shows and saves a PNG of it under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        // Set before the splash exists, so any storage check it makes sees the storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show("splash", splash.getWindow().getDecorView());

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        System.out.println("splash asks for " + String.join(", ", request.requestedPermissions) + ": granted");
        // One result per requested permission, all granted.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Advancing the clock one second runs work the splash posted with a delay of up to that
        // long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("splash finishing: " + splash.isFinishing() + ", opens " + next.getComponent().getClassName());
        // Built from the splash's intent, so MainActivity receives whatever extras the splash set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = main.findViewById(R.id.webview_main);
        System.out.println("WebView URL: " + webView.getUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be absent or already dismissed; only a showing one is drawn over
        // the screen.
        if (dialog != null && dialog.isShowing()) {
            show("main", main.getWindow().getDecorView(), dialog.getWindow().getDecorView());
        } else {
            show("main", main.getWindow().getDecorView());
        }
    }

    /** Prints the windows of a screen, bottom first, and saves them drawn one over the other. */
    private static void show(String name, View... windows) throws IOException {
        System.out.println("== " + name);
        // The bitmap takes the size of the first (bottom) window, and later windows are clipped to
        // it. The minimum of 1 is needed because createBitmap rejects a zero width or height, as
        // an unlaid-out view would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(windows[0].getWidth(), 1),
                Math.max(windows[0].getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            print(window, "  ");
            window.draw(canvas);
        }
        // The path is relative to the working directory the tests run in.
        File png = new File("target/start/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png);
    }

    /** Prints each visible view with its id and text. */
    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only app resource IDs, whose top byte is 0x7f, get a name. NO_ID (-1), framework IDs and
        // generated IDs are printed without one.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        // A WebView's inner children are not walked.
        if (view instanceof ViewGroup && !(view instanceof android.webkit.WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
