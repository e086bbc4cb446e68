/*
 * Hosts one X5 WebView that renders every tab page; the tab buttons, the back button and key, and
 * the error panel only change which URL it loads or whether it is visible. The WebViewClient
 * callbacks show or hide the title bar, progress bar and network-error panel, and copy each
 * finished page's cookies onto Constant.COMMON_URL. The chrome client keeps the page's
 * file-chooser callback in uploadFiles and starts the picker once permissions are granted.
 * onActivityResult later answers that callback, or reloads a URL returned by H5Activity.
 * showAppUpdateDlg starts an APK download whose callbacks drive a progress dialog and end in
 * installation.
 */
package com.brivotia.gyb.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.brivotia.gyb.Constant;
import com.brivotia.gyb.GybApplication;
import com.brivotia.gyb.R;
import com.brivotia.gyb.componet.AppDownloadDialog;
import com.brivotia.gyb.componet.AppVersionDialog;
import com.brivotia.gyb.interfaces.ExitListener;
import com.brivotia.gyb.ui.facesign.H5Activity;
import com.brivotia.gyb.ui.tbs.TbsReaderActivity;
import com.brivotia.gyb.utils.FileUtils;
import com.brivotia.gyb.utils.Glog.GLog;
import com.brivotia.gyb.utils.ToastUtils;
import com.brivotia.gyb.utils.download.DownloadListener;
import com.brivotia.gyb.utils.download.DownloadReq;
import com.brivotia.gyb.utils.download.DownloadService;
import com.brivotia.gyb.webview.BrivoTiaHandler;
import com.brivotia.gyb.webview.BrivoTiaJSInterface;
import com.brivotia.gyb.webview.BrivoTiaX5WebView;
import com.zhihu.matisse.Matisse;

import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

/**
 * Hosts the app's single X5 WebView for all tabs. It exposes BrivoTiaJs to page script, returns
 * picked files and H5Activity results to the page, and drives the update download dialog.
 */
public class MainActivity extends AppCompatActivity implements MainView, View.OnClickListener, ExitListener {

    private static final String TAG = "MainActivity";

    private MainPresenter presenter;
    /**
     * Handed to the JS interface; onDestroy clears its pending messages.
     */
    private BrivoTiaHandler mHandler;
    private RadioGroup rgTab;
    private RadioButton rbHome;
    private RadioButton rbSalary;
    private RadioButton rbUser;
    private ProgressBar progressBar;
    private BrivoTiaX5WebView mWebView;
    private LinearLayout layoutNetError;
    /**
     * Set by showAppUpdateDlg and read later by the download callbacks; the version name also
     * names the cached APK that installApk opens.
     */
    private String apkVersionName = "";
    private String apkDownloadUrl = "";
    private boolean mIsForceUpdate;//是否是强制更新
    /**
     * A random key per activity instance, under which downloadListener is registered by
     * downloadApp and unregistered when the download succeeds, fails or is cancelled.
     */
    private String listenKey = UUID.randomUUID().toString();
    /**
     * Null until onDownloadStart builds it, and null again after a successful download;
     * onDownloadProgress checks for null before touching it.
     */
    private AppDownloadDialog downloadDialog;
    private RelativeLayout titleBar;
    private CookieManager mCookieManager;


