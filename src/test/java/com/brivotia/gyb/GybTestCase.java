package com.brivotia.gyb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.brivotia.gyb.ui.MainActivity;
import com.brivotia.gyb.webview.BrivoTiaJSInterface;
import com.tencent.smtt.sdk.WebView;

import com.brivotia.gyb.utils.Glog.FileLogImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: each test's GybApplication starts a log writer thread, stopped here
 * so that one runs at a time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GybTestCase {

    private static Path externalStorage;

    /**
     * FileUtils keeps the first external storage path for the process, as on a device, while
     * Robolectric gives each test a new one: each test gets the first one back, mounted and
     * holding the public folders, as on a device.
     */
    @Before
    public void keepExternalStorage() throws IOException {
        if (externalStorage == null) {
            externalStorage = Environment.getExternalStorageDirectory().toPath();
        }
        Files.createDirectories(externalStorage);
        ShadowEnvironment.setExternalStorageDirectory(externalStorage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(externalStorage);
    }

    @After
    public void stopFileLog() {
        FileLogImpl.stopOutputLog();
    }

    /** MainActivity as it starts once the privacy terms are agreed. */
    protected static MainActivity launchMain() {
        RuntimeEnvironment.getApplication().getSharedPreferences("AppDataSp", 0).edit()
                .putBoolean("privacyStatus", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The system WebView that MainActivity's X5 WebView wraps (the X5 core is absent here). */
    protected static android.webkit.WebView sysWebView(MainActivity activity) {
        return (android.webkit.WebView) ((WebView) activity.findViewById(R.id.webview_main)).getView();
    }

    protected static ShadowWebView web(MainActivity activity) {
        return shadowOf(sysWebView(activity));
    }

    /** The page script bridge BrivoTiaJs that MainActivity hands to its WebView. */
    protected static BrivoTiaJSInterface bridge(MainActivity activity) {
        return (BrivoTiaJSInterface) web(activity).getJavascriptInterface("BrivoTiaJs");
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
