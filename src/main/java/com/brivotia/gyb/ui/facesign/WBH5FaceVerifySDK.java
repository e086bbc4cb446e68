/*
 * Records a video with the camera when a face verification page asks for a video file, and hands
 * the result back to that page's file callback. The host activity first calls one of the
 * recordVideo methods from its WebChromeClient. That method keeps the callback and starts the
 * camera for a result. The host then forwards every onActivityResult to receiveH5FaceVerifyResult,
 * which answers and clears the kept callback. Because the single instance holds the callback
 * between these two calls, only one recording can be pending at a time.
 */
package com.brivotia.gyb.ui.facesign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * What a face verification page needs from H5Activity: WebView settings, and a video recorded with
 * the camera for the page's video file input.
 */
public class WBH5FaceVerifySDK {

    /**
     * Request code of the camera launch; receiveH5FaceVerifyResult claims only results carrying
     * this code.
     */
    private static final int VIDEO_REQUEST = 0x11;

    /**
     * Created lazily by the synchronized getInstance, so callers on any thread share one instance
     * and one set of pending callbacks.
     */
    private static WBH5FaceVerifySDK instance;

    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    public static synchronized WBH5FaceVerifySDK getInstance() {
        if (instance == null) {
            instance = new WBH5FaceVerifySDK();
        }
        return instance;
    }

    public void setWebViewSettings(WebView webView, Context context) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets the page start camera or media playback without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File and content access let the WebView open file: and content: Uris, such as the
        // recorded video's Uri handed back to the page.
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
    }

    public boolean recordVideoForApiBelow21(ValueCallback<Uri> uploadMsg, String acceptType, Activity activity) {
        if (acceptType == null || !acceptType.contains("video")) {
            return false;
        }
        mUploadMessage = uploadMsg;
        recordVideo(activity);
        return true;
    }

    public boolean recordVideoForApi21(WebView webView, ValueCallback<Uri[]> filePathCallback, Activity activity,
                                       WebChromeClient.FileChooserParams fileChooserParams) {
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        // A null array or no video type returns false without keeping filePathCallback, so the
        // caller must answer that callback itself.
        if (acceptTypes == null || !TextUtils.join(",", acceptTypes).contains("video")) {
            return false;
        }
        mUploadCallbackAboveL = filePathCallback;
        recordVideo(activity);
        return true;
    }

    private void recordVideo(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Asks for the front camera, which faces the user.
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        activity.startActivityForResult(intent, VIDEO_REQUEST);
    }

    /**
     * Hands the recorded video's Uri, or null when recording was cancelled, to the kept callback.
     */
    public boolean receiveH5FaceVerifyResult(int requestCode, int resultCode, Intent data) {
        // Any other request code returns false, so the host handles that result itself.
        if (requestCode != VIDEO_REQUEST) {
            return false;
        }
        // A cancelled recording, or one with no data, becomes null: for example, RESULT_CANCELED
        // with data set still yields null.
        Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
        if (mUploadCallbackAboveL != null) {
            // The newer callback takes an array, so a null result stays null rather than becoming
            // an empty array; clearing it afterwards stops a later result from answering it a
            // second time.
            mUploadCallbackAboveL.onReceiveValue(result == null ? null : new Uri[]{result});
            mUploadCallbackAboveL = null;
        } else if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
        return true;
    }
}
