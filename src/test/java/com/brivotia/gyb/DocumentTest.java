/*
 * Exercises the path from a document link to the reader. MainActivity's WebView client turns a PDF
 * link into a TbsReaderActivity start that carries the URL. The reader then downloads into
 * FileUtils' download cache under a loading page, and swaps to an error page with a retry button
 * when the download fails. DownloadService routes events by the key a listener registered with.
 * Each test has its own LocalServer, closed after it; tests that set stall hold a download at half
 * its bytes until they call close(), so the in-progress state can be checked first.
 */
package com.brivotia.gyb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brivotia.gyb.componet.MultiStatusPage;
import com.brivotia.gyb.ui.MainActivity;
import com.brivotia.gyb.ui.tbs.TbsReaderActivity;
import com.brivotia.gyb.utils.FileUtils;
import com.brivotia.gyb.utils.download.DownloadListener;
import com.brivotia.gyb.utils.download.DownloadReq;
import com.brivotia.gyb.utils.download.DownloadService;
import com.brivotia.gyb.utils.download.FileDownloadHandler;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DocumentTest extends GybTestCase {

    /**
     * JUnit builds a new instance for each test method, so each test gets a server on its own free
     * port with an empty files map.
     */
    private final LocalServer server = new LocalServer();

    /**
     * Declared only because LocalServer's constructor can throw IOException while the field above
     * is initialised.
     */
    public DocumentTest() throws Exception {
    }

    @After
    public void stopServer() {
        // Releases any stalled response and stops the server so its threads and port do not
        // outlive the test; it also runs for tests that already closed the server themselves.
        server.close();
    }

    /**
     * The file a download of this name lands in. External storage is kept across tests, so tests
     * delete it first; otherwise a file left by an earlier test would satisfy their length checks.
     */
    private static File downloaded(String name) {
        return new File(FileUtils.getInstance().getDownLoadFileCacheDir(), name);
    }

    /**
     * Runs the reader through setup (create, start, resume) with the type and data extras, and
     * returns the controller so a test can later pause, stop and destroy it.
     */
    private static ActivityController<TbsReaderActivity> reader(String type, String data) {
        Intent intent = new Intent().putExtra(TbsReaderActivity.KEY_FILE_TYPE, type)
                .putExtra(TbsReaderActivity.KEY_FILE_DATA, data);
        return Robolectric.buildActivity(TbsReaderActivity.class, intent).setup();
    }

    @Test
    public void pdfLinkDownloadsUnderLoadingPageAndOpensInReader() throws Exception {
        // 20000 bytes of the repeating 0..255 pattern, so a misplaced chunk would fail the byte
        // comparison below.
        byte[] pdf = LocalServer.body(20000);
        server.files.put("/docs/contract.pdf", pdf);
        // With stall set, the server sends the first 10000 bytes and waits, keeping the download
        // in progress while the loading page is checked.
        server.stall = true;
        downloaded("contract.pdf").delete();
        MainActivity main = launchMain();
        String url = server.url("/docs/contract.pdf");
        // True means the WebView does not load the link itself; instead, the client has started
        // the reader, and the next lines inspect that start.
        assertTrue(web(main).getWebViewClient().shouldOverrideUrlLoading(sysWebView(main), url));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TbsReaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(TbsReaderActivity.SERVER_FILE_TYPE, open.getStringExtra(TbsReaderActivity.KEY_FILE_TYPE));
        assertEquals(url, open.getStringExtra(TbsReaderActivity.KEY_FILE_DATA));

        // Built from the very intent MainActivity started, so the reader sees exactly the type and
        // URL checked above.
        TbsReaderActivity reader = Robolectric.buildActivity(TbsReaderActivity.class, open).setup().get();
        // A non-empty cache file shows that the first half has arrived and the download is under
        // way.
        waitFor(() -> downloaded("contract.pdf").length() > 0);
        assertTrue(reader.findViewById(R.id.gws_multiple_loading_img) != null);
        // Closing releases the stalled response, so the second half is sent and the download can
        // finish.
        server.close();
        // The loading image leaves the view tree only once the download has ended.
        waitFor(() -> reader.findViewById(R.id.gws_multiple_loading_img) == null);
        assertArrayEquals(pdf, Files.readAllBytes(downloaded("contract.pdf").toPath()));
        // The presenter has logged a line ending in the pdf type for this file.
        assertTrue(ShadowLog.getLogsForTag("TbsReaderPresenter").stream()
                .anyMatch(item -> item.msg.endsWith("------>pdf")));
        // After the download, the reader reports this text as a toast, as it does for the local
        // file in the test below.
        assertEquals("加载失败:系统不支持 ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadShowsErrorPageAndRetryDownloadsAgain() {
        downloaded("missing.docx").delete();
        // The path is not in the server's files, so the server answers 404 and the download fails.
        TbsReaderActivity reader = reader(TbsReaderActivity.SERVER_FILE_TYPE, server.url("/missing.docx")).get();
        waitFor(() -> reader.findViewById(R.id.gws_multiple_error_retry_img) != null);
        assertEquals(reader.getString(R.string.tips_app_download_fail), ShadowToast.getTextOfLatestToast());

        // Published only now, so the retry below finds a 100-byte body where the first attempt
        // found none.
        server.files.put("/missing.docx", LocalServer.body(100));
        reader.findViewById(R.id.gws_multiple_error_retry_img).performClick();
        // Both conditions must hold: the retry wrote the whole body, and the error page was taken
        // down again.
        waitFor(() -> downloaded("missing.docx").length() == 100
                && reader.findViewById(R.id.gws_multiple_error_retry_img) == null);
    }

    @Test
    public void closedReaderHearsNothingOfItsDownload() throws Exception {
        server.files.put("/late.docx", LocalServer.body(20000));
        // The stall keeps the download running while the reader is torn down below.
        server.stall = true;
        downloaded("late.docx").delete();
        ActivityController<TbsReaderActivity> reader = reader(TbsReaderActivity.SERVER_FILE_TYPE, server.url("/late.docx"));
        // Waiting for the first half ensures the reader is destroyed mid-download rather than
        // before it begins.
        waitFor(() -> downloaded("late.docx").length() > 0);
        reader.pause().stop().destroy();
        server.close();
        // Releasing the server lets the download finish after the reader is gone; the full 20000
        // bytes show it kept running.
        waitFor(() -> downloaded("late.docx").length() == 20000);
        // The sleep and idle give any late callback time to be posted to and run on the main
        // looper; no toast shows that none reached the destroyed reader.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void statusPageTakesOverAnErrorPageAlreadyShown() {
        MultiStatusPage page = new MultiStatusPage(RuntimeEnvironment.getApplication());
        // The error view is set before the state changes, and switching to the error state keeps
        // it as the page's single child rather than adding another.
        page.setErrorPage();
        page.changeState(MultiStatusPage.STATE_ERROR);
        assertEquals(1, page.getChildCount());
        // Switching to content removes the error view entirely.
        page.changeState(MultiStatusPage.STATE_CONTENT);
        assertEquals(0, page.getChildCount());
    }

    @Test
    public void localFileOpensAndBadRequestsToast() throws Exception {
        File local = File.createTempFile("report", ".xlsx");
        // Each call builds a separate reader, and the toast checked after it is the one that
        // reader raised on creation.
        reader("localFile", local.getPath());
        assertEquals("加载失败:系统不支持 ", ShadowToast.getTextOfLatestToast());
        // A server type with no data gets its own toast.
        reader(TbsReaderActivity.SERVER_FILE_TYPE, null);
        assertEquals("请选择正确的文件内容", ShadowToast.getTextOfLatestToast());
        // A type the reader does not know gives the path toast.
        reader("otherFile", local.getPath());
        assertEquals("不支持的文件路径", ShadowToast.getTextOfLatestToast());
    }

    /** Records the events it is told of, with the bytes transferred at each. */
    private static class Recorder implements DownloadListener {
        /**
         * Parallel to transferred: index i in both lists describes the same callback.
         */
        final List<String> events = new ArrayList<>();
        final List<Long> transferred = new ArrayList<>();

        private void add(String event, DownloadReq req) {
            events.add(event);
            // The size is read at the moment of the callback, so the list shows how the transfer
            // count grew.
            transferred.add(req.downloadResultInfo.transferSize);
        }

        public void onDownloadStart(DownloadReq req) { add("start", req); }
        public void onDownloadProgress(DownloadReq req) { add("progress", req); }
        public void onDownloadSuccess(DownloadReq req) { add("success", req); }
        public void onDownloadFail(DownloadReq req) { add("fail", req); }
        public void onDownloadPause(DownloadReq req) { add("pause", req); }
        public void onDownloadCancel(DownloadReq req) { add("cancel", req); }
    }

    /**
     * The path is used both for the URL and as the second argument. The key is the one a listener
     * must be registered under to hear of this request.
     */
    private DownloadReq request(String path, String key) throws Exception {
        DownloadReq req = new DownloadReq(server.url(path), path, key, null);
        // A fresh temp file as the target keeps these service tests out of the download cache that
        // the reader tests check.
        req.downloadHandler = new FileDownloadHandler(File.createTempFile("download", ".bin").getPath());
        return req;
    }

    @Test
    public void serviceTellsOnlyItsKeyWithProgressFigures() throws Exception {
        server.files.put("/big.bin", LocalServer.body(100_000));
        Recorder mine = new Recorder();
        Recorder other = new Recorder();
        // The service is a singleton shared by all tests, so both listeners are unregistered once
        // the download ends.
        DownloadService.getInstance().registerDownloadListener("mine", mine);
        DownloadService.getInstance().registerDownloadListener("other", other);
        DownloadReq req = request("/big.bin", "mine");
        DownloadService.getInstance().startDownload(req);
        // waitFor idles the main looper between checks, so callbacks posted there run before the
        // next check.
        waitFor(() -> mine.events.contains("success"));
        DownloadService.getInstance().unregisterDownloadListener("mine", mine);
        DownloadService.getInstance().unregisterDownloadListener("other", other);

        // Registered under a different key, this listener hears nothing of the request.
        assertTrue(other.events.isEmpty());
        assertEquals("start", mine.events.get(0));
        assertEquals("success", mine.events.get(mine.events.size() - 1));
        // Everything between the first and last event must be progress: no pause, fail or cancel
        // in between.
        assertTrue(mine.events.subList(1, mine.events.size() - 1).stream().allMatch("progress"::equals));
        assertEquals(100_000, req.downloadResultInfo.contentLength);
        assertEquals(100_000, req.downloadResultInfo.transferSize);
        // The last recorded size matches the full 100_000 bytes, so the success callback sees the
        // completed count.
        assertEquals(100_000L, (long) mine.transferred.get(mine.transferred.size() - 1));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        server.files.put("/slow.bin", LocalServer.body(50_000));
        // A 50_000-byte body stalls after 25_000 bytes, so the cancel below hits a download that
        // is still running.
        server.stall = true;
        Recorder recorder = new Recorder();
        DownloadService.getInstance().registerDownloadListener("slow", recorder);
        DownloadReq req = request("/slow.bin", "slow");
        DownloadService.getInstance().startDownload(req);
        // A progress event means bytes are flowing before the cancel is sent.
        waitFor(() -> recorder.events.contains("progress"));
        // Cancels by the request's URL.
        DownloadService.getInstance().cancelDownload(req.url, 1);
        waitFor(() -> recorder.events.contains("cancel"));
        // Releasing the rest of the body after the cancel checks that a late finish raises no
        // success event.
        server.close();
        // The sleep and idle let any late callback be delivered before the assertions.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        DownloadService.getInstance().unregisterDownloadListener("slow", recorder);
        assertFalse(recorder.events.contains("success"));
        assertFalse(recorder.events.contains("fail"));
        // Fewer than 50_000 bytes were counted, so the download stopped before the second half was
        // read.
        assertTrue(req.downloadResultInfo.transferSize < 50_000);
    }
}