    private BrivoTiaJSInterface brivoTiaJSInterface;
    private BrivoTiaWebChromeClient chromeClient;
    /**
     * The page's pending file-chooser callback. onShowFileChooser sets it, and onActivityResult
     * answers it once and nulls it so the same callback is never answered twice.
     */
    public ValueCallback<Uri[]> uploadFiles;
    /**
     * Holds the last picker result; only its first URI is passed to the page.
     */
    public List<Uri> mSelectedUris;
    /**
     * Set by main-frame load errors and cleared when a page starts; onProgressChanged reads it at
     * 100% to decide whether to bring the WebView back.
     */
    private boolean mNetWorkError;
    /**
     * Compared with the WebResourceError description to pick out a lost connection.
     */
    private static final String DISCONNECT_ERROR_MSG = "net::ERR_INTERNET_DISCONNECTED";
    /**
     * The last finished page URL, which a tap on the error panel reloads.
     */
    private String mCurrentUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the system WebView when the X5 core failed to initialize. It runs before
        // setContentView inflates the BrivoTiaX5WebView.
        if (!GybApplication.isTbsCoreInitSuccess) {
            try {
                QbSdk.forceSysWebView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setContentView(R.layout.activity_main);
        // The presenter must exist before initUI, because initUI reads the privacy flag through
        // it.
        presenter = new MainPresenter(this);
        mHandler = new BrivoTiaHandler(this);
        initUI();
        initWebView();
        CookieSyncManager.createInstance(MainActivity.this);
        mCookieManager = CookieManager.getInstance();
        mCookieManager.setAcceptCookie(true);
        // Cookies already stored for COMMON_URL are rewritten pair by pair and flushed by
        // syncCookie before the first page loads.
        String cookie = mCookieManager.getCookie(Constant.COMMON_URL);
        if (!TextUtils.isEmpty(cookie)) {
            syncCookie(Constant.COMMON_URL, cookie);
        }
        // Home is checked before the first load so the tab state matches Constant.TAB_HOME.
        rbHome.setChecked(true);
        mWebView.loadUrl(Constant.TAB_HOME);
    }


    private void initUI() {
        titleBar = findViewById(R.id.title_bar);
        progressBar = findViewById(R.id.brivotia_progress);
        rgTab = findViewById(R.id.rg_tab);
        rbHome = findViewById(R.id.rb_home);
        rbSalary = findViewById(R.id.rb_income);
        rbUser = findViewById(R.id.rb_me);
        layoutNetError = findViewById(R.id.ll_network_error_status);
        mWebView = findViewById(R.id.webview_main);
        rbHome.setOnClickListener(this);
        rbSalary.setOnClickListener(this);
        rbUser.setOnClickListener(this);
        layoutNetError.setOnClickListener(this);
        findViewById(R.id.image_back).setOnClickListener(this);
        // While the tab bar stays hidden, onKeyDown never reaches its exit-dialog branch.
        rgTab.setVisibility(View.GONE);
        // The privacy dialog shows on every launch until the user agrees; rejecting it finishes
        // the activity.
        if (!presenter.getPrivacyStatus(this)) {
            showPrivacyDlg();
        }

    }

    public MainPresenter getPresenter() {
        return presenter;
    }


    @SuppressLint("JavascriptInterface")
    private void initWebView() {
        brivoTiaJSInterface = new BrivoTiaJSInterface(this, mHandler);
        chromeClient = new BrivoTiaWebChromeClient();
        mWebView.setWebChromeClient(chromeClient);
        // Turns off remote inspection of page content.
        mWebView.setWebContentsDebuggingEnabled(false);
        // Reachable from page script as the global BrivoTiaJs.
        mWebView.addJavascriptInterface(brivoTiaJSInterface, "BrivoTiaJs");
        // Removes bridges that some WebView builds register by default, leaving BrivoTiaJs as the
        // only added interface.
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                GLog.log(TAG, GLog.CLR, "shouldOverrideUrlLoading:" + url);
                // Returning false leaves a null URL to the WebView's default handling.
                if (url == null) {
                    return false;
                }
                // Documents open in the TBS reader instead of the WebView.
                if (presenter.urlHasFile(url)) {
                    Intent intent = new Intent(MainActivity.this, TbsReaderActivity.class);
                    intent.putExtra(TbsReaderActivity.KEY_FILE_TYPE, TbsReaderActivity.SERVER_FILE_TYPE);
                    intent.putExtra(TbsReaderActivity.KEY_FILE_DATA, url);
                    startActivity(intent);
                    return true;
                }
                // Shows the title bar, with its back button, only when the URL contains the
                // "kefu.easemob" marker; onPageStarted repeats this check for loads that never
                // pass through here.
                titleBar.setVisibility(url.contains("kefu.easemob") ? View.VISIBLE : View.GONE);

                return super.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                GLog.log(TAG, GLog.CLR, "onPageStarted:" + url);
                if (url.contains("kefu.easemob")) {
                    titleBar.setVisibility(View.VISIBLE);
                } else {
                    titleBar.setVisibility(View.GONE);
                }
                // Clears the error flag at each start, so a later load that reaches 100% can show
                // the WebView again.
                mNetWorkError = false;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);

                GLog.log(TAG, GLog.CLR, "onPageFinished:" + url);
                // Saved so the retry panel reloads the page that last finished.
                mCurrentUrl = url;
                String cookie = mCookieManager.getCookie(url);
                Log.e("WYY", "onPageFinished url: " + url);
                Log.e("WYY", "onPageFinished cookie: " + (TextUtils.isEmpty(cookie) ? "none" : "set"));
                // Copies the finished page's cookies onto COMMON_URL. For example, "token=x;
                // uid=1" read here becomes two setCookie calls under COMMON_URL.
                if (!TextUtils.isEmpty(cookie)) {
                    syncCookie(Constant.COMMON_URL, cookie);
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                // On API 23 and later the request-based overload below handles errors, so this
                // legacy one returns early and the error is not handled twice.
                if (Build.VERSION.SDK_INT >= 23) {
                    return;
                }
                // The WebViewClient ERROR_* codes are negative, so any of them swaps the page for
                // the error panel.
                if (errorCode < 0) {
                    mNetWorkError = true;
                    layoutNetError.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError rerr) {
                super.onReceivedError(webView, req, rerr);
                // Only main-frame failures hide the page; a failed image or script leaves it
                // visible.
                if (req.isForMainFrame()) {
                    mNetWorkError = true;
                    layoutNetError.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                }
                // The disconnection toast depends only on the description, so it also appears for
                // subresource failures.
                if (DISCONNECT_ERROR_MSG.equals(rerr.getDescription())) {
                    ToastUtils.showShort(MainActivity.this, "网络已经断开，请重试");
                }
            }
        });
        rbHome.setChecked(true);
    }


    @Override
    protected void onDestroy() {
        // Drops queued messages so none of them runs against a destroyed activity.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                // Does nothing when there is no history to go back to.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
                break;
            case R.id.rb_home:
                rbHome.setChecked(true);
                mWebView.loadUrl(Constant.TAB_HOME);
                break;
            case R.id.rb_income:
                rbSalary.setChecked(true);
                mWebView.loadUrl(Constant.TAB_SALARY);
                break;
            case R.id.rb_me:
                rbUser.setChecked(true);
                mWebView.loadUrl(Constant.TAB_USER);
                break;
            case R.id.ll_network_error_status:
                // Shows the WebView again right away; if the reload fails, onReceivedError hides
                // it again.
                mWebView.loadUrl(mCurrentUrl);
                layoutNetError.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key order: exit dialog when Home is checked and the tab bar is visible, else
        // WebView history, else finish. The back key is always consumed, and other keys return
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (rbHome.isChecked() && rgTab.getVisibility() == View.VISIBLE) {
                ExitDialog fragment = ExitDialog.newInstance(getString(R.string.reminder_exit_app), 0);
                fragment.setMsgListener(this);
                fragment.show(getFragmentManager(), "msgFragment");
            } else if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onExitResult(int position, boolean isExit) {
        // Finishes only when the user confirmed; the position argument is ignored.
        if (isExit) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4132 is the request code that onShowFileChooser passes to selectFile. The page gets at
        // most the first URI, and null is the cancel answer for an empty result or a cancelled
        // picker.
        if (requestCode == 4132) { // 文件选择结果
            if (resultCode == RESULT_OK) {
                mSelectedUris = Matisse.obtainResult(data);
                if (uploadFiles != null) {
                    if (mSelectedUris != null && mSelectedUris.size() > 0) {
                        uploadFiles.onReceiveValue(new Uri[]{mSelectedUris.get(0)});
                        uploadFiles = null;
                    } else {
                        uploadFiles.onReceiveValue(null);
                        uploadFiles = null;
                    }
                }
            } else if (uploadFiles != null) {
                uploadFiles.onReceiveValue(null);
                uploadFiles = null;
            }
        } else if (requestCode == 4133) { // 人脸识别结果
            Log.e(TAG, "onActivityResult: 人脸认证url 重新加载");
            // Only result code 4134 carries a "url" extra, so data is read only in this branch,
            // and an empty URL leaves the page as it is.
            if (resultCode == 4134) {
                String url = data.getStringExtra("url");
                Log.e(TAG, "onActivityResult: 人脸认证url 重新加载 url：   " + url);
                if (!TextUtils.isEmpty(url)) {
                    mWebView.loadUrl(url);
                }
            }
        } else if (requestCode == 4135) {// 合同签署 返回
            Log.e(TAG, "onActivityResult:REQUEST_CODE_SIGN_CONTRACT ");
            // Same pattern as face verification: only result 4136 returns a URL to reload.
            if (resultCode == 4136) {
                String url = data.getStringExtra("url");
                Log.e(TAG, "onActivityResult: 签约 url 重新加载 url：   " + url);
                if (!TextUtils.isEmpty(url)) {
                    mWebView.loadUrl(url);
                }
            }
        }
    }


    /**
     * 同步Cookie
     */
    public void syncCookie(String url, String value) {
        // Below API 21, CookieSyncManager is created and synced; from API 21 the cookies are
        // persisted with flush instead.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(MainActivity.this);
        }
        mCookieManager.setAcceptCookie(true);
        // value is a Cookie header ("a=1; b=2"); setCookie takes one pair at a time.
        for (String pair : value.split(";\\s*")) {
            // The split also removes spaces after each semicolon, so "a=1;b=2" and "a=1; b=2" both
            // yield the pairs "a=1" and "b=2".
            mCookieManager.setCookie(url, pair);
        }
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    /**
     * The update prompt that page script asks for through BrivoTiaJs.appUpdate. A forced update
     * can't be cancelled, and its negative button finishes the activity.
     */
    public void showAppUpdateDlg(JSONObject json) {
        // Missing keys read as an empty string or false, so a JSON object without "force" gives an
        // optional update.
        apkDownloadUrl = json.optString("url");
        apkVersionName = json.optString("version");
        mIsForceUpdate = json.optBoolean("force");
        new AppVersionDialog.Builder(this)
                .setCancel(!mIsForceUpdate)
                .setDlgTitle(R.string.app_update_title)
                .setDescriData(json.optString("content"))
                .setTextNegative(R.string.app_update_later)
                .setTextPositive(R.string.app_update_now)
                .setDialogListener(new AppVersionDialog.IDialogListener() {
                    @Override
                    public void onPositive(Object data) {
                        // Downloads into the APK cache directory under listenKey, and
                        // downloadListener receives every progress and end event.
                        FileUtils.getInstance().downloadApp(FileUtils.getInstance().getDownloadApkFileCacheDir(),
                                apkVersionName, apkDownloadUrl, listenKey, downloadListener);
                    }

                    @Override
                    public void onNegative(Object data) {
                        if (mIsForceUpdate) {
                            finish();
                        }
                    }
                }).build().show();
    }

    /**
     * Backs the progress dialog's only button. It cancels the download by its URL and, for a
     * forced update, also closes the app screen.
     */
    AppDownloadDialog.IDownloadDialogListener downloadDialogListener = new AppDownloadDialog.IDownloadDialogListener() {
        @Override
        public void onCancel() {
            ToastUtils.showShort(MainActivity.this, "您取消了更新");
            DownloadService.getInstance().cancelDownload(apkDownloadUrl, 2);
            if (mIsForceUpdate) {
                MainActivity.this.finish();
            }
        }
    };

    /**
     * Registered under listenKey by downloadApp. Success, failure and cancel each unregister it,
     * so it gets no later events.
     */
    DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(DownloadReq req) {
            // The progress dialog can't be dismissed, so its cancel button is the only way to stop
            // a download in progress.
            downloadDialog = new AppDownloadDialog.Builder(MainActivity.this)
                    .setCancel(false)
                    .setDlgTitle(R.string.app_download_dlg_title)
                    .setTvProgress(R.string.app_download_tips_progress)
                    .setBtnText(R.string.app_download_cancel_update)
                    .setDialogListener(downloadDialogListener)
                    .build();
            downloadDialog.show();
        }

        @Override
        public void onDownloadProgress(DownloadReq req) {
            long totalLength = req.downloadResultInfo.contentLength;
            long currentLength = req.downloadResultInfo.transferSize;
            // The lengths are divided as doubles so the ratio isn't truncated to 0; for example,
            // 512 of 2048 bytes gives 0.25 × 100 = 25.
            int percent = (int) (((double) currentLength / totalLength) * 100);
            if (downloadDialog != null && downloadDialog.getProgressBar() != null && downloadDialog.getTvProgress() != null) {
                downloadDialog.getProgressBar().setProgress(percent);
                // Passes the number and a literal "%" as two separate format arguments to the
                // progress string resource.
                downloadDialog.getTvProgress().setText(String.format(getResources().getString(R.string.app_download_tips_progress), percent, "%"));
            }
        }

        @Override
        public void onDownloadSuccess(DownloadReq req) {
            DownloadService.getInstance().unregisterDownloadListener(listenKey, downloadListener);
            ToastUtils.showShort(MainActivity.this, "下载成功准备安装");
            // Installs from the same directory and version name that the download was written to.
            FileUtils.getInstance().installApk(FileUtils.getInstance().getDownloadApkFileCacheDir(), apkVersionName, MainActivity.this);
            downloadDialog.dismiss();
            downloadDialog = null;
        }

        @Override
        public void onDownloadFail(DownloadReq req) {
            DownloadService.getInstance().unregisterDownloadListener(listenKey, downloadListener);
        }

        @Override
        public void onDownloadPause(DownloadReq req) {

        }

        @Override
        public void onDownloadCancel(DownloadReq req) {
            DownloadService.getInstance().unregisterDownloadListener(listenKey, downloadListener);
        }
    };


    /**
     * 文件上传事件
     */
    class BrivoTiaWebChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Stored before the asynchronous permission request, since the picker result only
            // arrives later in onActivityResult.
            uploadFiles = filePathCallback;

            if (fileChooserParams != null) {
                RxPermissions rxPermissions = new RxPermissions(MainActivity.this);
                rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
                    if (granted) {
                        // 4132 is the request code that onActivityResult treats as the file-picker
                        // result.
                        presenter.selectFile(MainActivity.this, 4132);
                    } else {
                        // On denial the page gets null, the cancel answer, and a toast explains
                        // that permission is needed.
                        presenter.selectFileCancel(uploadFiles);
                        ToastUtils.showLong(MainActivity.this, getString(R.string.reminder_granted_camera));
                    }
                });
            }

            // Returning true tells the WebView that this code handles the chooser, so the callback
            // must be answered later.
            return true;
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
            progressBar.setProgress(newProgress);
            // At 100% the WebView comes back only if this load raised no main-frame error.
            if (newProgress == 100) {
                if (!mNetWorkError) {
                    if (mWebView.getVisibility() == View.GONE) {
                        mWebView.setVisibility(View.VISIBLE);
                        layoutNetError.setVisibility(View.GONE);
                    }
                }
            }
        }
    }


    private void showPrivacyDlg() {
        // Reject finishes the activity, and agree stores the consent flag so the dialog won't
        // appear again. The privacy link opens H5Activity with a "privacy_url" extra, not the
        // "url" extra used elsewhere.
        AppPrivacyCollectDialog mDgPrivacy = new AppPrivacyCollectDialog(this, R.style.GwsBaseDlgShadowStyle);
        mDgPrivacy.setClickListener(new AppPrivacyCollectDialog.ClickListener() {
            @Override
            public void onRejectClick() { //拒绝后取消并退出
                mDgPrivacy.dismiss();
                MainActivity.this.finish();
            }

            @Override
            public void onAgreeClick() {
                presenter.setPrivacyStatus(MainActivity.this, true);
                mDgPrivacy.dismiss();
            }

            @Override
            public void onPrivacyClick() {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, H5Activity.class);
                intent.putExtra("privacy_url", "https://app.example/#/privacy?hidetitle=true");
                startActivity(intent);
            }
        });
        mDgPrivacy.show();
    }
}
