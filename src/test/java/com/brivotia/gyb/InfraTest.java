/*
 * Checks the pieces under the app's screens, each test on its own. The checks cover how the log
 * writer names, fills and prunes hourly files; that loading dialogs run and stop their animations;
 * that the REST API builds its URLs; that the network transformer switches threads; and that a
 * folder helper and the manifest behave. Work done off the test thread, such as log writing, Rx
 * delivery and pruning, is awaited with waitFor, which idles the main looper while it polls.
 */
package com.brivotia.gyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivotia.gyb.jpush.GybCommonService;
import com.brivotia.gyb.net.HttpCore;
import com.brivotia.gyb.net.RxTransformUtils;
import com.brivotia.gyb.ui.MainActivity;
import com.brivotia.gyb.utils.FileUtils;
import com.brivotia.gyb.utils.GwsLoadingDialog;
import com.brivotia.gyb.utils.Glog.FileLogImpl;
import com.brivotia.gyb.utils.Glog.GLog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import io.reactivex.Single;

public class InfraTest extends GybTestCase {

    /**
     * Hour stamp in log file names, so each hour's lines go to a new file.
     */
    private static final SimpleDateFormat HOUR = new SimpleDateFormat("yyyy-MM-dd-HH");

    /**
     * The file the log writer is expected to use: root plus "/com/brivotia/gyb", then model,
     * Android release, process name and the hour, joined by underscores. For example, process "p"
     * gives a name ending in "_p_" followed by yyyy-MM-dd-HH and ".log".
     */
    private static File logFile(String root, String process, long time) {
        return new File(root + "/com/brivotia/gyb", Build.MODEL + "_" + Build.VERSION.RELEASE + "_"
                + process + "_" + HOUR.format(new Date(time)) + ".log");
    }

