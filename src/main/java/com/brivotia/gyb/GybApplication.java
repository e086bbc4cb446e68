package com.brivotia.gyb;

import android.app.Application;

import com.brivotia.gyb.utils.FileUtils;
import com.brivotia.gyb.utils.Glog.FileLogImpl;
import com.brivotia.gyb.utils.Glog.GLog;
import com.tencent.smtt.sdk.QbSdk;

public class GybApplication extends Application {

    private static final String TAG = "GybApplication";

    private static GybApplication instance;
    /**
     * Set by the X5 init callback. It stays false while the X5 core is not loaded, and MainActivity
     * then falls back to the system WebView.
     */
    public static boolean isTbsCoreInitSuccess = false;

    public static GybApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FileLogImpl.init(this, FileUtils.getInstance().getLogCacheDir());
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean success) {
                isTbsCoreInitSuccess = success;
                GLog.log(TAG, GLog.CLR, "x5 core init finished: " + success);
            }
        });
    }
}
