/*
 * Hosts a WebView screen that loads one of three kinds of start address and reacts to special
 * links inside the pages. processExtraData picks the address from the current Intent, both on
 * creation and when a new Intent reaches the running activity. MyWebViewClient decides for each
 * link whether to load it, close the screen with a result for the caller, open an external app, or
 * swallow a js/jsbridge link. H5FaceWebChromeClient drives the progress bar and hands page
 * file-chooser requests to WBH5FaceVerifySDK. Results of activities started later come back
 * through onActivityResult and go to the same SDK.
 */
package com.brivotia.gyb.ui.facesign;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivotia.gyb.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 人脸识别  H5页面
 */
public class H5Activity extends AppCompatActivity {
    private static final String TAG = H5Activity.class.getSimpleName();
    private WebView mWebView;
    private ImageView imgBack, imgClose;
    /**
     * Intent extra key whose value is a page URL; when present it wins over every other start
     * address and sets the privacy title.
     */
    public static final String PRIVACY_URL = "privacy_url";
    private ProgressBar progressBar;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_h5);
        mWebView = findViewById(R.id.webview);
        tvTitle = findViewById(R.id.tv_title);
        progressBar = findViewById(R.id.progress);
        imgBack = findViewById(R.id.image_back);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // 8 * 1024 * 1024 = 8388608 bytes of application cache, stored under the app's cache
        // directory set two lines below.
        settings.setAppCacheMaxSize(8 * 1024 * 1024);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(getApplication().getCacheDir().getAbsolutePath());
        settings.setDatabaseEnabled(true);
        // LOAD_NO_CACHE makes each load fetch from the network, so pages are not served from the
        // HTTP cache even with the cache settings above.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= 19) { // 只有在android4.4及以上版本webview才支持
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mWebView.setWebViewClient(new MyWebViewClient());

        // The chrome client keeps this activity and passes it to every WBH5FaceVerifySDK
        // file-chooser call.
        mWebView.setWebChromeClient(new H5FaceWebChromeClient(H5Activity.this));

        // 传入WebView的设置给人脸核身
        WBH5FaceVerifySDK.getInstance().setWebViewSettings(mWebView,
                getApplicationContext());
        // Must run after the views are found and the clients are set, since it writes tvTitle and
        // loads the first URL into mWebView.
        processExtraData();

        // The toolbar back arrow mirrors the hardware back key in onKeyDown: step back through
        // page history, and close the screen only when none is left.
        imgBack.setOnClickListener(v -> {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else finish();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarding the pause lets the WebView suspend its own processing while the screen is
        // hidden; onResume undoes it.
        mWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A page still loading is stopped once the screen is no longer visible, and nothing here
        // reloads it on return.
        mWebView.stopLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Children are removed before destroy(); any exception during teardown is caught so it
        // cannot escape onDestroy.
        try {
            if (mWebView != null) {
                mWebView.removeAllViews();
                mWebView.destroy();
            }
        } catch (Exception e) {

        }
    }

    private boolean isGoBack = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored Intent is required because processExtraData reads getIntent();
        // without it the previous address would be loaded again.
        setIntent(intent);
        processExtraData();
    }


    /**
     * URL of the last page whose load finished, written in onPageFinished.
     */
    private String mCurrentUrl;

    /**
     * Chooses the start address in a fixed order: the PRIVACY_URL extra, then a realnameUrl query
     * parameter of the Intent data URI, then the url extra. The title is cleared first so a
     * privacy title from an earlier Intent does not stay over a different page.
     */
    private void processExtraData() {
        Intent intent = getIntent();

        Uri data = intent.getData();
        tvTitle.setText("");
        if (intent.hasExtra(PRIVACY_URL)) {
            tvTitle.setText(getString(R.string.privacy_h5_title));
            mWebView.loadUrl(intent.getStringExtra(PRIVACY_URL));
        } else if (data != null) {
            // If realnameUrl is missing or empty, nothing is loaded and the WebView keeps whatever
            // it showed.
            String callBackUrl = data.getQueryParameter("realnameUrl");
            if (!TextUtils.isEmpty(callBackUrl)) {
                try {
                    callBackUrl = URLDecoder.decode(callBackUrl, "utf-8");
                    mWebView.loadUrl(callBackUrl);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            startUrl = intent.getStringExtra("url");
            // The prefix test matches both alipay and alipays schemes. Such an address goes to an
            // external app and nothing is loaded, unless starting it throws; then the code falls
            // through and the WebView tries the address itself.
            if (startUrl.startsWith("alipay")) {
                try {
                    Intent alipayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(startUrl));
                    startActivity(alipayIntent);
                    return;
                } catch (Exception e) {
                }
            }
            mWebView.loadUrl(startUrl);

        }

    }

    /**
     * Address from the url extra; it starts empty and is only set in the last branch of
     * processExtraData.
     */
    private String startUrl = "";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so the default handling never closes the activity
        // directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Routes in-page navigation by scheme. Returning true means the app handled the link and the
     * WebView does not load it; false lets the WebView load it normally.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) {
                return false;
            }

            Uri uri = Uri.parse(url);
            if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
                // Links containing /identityStatus or contractList end this screen: the caller
                // receives the full URL in the url extra, with result code 4134 or 4136. The
                // identityStatus test runs first, so a URL containing both yields 4134.
                if (uri.toString().contains("/identityStatus")) {
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    setResult(4134, intent);
                    finish();
                    return true;
                }
                if (url.contains("contractList")) { // 返回
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    setResult(4136, intent);
                    finish();
                    return true;
                }
                // When no hit-test result is available, the URL is loaded explicitly into this
                // WebView and reported as handled; otherwise the superclass decision applies.
                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                if (!TextUtils.isEmpty(url) && hitTestResult == null) {
                    view.loadUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            } else if (uri.getScheme().equals("js") || uri.getScheme().equals("jsbridge")) {
                // signCallback always closes the screen after showing signResult, which reads as
                // false when the parameter is absent.
                if (uri.getAuthority().equals("signCallback")) {
                    boolean signResult = uri.getBooleanQueryParameter("signResult", false);
                    Toast.makeText(H5Activity.this,
                            "签署结果" + "  signResult = " + signResult, Toast.LENGTH_LONG)
                            .show();
                    finish();

                }
                if (uri.getAuthority().equals("tsignRealBack")) {
                    String verifycode = uri.getQueryParameter("verifycode");
                    if (verifycode != null) {
                    }
                    // tsignRealBack closes the screen only when status is true; with status false
                    // or missing the user stays on the current page.
                    boolean authStatus = uri.getBooleanQueryParameter("status", false);
                    if (authStatus) { // 认证成功
                        Toast.makeText(H5Activity.this,
                                "认证成功", Toast.LENGTH_LONG)
                                .show();

                        finish();
                    }
                }
                return true;
            } else if (uri.getScheme().equals("alipays")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the load, so a page with any certificate problem is not
            // shown.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // The bar is shown when a page begins and hidden in onPageFinished;
            // H5FaceWebChromeClient fills it in between.
            progressBar.setVisibility(View.VISIBLE);


        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mCurrentUrl = url;
            progressBar.setVisibility(View.GONE);
        }


    }

    /**
     * Writes load progress into the shared progress bar and answers page file-input requests
     * through WBH5FaceVerifySDK. Page titles are ignored, so tvTitle keeps only what
     * processExtraData set.
     */
    public class H5FaceWebChromeClient extends WebChromeClient {
        private AppCompatActivity activity;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // newProgress runs from 0 to 100 and goes straight into the bar.
            progressBar.setProgress(newProgress);
        }

        public H5FaceWebChromeClient(AppCompatActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType) {
            if (!WBH5FaceVerifySDK.getInstance().recordVideoForApiBelow21(
                    uploadMsg, acceptType, activity)) {
                uploadMsg.onReceiveValue(null);
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType, String capture) {
            if (!WBH5FaceVerifySDK.getInstance().recordVideoForApiBelow21(
                    uploadMsg, acceptType, activity)) {
                uploadMsg.onReceiveValue(null);
            }
        }

        /**
         * Path for API 21 and later. Returning true tells the WebView that this code owns
         * filePathCallback, so the null reply on a false SDK result is what ends the request in
         * that case.
         */
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            if (!WBH5FaceVerifySDK.getInstance().recordVideoForApi21(webView,
                    filePathCallback, activity, fileChooserParams)) {
                filePathCallback.onReceiveValue(null);
            }
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
        }
    }


    /**
     * Activity results go to WBH5FaceVerifySDK; its boolean return does not change what this
     * method does.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (WBH5FaceVerifySDK.getInstance().receiveH5FaceVerifyResult(requestCode,
                resultCode, intent)) {
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
