/*
 * Opens the file stream that DownloadService writes a download's body into.
 */
package com.brivotia.gyb.utils.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a downloaded body to savePath, making its folder first.
 */
public class FileDownloadHandler {

    private final String savePath;

    public FileDownloadHandler(String savePath) {
        this.savePath = savePath;
    }

    /**
     * DownloadService calls this once per download. mkdirs creates any missing folders, and
     * FileOutputStream replaces an existing file's contents.
     */
    OutputStream open() throws IOException {
        File file = new File(savePath);
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }
}
