package com.brivotia.gyb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brivotia.gyb.ui.MainActivity;
import com.brivotia.gyb.ui.facesign.H5Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests of the page script bridge and of H5Activity, which hosts the identity check, contract
 * signing and face verification pages. They follow the round trip from a bridge call in
 * MainActivity to H5Activity and back through the activity result. They also cover the deep link
 * into H5Activity, the special URL schemes and SSL errors its WebViewClient handles, and video
 * recording for a file input.
 */
public class BridgeTest extends GybTestCase {

    /**
     * H5Activity's WebView is a platform WebView, so Robolectric's shadow applies to it.
     */
    private static WebView h5Web(Activity h5) {
        return h5.findViewById(R.id.webview);
    }

    @Test
    public void showToastFromPageThreadShowsText() throws Exception {
        MainActivity main = launchMain();
        // Bridge calls come from a thread other than main; the join and idle then run the posted
        // toast.
        Thread page = new Thread(() -> bridge(main).showToast("保存成功"));
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }

    /** Page script opens H5Activity; its page reaches resultUrl, which MainActivity then loads. */
    private static void roundTrip(boolean bodyCheck, int requestCode, String resultUrl, int resultCode) {
        // Opens H5Activity from a bridge call, checks its request code, lets its page reach
        // resultUrl, and feeds H5Activity's result back so MainActivity loads that URL.
        MainActivity main = launchMain();
        // The bridge reads the page address from the url field of this JSON.
        String params = "{\"url\":\"https://h5.example/start\"}";
        if (bodyCheck) {
            bridge(main).bodyCheck(params);
        } else {
            bridge(main).signContract(params);
        }
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(H5Activity.class.getName(), started.intent.getComponent().getClassName());

        H5Activity h5 = Robolectric.buildActivity(H5Activity.class, started.intent).setup().get();
        assertEquals("https://h5.example/start", shadowOf(h5Web(h5)).getLastLoadedUrl());
        // Reaching resultUrl is consumed by the client, finishes H5Activity and sets resultCode.
        assertTrue(shadowOf(h5Web(h5)).getWebViewClient().shouldOverrideUrlLoading(h5Web(h5), resultUrl));
        assertTrue(h5.isFinishing());
        assertEquals(resultCode, shadowOf(h5).getResultCode());

        // The result intent carries resultUrl, which MainActivity then loads.
        shadowOf(main).receiveResult(started.intent, resultCode, shadowOf(h5).getResultIntent());
        assertEquals(resultUrl, web(main).getLastLoadedUrl());
    }

    @Test
    public void bodyCheckOpensH5AndIdentityStatusComesBack() {
        // bodyCheck uses request code 4133 and must come back with 4134 once the page reaches
        // identityStatus.
        roundTrip(true, 4133, "https://h5.example/identityStatus?ok=1", 4134);
    }

    @Test
    public void signContractOpensH5AndContractListComesBack() {
        // signContract uses request code 4135 and must come back with 4136 at contractList.
        roundTrip(false, 4135, "https://h5.example/contractList", 4136);
    }

    @Test
    public void bridgeCallsWithoutUrlOpenNothing() {
        MainActivity main = launchMain();
        // A missing url, an empty url and text that is not JSON must each start nothing and throw
        // nothing.
        bridge(main).bodyCheck("{}");
        bridge(main).signContract("{\"url\":\"\"}");
        bridge(main).appUpdate("not json");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void h5LoadsDecodedRealnameUrlAlsoOnNewIntent() {
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("gyb://callback?realnameUrl=https%253A%252F%252Fh5.example%252Fdone%253Fa%253D1"));
        assertEquals(H5Activity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        ActivityController<H5Activity> controller = Robolectric.buildActivity(H5Activity.class, view).setup();
        assertEquals("https://h5.example/done?a=1", shadowOf(h5Web(controller.get())).getLastLoadedUrl());

        // newIntent reaches the already open activity; a link encoded only once still ends at the
        // plain URL, since the second decode finds no escapes left.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("gyb://callback?realnameUrl=https%3A%2F%2Fh5.example%2Fagain")));
        assertEquals("https://h5.example/again", shadowOf(h5Web(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void h5SendsAlipayOutCancelsSslErrorsAndJsCallbacksFinish() {
        H5Activity h5 = Robolectric.buildActivity(H5Activity.class,
                new Intent().putExtra("url", "https://h5.example/pay")).setup().get();
        WebView webView = h5Web(h5);
        // A non-web scheme is consumed and started as an activity whose data is that URL.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "alipays://platformapi/startApp"));
        assertEquals(Uri.parse("alipays://platformapi/startApp"), shadowOf(h5).getNextStartedActivity().getData());

        // A tsignRealBack callback with status=false is consumed without finishing.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "jsbridge://tsignRealBack?status=false"));
        assertFalse(h5.isFinishing());
        boolean[] cancelled = {false};
        // On an SSL error the client must call cancel on the handler.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://h5.example/pay"));
        assertTrue(cancelled[0]);
        // A signCallback is consumed, toasts its signResult value and finishes H5Activity.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "js://signCallback?signResult=true"));
        assertEquals("签署结果  signResult = true", ShadowToast.getTextOfLatestToast());
        assertTrue(h5.isFinishing());
    }

    @Test
    public void videoFileInputRecordsWithCameraAndHandsUriToPage() {
        H5Activity h5 = Robolectric.buildActivity(H5Activity.class,
                new Intent().putExtra("url", "https://h5.example/face")).setup().get();
        Uri[][] answer = new Uri[1][];
        assertTrue(shadowOf(h5Web(h5)).getWebChromeClient().onShowFileChooser(h5Web(h5),
                value -> answer[0] = value, params("video/*")));
        IntentForResult camera = shadowOf(h5).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());

        Uri video = Uri.parse("content://media/external/video/media/3");
        // RESULT_OK with a data Uri reaches the page's callback as a one-element array.
        shadowOf(h5).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(video));
        assertArrayEquals(new Uri[]{video}, answer[0]);
    }

    static WebChromeClient.FileChooserParams params(String accept) {
        // Only getAcceptTypes carries data; the other methods return fixed or empty values.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }
}
