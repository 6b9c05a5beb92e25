/*
 * Bottom popup that shows creation and update time strings and three counts: content, images and
 * browses. Values may be given through setData before or after the popup builds its views. setData
 * stores them in fields and writes only to views that already exist. initView, run from the
 * initPopupContent hook, finds the views and copies the stored fields into them, so whichever runs
 * last leaves the views current.
 */
package org.privevio.view;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.org.privevio.wordone.R;

import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.util.XPopupUtils;

public class EditorInfoView extends BottomPopupView {

    private String createTime;
    private String updateTime;
    /**
     * Counts start at 0, so a popup shown without setData displays 0 for each.
     */
    private int contentNum=0;
    private int imgNum=0;
    private int broNum=0;
    private TextView tvCreateTime;
    private TextView tvUpdateTime;
    private TextView tvContentNum;
    private TextView tvImageNum;
    private TextView tvBrowseNum;
    private Context context;

    public EditorInfoView(@NonNull Context context) {
        super(context);
        this.context=context;
    }

    public void setData(String createTime,String updateTime,int contentNum,int imgNum,int broNum)
    {
        this.contentNum=contentNum;
        this.createTime=createTime;
        this.updateTime=updateTime;
        this.broNum=broNum;
        this.imgNum=imgNum;
        // Views are null until initView runs, so in that case only the fields are kept, to be
        // shown later.
        if(tvBrowseNum!=null) {
            tvBrowseNum.setText(broNum + "");
        }
        if(tvContentNum!=null) {
            tvContentNum.setText(contentNum + "");
        }

        if(tvCreateTime!=null) {
            tvCreateTime.setText(createTime);
        }

        if(tvUpdateTime!=null) {
            tvUpdateTime.setText(updateTime);
        }

        if(tvImageNum!=null) {
            tvImageNum.setText(imgNum + "");
        }

    }

    private void initView()
    {
        tvCreateTime=findViewById(R.id.tvCreateTime);
        tvUpdateTime=findViewById(R.id.tvUpdateTime);
        tvContentNum=findViewById(R.id.tvContentNum);
        tvImageNum=findViewById(R.id.tvImageNum);
        tvBrowseNum=findViewById(R.id.tvBrowseNum);
        tvCreateTime.setText(createTime);
        tvUpdateTime.setText(updateTime);
        tvImageNum.setText(imgNum+"");
        tvContentNum.setText(contentNum+"");
        tvBrowseNum.setText(broNum+"");

    }
    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        initView();
    }

    @Override
    protected int getMaxHeight() {
        // Caps the popup at half the window height, e.g. a 1920 px window gives 960.
        return (int) (XPopupUtils.getWindowHeight(getContext()) * .5f);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.editor_info;
    }
}
