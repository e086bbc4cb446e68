/*
 * Opens a document in a TbsReaderView, either in place from a local path or after a download.
 * onCreate reads the type, data and suffix extras, makes sure the download and temp directories
 * exist, and adds the reader view to frameContent. initData then picks the branch. For server
 * files, TbsReaderPresenter downloads to path and reports through the TbsView methods, which wrap
 * each event in a FileDLoadStatusBean for onDownloadStatusChange; that method switches the
 * MultiStatusPage and, on success, displays the saved file.
 */
package com.brivotia.gyb.ui.tbs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.smtt.sdk.TbsReaderView;
import com.brivotia.gyb.GybApplication;
import com.brivotia.gyb.R;
import com.brivotia.gyb.componet.MultiStatusPage;
import com.brivotia.gyb.model.FileDLoadStatusBean;
import com.brivotia.gyb.utils.FileUtils;
import com.brivotia.gyb.utils.Glog.GLog;
import com.brivotia.gyb.utils.ToastUtils;
import com.brivotia.gyb.utils.download.DownloadService;

import java.io.File;

/**
 * Shows a local file or a downloaded server file with the TBS file reader.
 */
public class TbsReaderActivity extends AppCompatActivity implements TbsReaderView.ReaderCallback, TbsView {
    private static final String TAG = "TbsReaderActivity";

    /**
     * Status codes used only inside this class to route the four TbsView callbacks through
     * onDownloadStatusChange.
     */
    private static final int APP_DOWNLOAD_STATUS_START = 1000;
    private static final int APP_DOWNLOAD_STATUS_RUNNING = 2000;
    private static final int APP_DOWNLOAD_STATUS_SUCCESS = 3000;
    private static final int APP_DOWNLOAD_STATUS_FAIL = 4000;
    /**
     * Download target and reader temp directories, both taken from FileUtils when the activity is
     * constructed and created on disk by operationTbsFileDirectory.
     */
    private String path = FileUtils.getInstance().getDownLoadFileCacheDir();
    private String tbsTempPath = FileUtils.getInstance().getDownLoadTempFileCacheDir();
    private TbsReaderPresenter presenter;
    private TbsReaderView mTbsReaderView;
    private static final String LOCAL_FILE_TYPE = "localFile";
    public static final String SERVER_FILE_TYPE = "serverFile";
    /**
     * fileType picks the branch in initData. fileData is a local path for localFile and a download
     * URL for serverFile. A non-empty fileSuffix is appended to the last path segment to form the
     * file name.
     */
    private String fileType = "";
    private String fileData = "";
    private String fileSuffix = "";
    public final static String KEY_FILE_TYPE = "fileType";
    public final static String KEY_FILE_DATA = "fileData";
    public final static String KEY_FILE_SUFFIX = "file_suffix";
    public final static String KEY_FILE_TITLE = "file_title";

