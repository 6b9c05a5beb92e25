/*
 * A white overlay that stacks a centred progress spinner and a full-size retry text in one
 * FrameLayout, with exactly one of the two visible. Every change to VISIBLE resets it to the
 * spinner; setLoadingVisible then switches to the retry text, and a tap on that text returns to
 * the spinner and calls WifiListener.Refresh so the page can load again.
 */
package org.privevio.lib.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.privevio.lib.R;
import org.privevio.lib.listener.WifiListener;

/**
 * 说明：页面内的加载视图。加载中显示进度圈；失败后显示"点击重试"，点击后重新加载并回调 WifiListener.Refresh()
 */
public class LoadingView extends FrameLayout implements View.OnClickListener {

    private ProgressBar pbLoading;
    private TextView tvRetry;
    private WifiListener wifiListener;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        // Covers the page below while shown.
        setClickable(true);
        pbLoading = new ProgressBar(context);
        addView(pbLoading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        tvRetry = new TextView(context);
        tvRetry.setText("网络异常，点击重试");
        tvRetry.setTextColor(ContextCompat.getColor(context, R.color.color_888));
        tvRetry.setGravity(Gravity.CENTER);
        tvRetry.setOnClickListener(this);
        addView(tvRetry, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showProgress();
    }

    public void setWifiListener(WifiListener wifiListener) {
        this.wifiListener = wifiListener;
    }

    /**
     * Shows the failure state with its retry text.
     */
    public void setLoadingVisible() {
        // Must come first: setVisibility(VISIBLE) resets to the spinner, so the two lines after it
        // have to run afterwards to leave the retry text showing.
        setVisibility(VISIBLE);
        pbLoading.setVisibility(GONE);
        tvRetry.setVisibility(VISIBLE);
    }

    private void showProgress() {
        pbLoading.setVisibility(VISIBLE);
        tvRetry.setVisibility(GONE);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Each new showing starts as "loading".
        if (visibility == VISIBLE && pbLoading != null) {
            // Skipped while pbLoading is still null, because this override may run before the
            // constructor has created it.
            showProgress();
        }
    }

    @Override
    public void onClick(View v) {
        // Returns to the spinner before the callback, so a listener that fails again can call
        // setLoadingVisible and end in the retry state; with no listener the spinner just stays.
        showProgress();
        if (wifiListener != null) {
            wifiListener.Refresh();
        }
    }
}
