/*
 * Shows a full-window privacy dialog with a reject button, an agree button and text carrying one
 * clickable link span. The two-argument constructor inflates the layout, wires buttons and text
 * through initViewIds and initContent, then sizes the window. Each button forwards to the
 * ClickListener if one is set and then dismisses, while the link only forwards and leaves the
 * dialog open. Because every handler reads mClickListener at click time, setClickListener may be
 * called after construction.
 */
package com.brivotia.gyb.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brivotia.gyb.R;

public class AppPrivacyCollectDialog extends Dialog {

    private ClickListener mClickListener;
    private TextView tvContent;
    private Button btnReject, btnAgree;
    private Context mContext;
    /**
     * Applies the loading dialog style only; unlike the two-argument form it inflates no layout
     * and leaves mContext unset.
     */
    public AppPrivacyCollectDialog(Context context) {
        super(context, R.style.GwsLoadingDialogStyle);
    }

    public AppPrivacyCollectDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Must be set before initViewIds, because initContent reads mContext for the string and
        // colors.
        mContext = context;
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_app_privacy_hint, null);
        initViewIds(rootView);
        this.setContentView(rootView);
        setCanceledOnTouchOutside(true);
        // Comes after setCanceledOnTouchOutside(true), which also switches cancelable on; this
        // later call turns it off again, so neither back nor outside taps close the dialog and a
        // button must be chosen.
        setCancelable(false);
        setDialogAttrs();
    }

    private void setDialogAttrs() {
        Window mWindow = getWindow();
        if (null != mWindow) {
            WindowManager.LayoutParams attr = mWindow.getAttributes();
            // Width and height both fill the screen, so the window covers the whole display.
            attr.width = WindowManager.LayoutParams.MATCH_PARENT;
            attr.height = WindowManager.LayoutParams.MATCH_PARENT;
            attr.gravity = Gravity.CENTER;
            attr.dimAmount = 0.5f;//灰度值 1.0:完全不透明
            mWindow.setAttributes(attr);
        }
    }

    /**
     * The listener receives reject, agree and privacy-link clicks.
     */
    public void setClickListener(ClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    public void initViewIds(View rootView) {
        tvContent = rootView.findViewById(R.id.dlg_app_privacy_tv_content);
        btnReject = rootView.findViewById(R.id.dlg_app_privacy_btn_reject);
        btnAgree = rootView.findViewById(R.id.dlg_app_privacy_btn_agree);
        btnAgree.setOnClickListener(v -> {
            if (mClickListener != null) {
                mClickListener.onAgreeClick();
            }
            dismiss();
        });
        btnReject.setOnClickListener(v -> {
            if (mClickListener != null) {
                mClickListener.onRejectClick();
            }
            dismiss();
        });

        initContent();
    }

    private void initContent() {
        String content = mContext.getString(R.string.privacy_text);
        SpannableStringBuilder style = new SpannableStringBuilder(content);
        // A transparent highlight stops the link from flashing a colored background when tapped.
        tvContent.setHighlightColor(mContext.getResources().getColor(android.R.color.transparent));

        // The span runs from index 51 up to but not including 57, six characters; privacy_text
        // must be at least 57 characters long or setSpan throws IndexOutOfBoundsException.
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (mClickListener != null) {
                    mClickListener.onPrivacyClick();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The link is drawn in the red color resource without the default underline.
                ds.setColor(mContext.getResources().getColor(R.color.privacy_red_color));
                ds.setUnderlineText(false);
            }
        }, 51, 57, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setText(style);
    }

    public interface ClickListener {
        void onRejectClick();
        void onAgreeClick();
        void onPrivacyClick();
    }
}
