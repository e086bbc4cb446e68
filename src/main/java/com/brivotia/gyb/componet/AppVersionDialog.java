/*
 * Shows a centered two-button dialog with a title, a description, a negative button and a positive
 * button, built only through the nested Builder. The Builder gathers texts, a cancelable flag and
 * a listener. build() copies them into the new dialog, binds the views and applies each text only
 * when it is non-empty. Either button first notifies the listener and then dismisses the dialog,
 * so each click ends the dialog.
 */
package com.brivotia.gyb.componet;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brivotia.gyb.R;

public class AppVersionDialog extends Dialog {
    private Button btnNegative, btnPositive;
    /**
     * Bound in Builder.build() from the inflated layout; null before that.
     */
    TextView tvDlgTitle, tvDescripe;
    private boolean isCancel = true;
    private IDialogListener dlgListener;
    private String textPositive, textNegative, textConfirm;

    /**
     * Private so instances come only from Builder.build(), where the view fields and listener are
     * set.
     */
    private AppVersionDialog(Context context, int themeId) {
        super(context, themeId);
    }

    public static class Builder {
        Context context;
        /**
         * True unless setCancel(false) is called, which makes build() block the back key and
         * outside touches.
         */
        boolean isCancel = true;
        String descriData, dlgTitle, tipsTitle, textNegative, textPositive;
        IDialogListener dialogListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDlgTitle(String title) {
            this.dlgTitle = title;
            return this;
        }

        public Builder setDlgTitle(int res) {
            // Resolved immediately through the builder's context; a later setDlgTitle(String)
            // replaces it, and the reverse also holds.
            this.dlgTitle = context.getString(res);
            return this;
        }

        public Builder setTipsTitle(int res) {
            this.tipsTitle = context.getString(res);
            return this;
        }

        public Builder setTipsTitle(String title) {
            this.tipsTitle = title;
            return this;
        }

        public Builder setDescriData(String data) {
            this.descriData = data;
            return this;
        }

        public Builder setTextNegative(String text) {
            this.textNegative = text;
            return this;
        }


        public Builder setTextNegative(int res) {
            this.textNegative = context.getString(res);
            return this;

        }

        public Builder setTextPositive(String text) {
            this.textPositive = text;
            return this;
        }

        public Builder setTextPositive(int res) {
            this.textPositive = context.getString(res);
            return this;
        }

        public Builder setCancel(boolean isCancel) {
            this.isCancel = isCancel;
            return this;
        }

        public Builder setDialogListener(IDialogListener dialogListener) {
            this.dialogListener = dialogListener;
            return this;
        }

        public AppVersionDialog build() {
            final AppVersionDialog dialog = new AppVersionDialog(context, R.style.CommonDlgStyle);
            Window window = dialog.getWindow();
            // The layout must be set before the findViewById calls that follow, which look the
            // views up in it.
            window.setContentView(R.layout.dialog_appverison_update);
            window.setGravity(Gravity.CENTER);
            // These values are copied into the dialog, so changing the Builder after build() has
            // no effect on a dialog already built.
            dialog.isCancel = isCancel;
            dialog.textNegative = textNegative;
            dialog.textPositive = textPositive;
            dialog.tvDlgTitle = window.findViewById(R.id.dlg_version_title_tv);
            dialog.tvDescripe = window.findViewById(R.id.dlg_version_description_tv);
            dialog.btnNegative = window.findViewById(R.id.dlg_version_negative_btn);
            dialog.btnPositive = window.findViewById(R.id.dlg_version_positive_btn);
            dialog.dlgListener = dialogListener;
            // Only false changes the flags; true keeps the Dialog defaults.
            if (!isCancel) {
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
            // A null or empty title keeps the layout's own text; the same rule holds for the
            // description and both button labels below.
            if (!TextUtils.isEmpty(dlgTitle)) {
                dialog.tvDlgTitle.setText(dlgTitle);
            }
            if (!TextUtils.isEmpty(descriData)) {
                dialog.tvDescripe.setText(descriData);
            }
            if (!TextUtils.isEmpty(textNegative)) {
                dialog.btnNegative.setText(textNegative);
            }
            if (!TextUtils.isEmpty(textPositive)) {
                dialog.btnPositive.setText(textPositive);
            }
            // The handlers read dialog.dlgListener when clicked rather than the builder's field,
            // and they dismiss whether or not a listener is set.
            dialog.btnNegative.setOnClickListener(v -> {
                if (dialog.dlgListener != null) {
                    // The callbacks carry no data; both buttons always pass null.
                    dialog.dlgListener.onNegative(null);
                }
                dialog.dismiss();
            });

            dialog.btnPositive.setOnClickListener(v -> {
                if (dialog.dlgListener != null) {
                    dialog.dlgListener.onPositive(null);
                }
                dialog.dismiss();
            });
            return dialog;
        }

    }

    /**
     * Receives the button choice; neither method is called when the dialog is cancelled by the
     * back key or an outside touch.
     */
    public interface IDialogListener {
        void onPositive(Object data);

        void onNegative(Object data);
    }
}
