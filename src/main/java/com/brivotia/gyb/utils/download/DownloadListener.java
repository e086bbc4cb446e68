package com.brivotia.gyb.utils.download;

/**
 * Told of a download's course by DownloadService, on the main thread, for the requests whose key
 * it was registered under.
 */
public interface DownloadListener {

    void onDownloadStart(DownloadReq req);

    void onDownloadProgress(DownloadReq req);

    void onDownloadSuccess(DownloadReq req);

    void onDownloadFail(DownloadReq req);

    void onDownloadPause(DownloadReq req);

    void onDownloadCancel(DownloadReq req);
}
