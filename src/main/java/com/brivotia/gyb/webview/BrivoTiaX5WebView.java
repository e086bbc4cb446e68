package com.brivotia.gyb.webview;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * The X5 WebView of activity_main. The web app and BrivoTiaJs need JavaScript and DOM storage,
 * which are turned on here.
 */
public class BrivoTiaX5WebView extends WebView {

    public BrivoTiaX5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
