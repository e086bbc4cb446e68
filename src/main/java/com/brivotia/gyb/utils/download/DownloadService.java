/*
 * Runs downloads through one shared OkHttp client and reports each one's course to listeners
 * registered under the request's key. startDownload builds the call, records the request by URL in
 * running, and then enqueues the call. The OkHttp callback streams the body into the request's
 * FileDownloadHandler, counts the bytes, and reaches finish. A cancelled call gets only
 * onDownloadCancel from cancelDownload, and success or failure otherwise. The listeners and
 * running maps are guarded by the instance lock. Every event goes through post to the main looper,
 * so listeners see events in the order they were posted.
 */
package com.brivotia.gyb.utils.download;

import android.os.Handler;
import android.os.Looper;

import com.brivotia.gyb.utils.Glog.GLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches files over HTTP with OkHttp, off the main thread, and tells the listeners registered
 * under each request's key on the main thread.
 */
public class DownloadService {

    private static final String TAG = "DownloadService";

    private static DownloadService instance;

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Every listener call is posted through this handler, so it runs on the main thread whatever
     * thread raised the event.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A key's list is created on its first registration, and it stays in the map after it empties.
     */
    private final Map<String, List<DownloadListener>> listeners = new HashMap<>();
    /**
     * Running downloads by URL, so cancelDownload can find them.
     */
    private final Map<String, DownloadReq> running = new HashMap<>();

    public static synchronized DownloadService getInstance() {
        if (instance == null) {
            instance = new DownloadService();
        }
        return instance;
    }

    /**
     * A listener added twice under one key is kept once, so it gets each event once.
     */
    public synchronized void registerDownloadListener(String key, DownloadListener listener) {
        List<DownloadListener> list = listeners.get(key);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(key, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /**
     * An unknown key, or a listener that was never added, changes nothing.
     */
    public synchronized void unregisterDownloadListener(String key, DownloadListener listener) {
        List<DownloadListener> list = listeners.get(key);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void startDownload(final DownloadReq req) {
        // The call is created before the request enters running, so cancelDownload never finds a
        // request whose call is null.
        req.call = client.newCall(new Request.Builder().url(req.url).build());
        synchronized (this) {
            // A second start for the same URL replaces the earlier entry, so cancelDownload then
            // reaches only the later request.
            running.put(req.url, req);
        }
        // Posted before enqueue; because the handler runs posts in order, onDownloadStart always
        // comes before that request's progress and end events.
        post(req, listener -> listener.onDownloadStart(req));
        req.call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp also reports a cancelled call here, and finish drops that case.
                finish(req, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx status follows the same failure path as an I/O error, for example
                    // "HTTP 404".
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    req.downloadResultInfo.contentLength = response.body().contentLength();
                    // Each read fills at most 8192 bytes, so a 20000-byte body gives at least
                    // three progress events, ending at transferSize 20000.
                    byte[] buffer = new byte[8192];
                    // The streams are closed before finish is reached, so the file is complete
                    // before onDownloadSuccess is posted.
                    try (InputStream in = response.body().byteStream();
                         OutputStream out = req.downloadHandler.open()) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            req.downloadResultInfo.transferSize += n;
                            post(req, listener -> listener.onDownloadProgress(req));
                        }
                    }
                    finish(req, call, null);
                } catch (IOException e) {
                    finish(req, call, e);
                } finally {
                    // Releases the response on every path, including the thrown non-2xx case.
                    response.close();
                }
            }
        });
    }

    /**
     * Stops the running download of url and tells its listeners. type is the caller's kind of
     * download; one URL runs once at a time, so the URL alone finds it.
     */
    public void cancelDownload(String url, int type) {
        DownloadReq req;
        synchronized (this) {
            // Removing under the lock means a finished or unknown URL gives null here, and nothing
            // is reported.
            req = running.remove(url);
        }
        if (req != null) {
            // Cancelling makes the in-flight read or request fail, and finish then ignores that
            // failure because the call is marked cancelled.
            req.call.cancel();
            post(req, listener -> listener.onDownloadCancel(req));
        }
    }

    private void finish(DownloadReq req, Call call, IOException e) {
        // Keeps a cancelled download from also getting onDownloadFail after its onDownloadCancel.
        if (call.isCanceled()) {
            return;
        }
        synchronized (this) {
            running.remove(req.url);
        }
        if (e == null) {
            post(req, listener -> listener.onDownloadSuccess(req));
        } else {
            GLog.log(TAG, GLog.USR, "download failed: " + req.url, e);
            post(req, listener -> listener.onDownloadFail(req));
        }
    }

    /**
     * One call on a listener, such as onDownloadStart.
     */
    private interface Event {
        void tell(DownloadListener listener);
    }

    /**
     * Listeners are looked up on the main thread when the event runs, not when it is posted.
     * Copying under the lock lets a listener unregister inside its callback without breaking the
     * loop.
     */
    private void post(final DownloadReq req, final Event event) {
        mainHandler.post(() -> {
            List<DownloadListener> copy;
            synchronized (DownloadService.this) {
                List<DownloadListener> list = listeners.get(req.key);
                // With no list for the key, the event is dropped.
                copy = list == null ? new ArrayList<>() : new ArrayList<>(list);
            }
            for (DownloadListener listener : copy) {
                event.tell(listener);
            }
        });
    }
}
