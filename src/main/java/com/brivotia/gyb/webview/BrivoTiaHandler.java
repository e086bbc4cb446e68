/*
 * Carries out, on the handler's thread, the UI actions that BrivoTiaJSInterface queues as
 * messages, keyed by its FLAG_HANDLER_JS_* constants. The activity is held weakly, so a message
 * that arrives after the activity is collected is dropped, and each case casts msg.obj to the type
 * its sender stored there.
 */
package com.brivotia.gyb.webview;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.brivotia.gyb.R;
import com.brivotia.gyb.ui.MainActivity;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

public class BrivoTiaHandler extends Handler {

    private WeakReference<MainActivity> mWeakReference;

    public BrivoTiaHandler(MainActivity context) {
        mWeakReference = new WeakReference<MainActivity>(context);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        MainActivity mainActivity = mWeakReference.get();
        if (mainActivity == null) {
            return;
        }
        switch (msg.what) {
            // The Boolean sent by showTab shows or hides the tab bar.
            case BrivoTiaJSInterface.FLAG_HANDLER_JS_SHOW_TAB:
                mainActivity.findViewById(R.id.rg_tab).setVisibility((Boolean) msg.obj ? View.VISIBLE : View.GONE);
                break;
            case BrivoTiaJSInterface.FLAG_HANDLER_JS_BODY_CHECK:
                // Concatenating with "" turns the URL object from bodyCheck into the String the
                // presenter takes; signContract's URL takes the same path below.
                mainActivity.getPresenter().jumpFaceVerifyAty(mainActivity, msg.obj + "", 4133);
                break;
            case BrivoTiaJSInterface.FLAG_HANDLER_JS_SIGN_CONTRACT:
                mainActivity.getPresenter().jumpSignContract(mainActivity, msg.obj + "", 4135);
                break;
            case BrivoTiaJSInterface.FLAG_HANDLER_JS_APP_UPDATE:
                mainActivity.showAppUpdateDlg((JSONObject) msg.obj);
                break;
        }
    }
}
