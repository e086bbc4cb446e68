/*
 * Builds a message dialog with an optional title, a message and up to three buttons from values
 * gathered in the nested Builder. build() inflates the layout into the window, copies the settings
 * onto the dialog, hides each button whose text is empty, and wires every button to report
 * methodType to the IDialogListener before dismissing. show() displays nothing once the owning
 * Activity is finishing, and onWindowFocusChanged forces a relayout if the window gained focus
 * with zero size.
 */
package com.brivotia.gyb.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brivotia.gyb.R;

public class CommonMsgDialog extends Dialog {

    private static final String TAG = "CommonMsgDialog";

    private Button btnConfirm;
    private Button btnNegative, btnPositive;
    /**
     * Default true leaves the dialog cancelable unless the Builder turns it off.
     */
    private boolean isCancel = true;
    private IDialogListener dlgListener;
    private String msgContent;
    /**
     * Caller-chosen tag handed back as the flag argument of every listener call, so one listener
     * can tell dialogs apart.
     */
    private String methodType;
    private String textConfirm;
    private String textNegative;
    private String textPositive;

    private Context mContext;

    TextView tvTitle, tvMsg;

    /**
     * Private, so instances only come from Builder.build().
     */
    private CommonMsgDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    @Override
    public void show() {
        // The cast means the context must be an Activity; while it is finishing the call is
        // silently skipped and nothing is shown.
        if (mContext != null && !((Activity) mContext).isFinishing()) {
            super.show();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Window window = getWindow();
        if(hasFocus && window != null){
            View decorView = window.getDecorView();
            // A decor view with zero width or height after gaining focus is asked to lay out again
            // so it gets measured.
            if (decorView.getHeight() == 0 || decorView.getWidth() == 0) {
                decorView.requestLayout();
            }
        }
    }

    /**
     * Callbacks built by build() always receive methodType as flag and null as obj.
     */
    public interface IDialogListener {
        void onNegative(String flag, Object obj);
        void onPositive(String flag, Object obj);
        void onConfirm(String flag, Object obj);
    }

    public static class Builder {
        /**
         * Builder fields start empty except isCancel; build() copies them once, so later setter
         * calls do not affect a dialog already built.
         */
        Context context;
        String methodType;
        String dlgTitle;
        String msgContent;
        boolean isCancel = true;
        IDialogListener dialogListener;
        String textNegative;
        String textPositive;
        String textConfirm;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMethodType(String mType){
            this.methodType = mType;
            return this;
        }

        /**
         * Int overloads treat the argument as a string resource id and resolve it through
         * context.getString immediately.
         */
        public Builder setMethodType(int mType){
            this.methodType = context.getString(mType);
            return this;
        }

        public Builder setDlgTitle(String title){
            this.dlgTitle = title;
            return this;
        }

        public Builder setDlgTitle(int tResId) {
            this.dlgTitle = context.getString(tResId);
            return this;
        }

        public Builder setMsgContent(String msg){
            this.msgContent = msg;
            return this;
        }

        public Builder setMsgContent(int msgResId){
            this.msgContent = context.getString(msgResId);
            return this;
        }

        public Builder setTextNegative(String textNegative) {
            this.textNegative = textNegative;
            return this;
        }

        public Builder setTextNegative(int textNegativeResId) {
            this.textNegative = context.getString(textNegativeResId);
            return this;
        }

        public Builder setTextPositive(String textPositive) {
            this.textPositive = textPositive;
            return this;
        }

        public Builder setTextPositive(int textPositiveResId) {
            this.textPositive = context.getString(textPositiveResId);
            return this;
        }

        public Builder setTextConfirm(String textConfirm) {
            this.textConfirm = textConfirm;
            return this;
        }
        public Builder setTextConfirm(int textConfirmResId) {
            this.textConfirm = context.getString(textConfirmResId);
            return this;
        }

        /**
         * false makes build() block both the back key and outside taps; true keeps the Dialog
         * defaults.
         */
        public Builder setCancel(boolean cancel){
            this.isCancel = cancel;
            return this;
        }

        public Builder setDialogListener(IDialogListener dlgListener){
            this.dialogListener = dlgListener;
            return this;
        }

        public CommonMsgDialog build() {
            final CommonMsgDialog dialog = new CommonMsgDialog(context, R.style.CommonDlgStyle);
            Window window = dialog.getWindow();
            // The content must be set before the findViewById calls below, which look up views
            // inside this layout.
            window.setContentView(R.layout.cgws_dg_common_layout);
            window.setGravity(Gravity.CENTER);
            dialog.isCancel = isCancel;
            dialog.msgContent = msgContent;
            dialog.methodType = methodType;
            dialog.textConfirm = textConfirm;
            dialog.textNegative = textNegative;
            dialog.textPositive = textPositive;
            dialog.tvTitle = window.findViewById(R.id.common_dlg_title_tv);
            dialog.tvMsg = window.findViewById(R.id.common_dlg_msg_tv);
            dialog.btnNegative = window.findViewById(R.id.common_dlg_negative_btn);
            dialog.btnPositive = window.findViewById(R.id.common_dlg_positive_btn);
            dialog.btnConfirm = window.findViewById(R.id.common_dlg_confirm_btn);
            dialog.dlgListener = dialogListener;
            // Only the false case is applied; true makes no call and relies on a new Dialog
            // already being cancelable.
            if(!isCancel){
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }

            // The title view is only made visible when text is given; otherwise its layout
            // visibility stays.
            if(!TextUtils.isEmpty(dlgTitle)){
                dialog.tvTitle.setVisibility(View.VISIBLE);
                dialog.tvTitle.setText(dlgTitle);
            }

            if(!TextUtils.isEmpty(msgContent)){
                // An empty message leaves the layout's text in place.
                dialog.tvMsg.setText(msgContent);
            }
            // Example: negative "Cancel", positive "OK" and empty confirm text show two buttons
            // and hide the confirm button.
            if(!TextUtils.isEmpty(textNegative)){
                dialog.btnNegative.setText(textNegative);
            } else {
                dialog.btnNegative.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(textPositive)){
                dialog.btnPositive.setText(textPositive);
            } else {
                dialog.btnPositive.setVisibility(View.GONE);
            }
            // Confirm is made visible explicitly, whereas the other two buttons rely on the
            // layout's default visibility.
            if(TextUtils.isEmpty(textConfirm)){
                dialog.btnConfirm.setVisibility(View.GONE);
            } else {
                dialog.btnConfirm.setVisibility(View.VISIBLE);
                dialog.btnConfirm.setText(textConfirm);
            }
            // Each handler reads dlgListener at click time and calls it before dismiss, so the
            // callback runs while the dialog is still showing.
            dialog.btnNegative.setOnClickListener(v -> {
                if(dialog.dlgListener != null){
                    dialog.dlgListener.onNegative(dialog.methodType, null);
                }
                dialog.dismiss();
            });
            dialog.btnPositive.setOnClickListener(v -> {
                if(dialog.dlgListener != null){
                    dialog.dlgListener.onPositive(dialog.methodType, null);
                }
                dialog.dismiss();
            });
            dialog.btnConfirm.setOnClickListener(v -> {
                if(dialog.dlgListener != null){
                    dialog.dlgListener.onConfirm(dialog.methodType, null);
                }
                dialog.dismiss();
            });
            return dialog;
        }
    }
}
