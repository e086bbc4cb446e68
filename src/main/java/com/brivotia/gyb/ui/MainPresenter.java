/*
 * Holds MainActivity's non-view actions: starting the one-image picker and H5Activity screens for
 * a result, answering a cancelled file chooser, recognizing document URLs, and storing the
 * privacy-consent flag in SharedPreferences. Each method takes the Activity or Context it needs as
 * an argument.
 */
package com.brivotia.gyb.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.brivotia.gyb.R;
import com.brivotia.gyb.ui.facesign.H5Activity;
import com.brivotia.gyb.utils.Glide4Engine;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

public class MainPresenter {

    private MainView mView;

    public MainPresenter(MainView view) {
        this.mView = view;
    }

    /**
     * Opens a picker for a single image with camera capture. Captured files are shared through the
     * "com.brivotia.gyb.fileprovider" authority. The result arrives in onActivityResult under code.
     */
    public void selectFile(Activity activity, int code) {
        // With maxSelectable(1), onActivityResult receives a list of at most one URI.
        Matisse.from(activity)
                .choose(MimeType.ofImage())
                .theme(R.style.Matisse_Zhihu)
                .countable(true)
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new Glide4Engine())
                .capture(true)
                .captureStrategy(new CaptureStrategy(true, "com.brivotia.gyb.fileprovider"))
                .forResult(code);

    }


    /**
     * Passing null to the callback tells the page that no file was chosen; a null callback is
     * ignored.
     */
    public void selectFileCancel(ValueCallback<Uri[]> uploadFiles) {
        if (uploadFiles != null) {
            uploadFiles.onReceiveValue(null);
        }
    }

    public void jumpFaceVerifyAty(Activity activity, String url, int code) {
        // An empty or null URL starts nothing, so no result comes back under the code.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, H5Activity.class);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, code);
    }

    public void jumpSignContract(Activity activity, String url, int code) {

        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, H5Activity.class);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, code);
    }

    /**
     * A case-insensitive suffix check. "report.PDF" matches, but "report.pdf?v=1" doesn't, because
     * it no longer ends in the extension.
     */
    public boolean urlHasFile(String url) {
        String temp = url.toLowerCase();
        return temp.endsWith(".doc") ||
                temp.endsWith(".docx") ||
                temp.endsWith(".xls") ||
                temp.endsWith(".xlsx") ||
                temp.endsWith(".ppt") ||
                temp.endsWith(".pptx") ||
                temp.endsWith(".pdf");
    }


    /**
     * commit writes synchronously, so the flag is saved before the privacy dialog is dismissed.
     */
    public void setPrivacyStatus(Context context, boolean status) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("AppDataSp",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("privacyStatus", status);
        editor.commit();
    }

    public boolean getPrivacyStatus(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("AppDataSp",
                Context.MODE_PRIVATE);
        // Defaults to false, so the privacy dialog shows until the user agrees once.
        return sharedPreferences.getBoolean("privacyStatus", false);
    }
}
