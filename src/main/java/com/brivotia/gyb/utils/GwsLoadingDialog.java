/*
 * Shows a full-width, centered loading dialog whose image plays a frame animation, optionally with
 * a message. Each constructor inflates dialog_loading, picks the image, and calls show() itself,
 * so creating the dialog also displays it. show() applies the window layout and starts the
 * animation, and dismiss() stops the animation before closing.
 */
package com.brivotia.gyb.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivotia.gyb.R;
import com.brivotia.gyb.utils.Glog.GLog;

public class GwsLoadingDialog extends Dialog
{
    private static final String TAG = "GwsLoadingDialog";

    private TextView tvLoadingMsg;
    private ImageView imgLoading;
    private View view;
    private AnimationDrawable animGwsLoading;
    private int mThemeType = 0;//白色图和文字

    public GwsLoadingDialog(Context context)
    {
        super(context, R.style.GwsLoadingDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.dialog_loading, null);
        imgLoading = view.findViewById(R.id.gws_net_loading_img);
        // The white animation is set here explicitly. The other constructors change the image only
        // for theme 1; otherwise they keep the drawable from the layout.
        imgLoading.setImageResource(R.drawable.anim_gws_net_white_loading);
        show();
    }

    public GwsLoadingDialog(Context context, int loadingMsgStrId, int themeType)
    {
        super(context, R.style.GwsLoadingDialogStyle);
        mThemeType = themeType;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.dialog_loading, null);
        TextView tvLoadingMsg = view.findViewById(R.id.gws_net_loading_message_tv);
        imgLoading = view.findViewById(R.id.gws_net_loading_img);
        tvLoadingMsg.setText(context.getString(loadingMsgStrId));
        // 1: blue theme
        if (mThemeType == 1)
        {
            imgLoading.setImageResource(R.drawable.anim_gws_net_blue_loading);
        }
        show();
    }

    public GwsLoadingDialog(Context context, String loadingMsg, int themeType)
    {
        super(context, R.style.GwsLoadingDialogStyle);
        mThemeType = themeType;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.dialog_loading, null);
        tvLoadingMsg = view.findViewById(R.id.gws_net_loading_message_tv);
        // The message view is hidden, so the text set below is not shown.
        tvLoadingMsg.setVisibility(View.GONE);
        imgLoading = view.findViewById(R.id.gws_net_loading_img);
        tvLoadingMsg.setText(loadingMsg);
        // 1: blue theme
        if (mThemeType == 1)
        {
            imgLoading.setImageResource(R.drawable.anim_gws_net_blue_loading);
        }
        show();
    }

    @Override
    public void show()
    {
        // The back key cancels the dialog; touches outside it do not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        setContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        // The image drawable must be an AnimationDrawable, or this cast throws.
        animGwsLoading = (AnimationDrawable) imgLoading.getDrawable();
        animGwsLoading.start();
        super.show();
    }

    @Override
    public void dismiss() {
        // Stops the animation before the window goes away.
        if (animGwsLoading != null && animGwsLoading.isRunning())
            animGwsLoading.stop();
        // Any exception from the base dismiss is logged at CLR level and swallowed instead of
        // reaching the caller.
        try {
            super.dismiss();
        } catch (Exception e) {
            GLog.log(TAG, GLog.CLR, "GwsLoadingDialog dimiss:" + e.toString());
        }
    }
}
