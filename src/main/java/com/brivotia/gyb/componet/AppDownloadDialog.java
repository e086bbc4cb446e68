/*
 * Shows a centered modal dialog with a title, a progress bar, a progress label and a cancel
 * button, built only through the nested Builder. The Builder collects optional texts, a cancelable
 * flag and a cancel listener. build() inflates the layout, binds the view fields and applies only
 * the texts that are non-empty. After build, callers drive progress through getProgressBar and
 * getTvProgress, since the dialog itself never updates them.
 */
package com.brivotia.gyb.componet;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivotia.gyb.R;

public class AppDownloadDialog extends Dialog {
    private Button btnCancel;
    private ProgressBar pbDownload;
    private TextView tvTitle, tvProgress;
    private boolean isCancel = true;

    /**
     * Private so the only way to get an instance is Builder.build(), which is the only place the
     * view fields are bound.
     */
    private AppDownloadDialog(Context context, int themeId) {
        super(context, themeId);
    }

    /**
     * Returns the bar bound in build(), which starts at 0; the caller advances it, for example
     * setProgress(50) for half done.
     */
    public ProgressBar getProgressBar(){
        return pbDownload;
    }

    public TextView getTvProgress(){
        return tvProgress;
    }

    public static class Builder {
        Context context;
        /**
         * Defaults to true, so the dialog keeps Dialog's normal back-key and outside-touch
         * cancelling unless setCancel(false) is called.
         */
        boolean isCancel = true;
        String dataTvTitle, dataTvProgress, dataTvCancle;
        IDownloadDialogListener mDownloadDialogListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDlgTitle(String title) {
            this.dataTvTitle = title;
            return this;
        }

        public Builder setDlgTitle(int res) {
            // The resource is resolved at once through the builder's context, so whichever title
            // setter runs last wins.
            this.dataTvTitle = context.getString(res);
            return this;
        }

        public Builder setTvProgress(int res) {
            this.dataTvProgress = context.getString(res);
            return this;
        }

        public Builder setTvProgress(String progress) {
            this.dataTvProgress = progress;
            return this;
        }

        public Builder setBtnText(String text) {
            this.dataTvCancle = text;
            return this;
        }


        public Builder setBtnText(int res) {
            this.dataTvCancle = context.getString(res);
            return this;

        }

        public Builder setCancel(boolean isCancel) {
            this.isCancel = isCancel;
            return this;
        }

        public Builder setDialogListener(IDownloadDialogListener dialogListener) {
            this.mDownloadDialogListener = dialogListener;
            return this;
        }

        public AppDownloadDialog build() {
            final AppDownloadDialog dialog = new AppDownloadDialog(context, R.style.CommonDlgStyle);
            Window window = dialog.getWindow();
            // The content view must be set before the findViewById calls below, or they would find
            // nothing.
            window.setContentView(R.layout.dialog_app_download);
            window.setGravity(Gravity.CENTER);
            dialog.tvTitle = window.findViewById(R.id.dlg_app_download_title_tv);
            dialog.pbDownload = window.findViewById(R.id.dlg_download_pb);
            dialog.tvProgress = window.findViewById(R.id.dlg_download_pb_tv);
            dialog.btnCancel = window.findViewById(R.id.dlg_app_download_cancel_btn);
            dialog.pbDownload.setProgress(0);
            // Only false changes anything; true leaves the Dialog defaults as they are.
            if (!isCancel) {
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
            // Null or empty strings leave whatever text the layout already defines.
            if (!TextUtils.isEmpty(dataTvTitle)) {
                dialog.tvTitle.setText(dataTvTitle);
            }
            if (!TextUtils.isEmpty(dataTvProgress)) {
                dialog.tvProgress.setText(dataTvProgress);
            }
            if (!TextUtils.isEmpty(dataTvCancle)) {
                dialog.btnCancel.setText(dataTvCancle);
            }
            // Only this button notifies the listener, and it does so before dismissing; cancelling
            // with the back key or an outside touch never calls onCancel.
            dialog.btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDownloadDialogListener != null) {
                        mDownloadDialogListener.onCancel();
                    }
                    dialog.dismiss();
                }
            });

            return dialog;
        }

    }

    /**
     * Callback for the cancel button, which is optional; with none set, the button just dismisses.
     */
    public interface IDownloadDialogListener {
        void onCancel();
    }

}