    private MultiStatusPage multiStatusPage;
    private FrameLayout frameContent;
    /**
     * Name the server file is saved under; set only in the serverFile branch and reused by the
     * retry listener and the success display.
     */
    private String fileName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tbs_reader);
        presenter = new TbsReaderPresenter(this);
        initUI();
        if (getIntent() != null) {
            fileType = getIntent().getStringExtra(KEY_FILE_TYPE);
            fileData = getIntent().getStringExtra(KEY_FILE_DATA);
            fileSuffix = getIntent().getStringExtra(KEY_FILE_SUFFIX);
            getIntent().getStringExtra(KEY_FILE_TITLE);
            GLog.log(TAG, GLog.CLR, "current type and datafileType: " + fileType + "  fileData: " + fileData + "suffix = " + fileSuffix);
        }
        //must exist
        operationTbsFileDirectory();

        // The reader is created after the directories exist and before initData, since displayFile
        // needs it and hands it tbsTempPath.
        mTbsReaderView = new TbsReaderView(this, this);
        frameContent.addView(mTbsReaderView);
        initData();
    }

    private void initUI() {
        multiStatusPage = findViewById(R.id.tbs_msp);
        frameContent = findViewById(R.id.frame_content);
        // All three retry buttons restart the same download with the current fileData and
        // fileName.
        multiStatusPage.setOnLoadAgainListener(new MultiStatusPage.OnRetryStatusClickListener() {
            @Override
            public void onNetWorkErrorRetry() {
                onErrorRetry();
            }

            @Override
            public void onErrorRetry() {
                presenter.downloadFile(path, fileData, fileName);
            }

            @Override
            public void onEmptyRetry() {
                onErrorRetry();
            }
        });
    }


    /**
     * mkdirs also creates missing parent directories. Its result is not checked, so a failure only
     * shows later, when the reader or the download uses the path.
     */
    public void operationTbsFileDirectory() {
        File mDownFile = new File(path);
        if (!mDownFile.exists()) {
            mDownFile.mkdirs();
        }

        File mTbsPath = new File(tbsTempPath);
        if (!mTbsPath.exists()) {
            mTbsPath.mkdirs();
        }
    }

    private void initData() {
        if (LOCAL_FILE_TYPE.equals(fileType)) {
            if (!TextUtils.isEmpty(fileData)) {
                if (!TextUtils.isEmpty(presenter.getFileName(fileData, fileSuffix))) {
                    displayFile(fileData, presenter.getFileName(fileData, fileSuffix));
                }
            } else {
                ToastUtils.showShort(this, "请选择正确的文件内容");
            }
        } else if (SERVER_FILE_TYPE.equals(fileType)) {
            if (!TextUtils.isEmpty(fileData)) {
                if (!TextUtils.isEmpty(presenter.getFileName(fileData, fileSuffix))) {

                    fileName = presenter.getFileName(fileData, fileSuffix);
                    presenter.downloadFile(path, fileData, fileName);
                }
            } else {
                ToastUtils.showShort(this, "请选择正确的文件内容");
            }
        } else {
            ToastUtils.showShort(this, "不支持的文件路径");
        }
    }

    /**
     * preOpen checks the extension taken from fileName, so fileName must carry the real extension
     * even when filePath does not.
     */
    private void displayFile(String filePath, String fileName) {
        GLog.log(TAG, GLog.CLR, "display file name and path---->name:" + fileName + "filePath:" + filePath);
        Bundle localBundle = new Bundle();
        localBundle.putString("filePath", filePath);
        localBundle.putString("tempPath", tbsTempPath);
        // 加载文件
        if (mTbsReaderView.preOpen(presenter.getFileType(fileName), false)) {
            mTbsReaderView.openFile(localBundle);
            // On success the content fades from alpha 0 to 1 over 300 ms and is made visible when
            // the animation ends.
            ObjectAnimator alpha = ObjectAnimator.ofFloat(frameContent, "alpha", 0f, 1f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(300);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (frameContent != null) {
                        frameContent.setVisibility(View.VISIBLE);
                    }
                }
            });
            animatorSet.play(alpha);
            animatorSet.start();
        } else {
            // For an unsupported type the toast appears only if the TBS core failed to initialise;
            // the frame is shown either way.
            if (!GybApplication.isTbsCoreInitSuccess) {
                ToastUtils.showShort(this, "加载失败:系统不支持 ");
            }
            frameContent.setVisibility(View.VISIBLE);
        }

    }

    // -----------------  x5-------------------
    @Override
    public void onCallBackAction(Integer actionType, Object args, Object result) {

    }

    /**
     * Start and running both keep the loading state. Success switches to content and opens
     * path/fileName, where the presenter saved the file. Failure shows the error state, whose
     * retry restarts the download.
     */
    public void onDownloadStatusChange(FileDLoadStatusBean bean) {
        if (bean.getDownStatus() == APP_DOWNLOAD_STATUS_START) {
            GLog.log(TAG, GLog.CLR, "file download start");
            multiStatusPage.changeState(MultiStatusPage.STATE_LOADING);
        } else if (bean.getDownStatus() == APP_DOWNLOAD_STATUS_RUNNING) {
            GLog.log(TAG, GLog.CLR, "file download running progress" + bean.getProgress());
            multiStatusPage.changeState(MultiStatusPage.STATE_LOADING);
        } else if (bean.getDownStatus() == APP_DOWNLOAD_STATUS_SUCCESS) {
            multiStatusPage.changeState(MultiStatusPage.STATE_CONTENT);
            displayFile(path + "/" + fileName, fileName);
        } else if (bean.getDownStatus() == APP_DOWNLOAD_STATUS_FAIL) {
            multiStatusPage.changeState(MultiStatusPage.STATE_ERROR);
            GLog.log(TAG, GLog.CLR, "file download fail");
            ToastUtils.showShort(this, getString(R.string.tips_app_download_fail));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTbsReaderView != null) {
            mTbsReaderView.onStop();
        }
        // Runs even when no download was started; it uses the presenter's package-visible key and
        // listener to remove the registration made in downloadFile.
        DownloadService.getInstance().unregisterDownloadListener(presenter.listenKey, presenter.downloadListener);
    }

    /**
     * Each callback builds a fresh bean rather than acting directly, so all four share one
     * dispatch in onDownloadStatusChange; progress is 0 at start and 100 on success.
     */
    @Override
    public void onDownloadStart() {
        FileDLoadStatusBean bean = new FileDLoadStatusBean();
        bean.setDownStatus(APP_DOWNLOAD_STATUS_START);
        bean.setProgress(0);
        onDownloadStatusChange(bean);
    }

    @Override
    public void onDownloadProgress(int progress) {
        FileDLoadStatusBean bean = new FileDLoadStatusBean();
        bean.setDownStatus(APP_DOWNLOAD_STATUS_RUNNING);
        bean.setProgress(progress);
        onDownloadStatusChange(bean);
    }

    @Override
    public void onDownloadSuccess() {
        FileDLoadStatusBean bean = new FileDLoadStatusBean();
        bean.setDownStatus(APP_DOWNLOAD_STATUS_SUCCESS);
        bean.setProgress(100);
        onDownloadStatusChange(bean);
    }

    @Override
    public void onDownLoadFail() {
        FileDLoadStatusBean bean = new FileDLoadStatusBean();
        bean.setDownStatus(APP_DOWNLOAD_STATUS_FAIL);
        onDownloadStatusChange(bean);
    }
}
