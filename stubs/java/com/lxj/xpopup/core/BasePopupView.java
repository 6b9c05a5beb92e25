// Stand-in for XPopup's com.lxj.xpopup.core.BasePopupView (library not served): a view shown in an
// Android dialog; the layout of getImplLayoutId() is inflated into it once, on first show.
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

public class BasePopupView extends FrameLayout {

    private Dialog dialog;
    private boolean contentReady;

    public BasePopupView(Context context) {
        super(context);
    }

    /** Layout inflated into this view, 0 for none. */
    protected int getImplLayoutId() {
        return 0;
    }

    /** Largest height in pixels, 0 for no limit. */
    protected int getMaxHeight() {
        return 0;
    }

    /** Inflates the layout; subclasses call this first and then look up their views. */
    protected void initPopupContent() {
        int layoutId = getImplLayoutId();
        if (layoutId != 0) {
            LayoutInflater.from(getContext()).inflate(layoutId, this, true);
        }
    }

    /** Builds the dialog this popup is shown in. */
    protected Dialog createDialog() {
        Dialog popup = new Dialog(getContext());
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = popup.getWindow();
        if (window != null) {
            window.setGravity(getGravity());
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return popup;
    }

    /** Where the dialog window sits on the screen. */
    protected int getGravity() {
        return android.view.Gravity.CENTER;
    }

    public BasePopupView show() {
        if (!contentReady) {
            contentReady = true;
            initPopupContent();
        }
        if (dialog == null) {
            dialog = createDialog();
        }
        dialog.show();
        return this;
    }

    public boolean isShow() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = getMaxHeight();
        if (maxHeight > 0) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            if (mode == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(heightMeasureSpec) > maxHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
