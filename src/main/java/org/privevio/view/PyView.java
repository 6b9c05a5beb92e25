/*
 * Centered popup with two choices, tvAli and tvWx, reported to an OnPyListener as onPyAli or
 * onPyWx. Click handlers are attached when the popup content is built, and the popup never
 * dismisses itself on a tap.
 */
package org.privevio.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.org.privevio.wordone.R;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.util.XPopupUtils;

import org.privevio.listener.OnPyListener;

public class PyView extends CenterPopupView implements  View.OnClickListener {

    private TextView tvAli;
    private TextView tvWx;
    private OnPyListener onPyListener;

    public void setOnPyListener(OnPyListener onPyListener) {
        this.onPyListener = onPyListener;
    }

    public PyView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        initView();
    }

    private void initView()
    {
        tvAli = findViewById(R.id.tvAli);
        tvWx = findViewById(R.id.tvWx);

        tvAli.setOnClickListener(this);
        tvWx.setOnClickListener(this);
    }

    @Override
    protected int getMaxHeight() {
        // Caps the height at half the window, e.g. a 1600 px window allows 800.
        return (int) (XPopupUtils.getWindowHeight(getContext()) * .5f);
    }
    @Override
    public void onClick(View view) {

        // Taps are ignored until a listener is set.
        if(onPyListener==null) {
            return;
        }

        if(view.getId()==R.id.tvAli) {
            onPyListener.onPyAli();
        }else if(view.getId()==R.id.tvWx) {
            onPyListener.onPyWx();
        }
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.py_view;
    }
}
