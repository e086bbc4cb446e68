/*
 * Drives the app update flow from the page script. The appUpdate bridge call with a JSON
 * description shows a prompt. Its positive button downloads the APK under a progress dialog, which
 * the stalled server holds at half. The finished APK is stored under its version name and offered
 * to the installer through a content URI. A forced update closes MainActivity when the user
 * declines or cancels. Each test owns a LocalServer, closed after it.
 */
package com.brivotia.gyb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.brivotia.gyb.ui.MainActivity;
import com.brivotia.gyb.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class UpdateTest extends GybTestCase {

    private final LocalServer server = new LocalServer();

    public UpdateTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Page script asks for an update; returns the prompt. */
    private Dialog askForUpdate(MainActivity main, boolean force) {
        // The JSON carries the APK URL, the version used to name the file, the force flag and the
        // text shown in the prompt.
        bridge(main).appUpdate(
                "{\"url\":\"" + server.url("/app.apk") + "\",\"version\":\"2.1.0\",\"force\":" + force
                        + ",\"content\":\"修复已知问题\"}");
        // Lets the main-thread work the bridge posted run, so the prompt exists before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("修复已知问题", ((TextView) prompt.findViewById(R.id.dlg_version_description_tv)).getText().toString());
        // A forced update's prompt cannot be dismissed; an optional one can.
        assertEquals(!force, shadowOf(prompt).isCancelable());
        return prompt;
    }

    /** Taps 立即更新 and waits for the progress dialog to show half the APK. */
    private Dialog startDownload(Dialog prompt) {
        // Stalling at half the body is what makes the dialog settle on exactly 50%.
        server.stall = true;
        prompt.findViewById(R.id.dlg_version_positive_btn).performClick();
        // The latest dialog changes from the prompt to the progress dialog, so the loop waits for
        // both its bar and the 50% text.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dlg_download_pb) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_download_pb_tv))
                .getText().toString().equals("已下载 50%"));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void updateDownloadsWithProgressAndInstalls() throws Exception {
        byte[] apk = LocalServer.body(30000);
        server.files.put("/app.apk", apk);
        MainActivity main = launchMain();
        Dialog progress = startDownload(askForUpdate(main, false));
        // Releasing the second half lets the download complete.
        server.close();
        waitFor(() -> "下载成功准备安装".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(progress.isShowing());

        // The file is named from the version field, so "2.1.0" gives "2.1.0.apk".
        File file = new File(FileUtils.getInstance().getDownloadApkFileCacheDir(), "2.1.0.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("com.brivotia.gyb.provider", uri.getAuthority());
        // Reading the bytes back through the URI shows it resolves to the downloaded file.
        assertArrayEquals(apk, main.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void cancelOnForcedUpdateStopsDownloadAndFinishes() throws Exception {
        server.files.put("/app.apk", LocalServer.body(30000));
        MainActivity main = launchMain();
        Dialog progress = startDownload(askForUpdate(main, true));
        progress.findViewById(R.id.dlg_app_download_cancel_btn).performClick();
        // The toast and the finish happen during the click itself, before any idling.
        assertEquals("您取消了更新", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        server.close();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // No install intent was started after the rest of the body was released, so the cancelled
        // download did not reach installation.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void laterFinishesOnlyAForcedUpdate() {
        MainActivity main = launchMain();
        // Declining an optional update leaves MainActivity running.
        askForUpdate(main, false).findViewById(R.id.dlg_version_negative_btn).performClick();
        assertFalse(main.isFinishing());
        // Declining a forced update finishes it.
        askForUpdate(main, true).findViewById(R.id.dlg_version_negative_btn).performClick();
        assertTrue(main.isFinishing());
    }
}