    @Test
    public void glogLineReachesThisHoursLogFile() {
        // The tag is expected to appear between bars in the written line, as the check below looks
        // for.
        GLog.log("InfraTest", 2, "file log line 42");
        // Colons in the process name become underscores in the file name; for example, "a:b" gives
        // "a_b".
        File file = logFile(FileUtils.getInstance().getLogCacheDir(), FileLogImpl.getProcessName(
                RuntimeEnvironment.getApplication()).replace(":", "_"), System.currentTimeMillis());
        // The writer thread writes asynchronously, so the file is polled until the line shows up.
        waitFor(() -> {
            try {
                return file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8")
                        .contains("|InfraTest|file log line 42");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void fileLogPrunesFilesOutsideItsDays() throws Exception {
        // Stops the writer the application started, so the init below runs a fresh writer over the
        // temporary root.
        FileLogImpl.stopOutputLog();
        String root = Files.createTempDirectory("log").toString();
        // The 24L keeps the day arithmetic in long, matching the epoch milliseconds it is added
        // to.
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        // Two days old: expected to survive the pruning.
        File recent = logFile(root, "p", now - 2 * day);
        // Eight days old: expected to be deleted.
        File old = logFile(root, "p", now - 8 * day);
        // Dated two days ahead: expected to be deleted as well.
        File future = logFile(root, "p", now + 2 * day);
        File crash = new File(recent.getPath().replace(".log", "_crash.log"));
        File oldCrash = new File(old.getPath().replace(".log", "_crash.log"));
        // Files that are not log files, or whose date cannot be parsed, are expected to be removed
        // too.
        File other = new File(recent.getParent(), "notes.txt");
        File badDate = new File(recent.getParent(), "M_R_p_yesterday.log");
        for (File file : new File[]{recent, old, future, crash, oldCrash, other, badDate}) {
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        // Starting the writer over this root triggers the pruning pass.
        FileLogImpl.init(RuntimeEnvironment.getApplication(), root);
        waitFor(() -> !old.exists());
        // Waiting for the old file proves the pass ran; the short sleep gives it time to reach the
        // other files, whose order is not fixed.
        Thread.sleep(100);
        assertTrue(recent.exists());
        assertTrue(crash.exists());
        assertFalse(oldCrash.exists());
        assertFalse(future.exists());
        assertFalse(other.exists());
        assertFalse(badDate.exists());
    }

    /**
     * The dialogs are never shown by the test, so construction itself must show them and start the
     * animation. The drawable is checked by the resource it was inflated from.
     */
    private static void assertShowsAnimation(GwsLoadingDialog dialog, int animation, int textVisibility) {
        assertTrue(dialog.isShowing());
        ImageView image = dialog.findViewById(R.id.gws_net_loading_img);
        AnimationDrawable drawable = (AnimationDrawable) image.getDrawable();
        assertTrue(drawable.isRunning());
        assertEquals(animation, shadowOf(drawable).getCreatedFromResId());
        assertEquals(textVisibility, dialog.findViewById(R.id.gws_net_loading_message_tv).getVisibility());
        dialog.dismiss();
        // Dismissing stops the animation as well as hiding the dialog.
        assertFalse(drawable.isRunning());
    }

    @Test
    public void eachLoadingDialogConstructorShowsItsAnimation() {
        MainActivity main = launchMain();
        // The one-argument form uses the white animation with the message visible.
        assertShowsAnimation(new GwsLoadingDialog(main), R.drawable.anim_gws_net_white_loading, View.VISIBLE);
        // With 1 as the last argument, the blue animation is used and the message is taken from
        // the string resource.
        GwsLoadingDialog withText = new GwsLoadingDialog(main, R.string.gws_loading, 1);
        assertEquals(main.getString(R.string.gws_loading),
                ((TextView) withText.findViewById(R.id.gws_net_loading_message_tv)).getText().toString());
        assertShowsAnimation(withText, R.drawable.anim_gws_net_blue_loading, View.VISIBLE);
        // With 0, the white animation is used and the message view is gone, even though text was
        // given.
        assertShowsAnimation(new GwsLoadingDialog(main, "加载", 0), R.drawable.anim_gws_net_white_loading, View.GONE);
    }

    @Test
    public void girlPicRequestIsBuiltFromItsArguments() {
        // The client must be set up before getRetrofitApi is used.
        HttpCore.getInstance().initOkHttp();
        // request() builds the request without sending it, so only the URL is checked; 10 and 3
        // end up as the last two path segments.
        assertEquals("https://api.service.example:8443/data/%E7%A6%8F%E5%88%A9/10/3",
                HttpCore.getInstance().getRetrofitApi().getGirlPic(10, 3).request().url().toString());
    }

    @Test
    public void asNetWorksOffMainAndDeliversOnMain() {
        // Slot 0 receives the thread the callable ran on, and slot 1 the thread the subscriber ran
        // on; an array lets the lambdas write them.
        Thread[] threads = new Thread[2];
        Single.fromCallable(Thread::currentThread).compose(RxTransformUtils.asNet())
                .subscribe(worker -> {
                    threads[0] = worker;
                    threads[1] = Thread.currentThread();
                });
        // Delivery is posted to the main looper, which waitFor idles; without that, slot 1 would
        // stay null.
        waitFor(() -> threads[1] != null);
        assertNotEquals(Looper.getMainLooper().getThread(), threads[0]);
        assertEquals(Looper.getMainLooper().getThread(), threads[1]);
    }

    @Test
    public void operationFileDirectoryEmptiesAFolderOrMakesIt() throws Exception {
        File dir = Files.createTempDirectory("ops").toFile();
        assertTrue(new File(dir, "a.tmp").createNewFile());
        // An existing folder is emptied but kept.
        FileUtils.getInstance().operationFileDirectory(dir.getPath());
        assertEquals(0, dir.list().length);
        File missing = new File(dir, "x/y");
        // A missing path, parent included, is created as a directory.
        FileUtils.getInstance().operationFileDirectory(missing.getPath());
        assertTrue(missing.isDirectory());
    }

    @Test
    public void pushServiceIsDeclared() throws Exception {
        // Resolving the service through the package manager proves it is declared in the app's
        // manifest.
        assertEquals(GybCommonService.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .getServiceInfo(new ComponentName(RuntimeEnvironment.getApplication(), GybCommonService.class), 0).name);
    }
}
