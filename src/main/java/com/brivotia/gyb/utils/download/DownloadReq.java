package com.brivotia.gyb.utils.download;

import okhttp3.Call;

/**
 * One download: what to fetch, the listener key it reports under, and where the body goes.
 */
public class DownloadReq {

    public String url;
    public String id;
    public String key;
    public Object extra;
    public int downloadType;
    public FileDownloadHandler downloadHandler;
    public DownloadResultInfo downloadResultInfo = new DownloadResultInfo();
    Call call;

    public DownloadReq(String url, String id, String key, Object extra) {
        this.url = url;
        this.id = id;
        this.key = key;
        this.extra = extra;
    }

    public static class DownloadResultInfo {
        /**
         * Body length from the response, -1 when the server does not send it.
         */
        public long contentLength;
        public long transferSize;
    }
}
