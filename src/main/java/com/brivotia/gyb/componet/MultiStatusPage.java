/*
 * Frames a content child and lays one status view over it: empty, error, no network or loading.
 * All four views are inflated once in init and reused. They can be shown in two ways. The set and
 * remove methods add and remove views directly and never touch currentState. changeState records
 * the current state and swaps stateView. The retry images on the empty, error and no-network views
 * report clicks to a single OnRetryStatusClickListener.
 */
package com.brivotia.gyb.componet;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivotia.gyb.R;

public class MultiStatusPage extends FrameLayout implements View.OnClickListener {

    /**
     * State codes for changeState; STATE_CONTENT means no status view is shown over the content.
     */
    public static final int STATE_CONTENT = 0;
    public static final int STATE_EMPTY = 1;
    public static final int STATE_NO_NET = 2;
    public static final int STATE_LOADING = 3;
    public static final int STATE_ERROR = 4;

    private View stateView;
    private View mEmptyView;
    private View mErrorView;
    private View mNetWorkErrorView;
    private View mLoadingView;
    /**
     * Starts at STATE_CONTENT, so calling changeState(STATE_CONTENT) on a fresh page returns at
     * once.
     */
    private int currentState = STATE_CONTENT;
    private TextView mTvTipCode;

    private ImageView imgNetWorkRetry, imgErrorRetry, imgEmptyRetry, imgLoading;
    private AnimationDrawable animationDrawable;

    public MultiStatusPage(Context context) {
        this(context, null);
    }

    public MultiStatusPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiStatusPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflated with no parent, so when added later they get FrameLayout's default match-parent
        // layout params and cover the content.
        mEmptyView = LayoutInflater.from(context).inflate(R.layout.gws_multiple_empty_layout, null);
        imgEmptyRetry = mEmptyView.findViewById(R.id.gws_multiple_empty_retry_img);

        mErrorView = LayoutInflater.from(context).inflate(R.layout.gws_multiple_error_layout, null);
        imgErrorRetry = mErrorView.findViewById(R.id.gws_multiple_error_retry_img);
        mTvTipCode = mErrorView.findViewById(R.id.gws_multiple_error_tv_tip_code);

        mNetWorkErrorView = LayoutInflater.from(context).inflate(R.layout.gws_multiple_no_network_layout, null);
        imgNetWorkRetry = mNetWorkErrorView.findViewById(R.id.gws_multiple_no_network_retry_img);

        mLoadingView = LayoutInflater.from(context).inflate(R.layout.gws_multiple_loading_layout, null);
        imgLoading = mLoadingView.findViewById(R.id.gws_multiple_loading_img);
        // The loading image's drawable must be an AnimationDrawable, or this cast throws during
        // construction; the animation starts once here and is not restarted when the view is
        // shown.
        animationDrawable = (AnimationDrawable) imgLoading.getDrawable();
        animationDrawable.start();

        imgNetWorkRetry.setOnClickListener(this);
        imgErrorRetry.setOnClickListener(this);
        imgEmptyRetry.setOnClickListener(this);
    }

    public void setErrorPage(int code) {
        if (mErrorView != null) {
            // With one content child, the view is added only while nothing else is laid over it.
            // At a child count of 1 it is added. At 2, the call is ignored, so a second set call
            // cannot add the same view twice.
            if (getChildCount() > 1) return;
            addView(mErrorView);
            // The code is shown in parentheses, so 404 displays as "(404)".
            mTvTipCode.setText("(" + code + ")");
            mTvTipCode.setVisibility(View.VISIBLE);
        }
    }

    public void setErrorPage() {
        if (mErrorView != null) {
            if (getChildCount() > 1) return;
            addView(mErrorView);
            // Without a code, the tip line is cleared and hidden, so it does not keep a code from
            // an earlier setErrorPage(int) call.
            mTvTipCode.setText("");
            mTvTipCode.setVisibility(View.GONE);
        }
    }

    /**
     * If the error view is not attached, removeView finds no such child and changes nothing; like
     * all remove methods here, it leaves currentState alone.
     */
    public void removeErrorPage() {
        if (mErrorView != null) {
            removeView(mErrorView);
        }
    }

    public void setNetErrorPage() {
        if (mNetWorkErrorView != null) {
            if (getChildCount() > 1) return;
            addView(mNetWorkErrorView);
        }
    }

    public void removeNetErrorPage() {
        if (mNetWorkErrorView != null) {
            removeView(mNetWorkErrorView);
        }
    }

    public void setEmptyDataPage() {
        if (mEmptyView != null) {
            if (getChildCount() > 1) return;
            addView(mEmptyView);
        }
    }

    public void removeEmptyDataPage() {
        if (mEmptyView != null) {
            removeView(mEmptyView);
        }
    }

    public void setLoadingView() {
        if (mLoadingView != null) {
            if (getChildCount() > 1) return;
            addView(mLoadingView);
        }
    }

    public void removeLoadingView() {
        if (mLoadingView != null) {
            removeView(mLoadingView);
        }
    }

    /**
     * Repeating the current state does nothing, which also keeps an already added view from being
     * removed and added again.
     */
    public void changeState(int state) {
        if (state == currentState) {
            return;
        }
        // The parent check is needed because a remove method may already have detached this view
        // while stateView still refers to it.
        if (stateView != null) {
            if (stateView.getParent() == this) {
                removeView(stateView);
            }
        }
        currentState = state;
        switch (state) {
            case STATE_CONTENT:
                stateView = null;
                break;
            case STATE_EMPTY:
                stateView = mEmptyView;
                break;
            case STATE_NO_NET:
                stateView = mNetWorkErrorView;
                break;
            case STATE_LOADING:
                stateView = mLoadingView;
                break;
            case STATE_ERROR:
                stateView = mErrorView;
                break;
        }
        // A view that a set method has already added stays where it is.
        if (stateView != null && stateView.getParent() == null) {
            addView(stateView);
        }
    }

    /**
     * Single listener shared by all three retry images; it is null until setOnLoadAgainListener is
     * called.
     */
    private OnRetryStatusClickListener mOnRetryStatusClickListener;

    public void setOnLoadAgainListener(OnRetryStatusClickListener listener) {
        mOnRetryStatusClickListener = listener;
    }


    public interface OnRetryStatusClickListener {

        void onNetWorkErrorRetry();

        void onErrorRetry();

        void onEmptyRetry();

    }

    @Override
    public void onClick(View v) {
        // Retry clicks are dropped while no listener is set.
        if (mOnRetryStatusClickListener == null) return;
        // The clicked image's id selects the callback; the loading view has no retry image, so it
        // never calls back.
        switch (v.getId()) {
            case R.id.gws_multiple_error_retry_img:
                mOnRetryStatusClickListener.onErrorRetry();
                break;
            case R.id.gws_multiple_empty_retry_img:
                mOnRetryStatusClickListener.onEmptyRetry();
                break;
            case R.id.gws_multiple_no_network_retry_img:
                mOnRetryStatusClickListener.onNetWorkErrorRetry();
                break;
        }
    }
}
