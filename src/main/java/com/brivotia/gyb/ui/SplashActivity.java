/*
 * Shows a full-screen splash, asks for the storage permissions, and opens MainActivity one second
 * later, finishing itself. The flag isNeedReqNecessaryPermission lets onResume ask only once. The
 * denial dialog sets the flag back to true when the user goes to the app's settings page, so the
 * permissions are asked for again on return. Choosing cancel in that dialog still continues to
 * MainActivity without the permissions.
 */
package com.brivotia.gyb.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.brivotia.gyb.R;
import com.brivotia.gyb.ui.tbs.TbsReaderActivity;

//引导页
public class SplashActivity extends AppCompatActivity {


    private RxPermissions rxPermissions;
    private CommonMsgDialog commonMsgDialog = null;
    /**
     * Starts true so the first onResume asks for the permissions.
     */
    private boolean isNeedReqNecessaryPermission = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        setFullScreen();
        rxPermissions = new RxPermissions(this);
        rxPermissions.setLogging(true);
    }

    private void jumpMain() {
        Handler mHandler = new Handler();
        // Waits 1000 ms, then opens MainActivity and finishes the splash so the back key can't
        // return to it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //默认打开的时候检查权限
        if (isNeedReqNecessaryPermission) {
            // Cleared before the request, because the system permission dialog can pause and
            // resume this activity; without this, each resume would ask again.
            isNeedReqNecessaryPermission = false;
            checkPermission();
        }
    }

    private void checkPermission() {
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
            // RxPermissions emits true only when both permissions are granted.
            if (granted) {
                isNeedReqNecessaryPermission = false;
                jumpMain();
            } else {
                showDialog();
            }
        });
    }

    private void tbsTest(){
        Intent intent = new Intent();
        intent.putExtra("fileType", "serverFile" );
        intent.putExtra("fileData", "http://www.sse.com.cn/disclosure/listedinfo/announcement/c/2020-04-24/603217_20200424_1.pdf");
        intent.setClass(this, TbsReaderActivity.class);
        startActivity(intent);
    }

    private void showDialog() {
        // Dismisses and drops any earlier dialog, so that only one denial dialog exists at a time.
        if (commonMsgDialog != null) {
            if (commonMsgDialog.isShowing()) {
                commonMsgDialog.dismiss();
            }
            commonMsgDialog = null;
        }
        commonMsgDialog = new CommonMsgDialog.Builder(this)
                .setMsgContent("为了您能正常使用工蚁宝，请允许工蚁宝所需要的手机存储权限")
                .setTextPositive("确定")
                .setTextNegative("取消")
                .setDialogListener(new CommonMsgDialog.IDialogListener() {
                    @Override
                    public void onNegative(String key, Object object) {
                        jumpMain();
                    }

                    @Override
                    public void onPositive(String key, Object object) {

                        Uri packageURI = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                        startActivity(intent);

                        // Asks again for the permissions in the next onResume, after the user
                        // comes back from settings.
                        isNeedReqNecessaryPermission = true;
                    }

                    @Override
                    public void onConfirm(String key, Object object) {

                    }
                }).build();
        if (commonMsgDialog.isShowing()) {
            commonMsgDialog.dismiss();
        } else {
            commonMsgDialog.show();
        }
    }

    /**
     * 设置全屏显示
     */
    private void setFullScreen() {
        // From API 21 the layout extends behind a transparent status bar; older versions hide the
        // status bar with FLAG_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0 全透明
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


}
