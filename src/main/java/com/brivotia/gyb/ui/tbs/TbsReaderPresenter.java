/*
 * Holds the file-name logic and the download flow for a TbsView. downloadFile registers
 * downloadListener with DownloadService under a random key and starts the request. The listener
 * turns DownloadService events into TbsView calls and removes itself after success, failure or
 * cancel. The key and listener are package-visible so the view can remove the registration when it
 * is destroyed.
 */
package com.brivotia.gyb.ui.tbs;

import android.text.TextUtils;

import com.brivotia.gyb.utils.Glog.GLog;
import com.brivotia.gyb.utils.download.DownloadListener;
import com.brivotia.gyb.utils.download.DownloadReq;
import com.brivotia.gyb.utils.download.DownloadService;
import com.brivotia.gyb.utils.download.FileDownloadHandler;

import java.util.UUID;

public class TbsReaderPresenter {
    private static final String TAG = "TbsReaderPresenter";
    private TbsView mView;
    /**
     * One random key per presenter keeps this screen's listener registration apart from others.
     */
    String listenKey = UUID.randomUUID().toString();
    /**
     * Starts true; every listener callback forwards to the view only while it is true.
     */
    private boolean cancelDownload = true;
    private String fileDownLoadUrl = "";

    public TbsReaderPresenter(TbsView mView) {
        this.mView = mView;
    }

    /**
     * Returns the text after the last dot: report.v2.pdf gives pdf. A missing dot, an empty name
     * or a trailing dot as in report. gives an empty string.
     */
    public String getFileType(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            GLog.log(TAG, GLog.CLR, " getFileType: + fileName---->null");
            return "";
        }
        GLog.log(TAG, GLog.CLR, "fileName:" + fileName);
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex <= -1) {
            return "";
        }
        String suffix = fileName.substring(dotIndex + 1);
        GLog.log(TAG, GLog.CLR, "fileName.substring(dotIndex + 1)------>" + suffix);
        return suffix;
    }

    /**
     * @param filePath    file path
     * @param fileSuffix  file suffix
     * @return last path segment, with the suffix appended when one is given
     */
    public String getFileName(String filePath, String fileSuffix) {
        // split drops trailing empty pieces, so a/b/ yields b. An empty path yields one empty
        // piece and thus just the suffix. Only a path made solely of slashes gives length 0 and an
        // empty result.
        String[] files = filePath.split("/");
        if (files.length > 0) {
            GLog.log(TAG, GLog.CLR, "current fileName: " + files[files.length - 1]);
            if (TextUtils.isEmpty(fileSuffix)) {
                return files[files.length - 1];
            } else {
                return files[files.length - 1] + fileSuffix;
            }

        } else {
            return "";
        }
    }


    public void downloadFile(String path, String fileDownLoadUrl, String fileName) {
        // The file is written to path/fileName. The listener is registered before the download
        // starts so the start event cannot be missed.
        String savePath = path + "/" + fileName;
        this.fileDownLoadUrl = fileDownLoadUrl;
        DownloadReq req = new DownloadReq(this.fileDownLoadUrl, fileDownLoadUrl, listenKey, null);
        FileDownloadHandler downloadHandler = new FileDownloadHandler(savePath);
        req.downloadType = 1;
        req.downloadHandler = downloadHandler;
        DownloadService.getInstance().registerDownloadListener(listenKey, downloadListener);
        DownloadService.getInstance().startDownload(req);
    }

    DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onDownloadStart(DownloadReq downloadReq) {
            if (cancelDownload) {
                mView.onDownloadStart();
            }
        }

        @Override
        public void onDownloadCancel(DownloadReq downloadReq) {
            // Cancel only removes the listener; the view gets no call.
            DownloadService.getInstance().unregisterDownloadListener(listenKey,
                    downloadListener);
        }

        @Override
        public void onDownloadPause(DownloadReq downloadReq) {
        }

        @Override
        public void onDownloadProgress(DownloadReq downloadReq) {
            if (cancelDownload) {
                double totalSize = downloadReq.downloadResultInfo.contentLength;
                double loadedSize = downloadReq.downloadResultInfo.transferSize;
                // Example: 512 of 2048 bytes gives 0.25 * 100 = 25. A contentLength of 0 gives
                // NaN, cast to 0, when nothing is loaded, or Infinity, cast to Integer.MAX_VALUE,
                // otherwise.
                int currentProgress = (int) ((loadedSize / totalSize) * 100);
                mView.onDownloadProgress(currentProgress);
            }

        }

        @Override
        public void onDownloadSuccess(DownloadReq downloadReq) {
            if (cancelDownload) {
                mView.onDownloadSuccess();
            }
            // The view is notified first, then the listener is removed; a retry registers it again
            // through downloadFile.
            DownloadService.getInstance()
                    .unregisterDownloadListener(listenKey,
                            downloadListener);

        }

        @Override
        public void onDownloadFail(DownloadReq downloadReq) {
            if (cancelDownload) {
                mView.onDownLoadFail();
            }
            //下载失败也取消监听
            DownloadService.getInstance()
                    .unregisterDownloadListener(listenKey,
                            downloadListener);
        }
    };
}
