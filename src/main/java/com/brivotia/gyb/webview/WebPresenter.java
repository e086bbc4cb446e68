/*
 * Holds a helper that turns on hardware acceleration for an activity's window when the SDK level
 * parsed from Build.VERSION.SDK is 11 or higher; any exception, including a failed parse, is
 * printed and ignored.
 */
package com.brivotia.gyb.webview;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class WebPresenter {

    /**
     * 开启硬件加速
     */
    private void initHardwareAccelerate(Activity context) {
        try {
            if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
                context.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
