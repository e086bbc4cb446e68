/*
 * Exposes methods that page JavaScript can call through a WebView bridge, and hands each request
 * to a Handler so that UI work runs on the handler's thread rather than the bridge thread. Calls
 * that carry JSON send a message only when it has a non-empty "url", and malformed JSON is printed
 * and ignored. The flag constants are the what codes that BrivoTiaHandler switches on.
 */
package com.brivotia.gyb.webview;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.brivotia.gyb.utils.ToastUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * js 接口
 */
public class BrivoTiaJSInterface {

    private static final String TAG = "BrivoTiaJSInterface";

    /**
     * Each value must match a case in the receiving handler, since a what code with no case there
     * is ignored.
     */
    public static final int FLAG_HANDLER_JS_SHOW_TAB = 17;
    public static final int FLAG_HANDLER_JS_BODY_CHECK = 18;
    public static final int FLAG_HANDLER_JS_SIGN_CONTRACT = 19;
    public static final int FLAG_HANDLER_JS_APP_UPDATE = 20;

    /**
     * Both references are weak, so the bridge does not keep the activity or handler alive, and
     * get() returns null once either is collected.
     */
    private WeakReference<Activity> context;
    private WeakReference<Handler> handler;

    public BrivoTiaJSInterface(Activity context, Handler handler) {
        this.context = new WeakReference<>(context);
        this.handler = new WeakReference<>(handler);
    }

    @JavascriptInterface
    public void showTab(boolean show) {
        Message msg = Message.obtain();
        msg.what = FLAG_HANDLER_JS_SHOW_TAB;
        msg.obj = show;
        handler.get().sendMessage(msg);
    }

    @JavascriptInterface
    public void showToast(String params) {
        Log.e(TAG, "showToast: " + params);
        // The toast is posted rather than shown here so that it runs on the handler's thread, and
        // context.get() is read only when it runs.
        handler.get().post(() -> ToastUtils.showShort(context.get(), params));
    }

    /**
     * 人脸识别接口
     *
     * @param params json
     */
    @JavascriptInterface
    public void bodyCheck(String params) {
        Log.e(TAG, "bodyCheck: " + params);
        try {
            JSONObject json = new JSONObject(params);
            // optString gives an empty string for a missing key, so both {} and {"url":""} send
            // nothing.
            String url = json.optString("url");
            if (!TextUtils.isEmpty(url)) {
                Message msg = Message.obtain();
                msg.what = FLAG_HANDLER_JS_BODY_CHECK;
                msg.obj = url;
                handler.get().sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 电子合同签署接口
     *
     * @param params json
     */
    @JavascriptInterface
    public void signContract(String params) {
        Log.e(TAG, "signContract: " + params);
        try {
            JSONObject json = new JSONObject(params);
            String url = json.optString("url");
            if (!TextUtils.isEmpty(url)) {
                Message msg = Message.obtain();
                msg.what = FLAG_HANDLER_JS_SIGN_CONTRACT;
                msg.obj = url;
                handler.get().sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 应用更新接口
     *
     * @param params json: url (the APK), version, force, content
     */
    @JavascriptInterface
    public void appUpdate(String params) {
        Log.e(TAG, "appUpdate: " + params);
        try {
            JSONObject json = new JSONObject(params);
            if (!TextUtils.isEmpty(json.optString("url"))) {
                Message msg = Message.obtain();
                msg.what = FLAG_HANDLER_JS_APP_UPDATE;
                // Unlike the other calls, the whole JSONObject is passed on so the handler can
                // read the other update fields as well as the URL.
                msg.obj = json;
                handler.get().sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
