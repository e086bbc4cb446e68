/*
 * Download events that a TbsReaderPresenter reports to the screen showing the file.
 */
package com.brivotia.gyb.ui.tbs;

public interface TbsView {

    void onDownloadStart();

    void onDownloadProgress(int progress);

    void onDownloadSuccess();

    void onDownLoadFail();
}
