/*
 * Bottom popup listing labels from the shared UserContants.listLabels for multiple choice.
 * setAdapter marks the labels the user already has by matching ids against
 * UserContants.listUserLabels, then wraps the list in a LabelAdapter. Item taps flip a label's
 * selected flag in that same shared list. The complete button joins the selected ids into a comma
 * string for OnLabelListener. Selection lives on the shared label objects, so setAdapter resets it
 * from listUserLabels each time it runs.
 */
package org.privevio.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;
import com.lxj.xpopup.core.BottomPopupView;

import org.privevio.adapter.LabelAdapter;
import org.privevio.lib.utils.UserContants;
import org.privevio.listener.OnLabelListener;

public class LabelView extends BottomPopupView implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView lvLabels;
    private LabelAdapter labelAdapter;
    private LinearLayout llLabels;
    private View viewTran;
    private TextView tvComplete;
    private OnLabelListener onLabelListener;

    public void setOnLabelListener(OnLabelListener onLabelListener) {
        this.onLabelListener = onLabelListener;
    }

    public LabelView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        initView();
    }

    /**
     * Can be called before the popup is built. The adapter is made anyway and attached only once
     * lvLabels exists; initView covers that case by calling this again. Nothing happens while
     * listLabels is null.
     */
    public void setAdapter()
    {
        if(UserContants.listLabels!=null) {
            if(UserContants.listUserLabels!=null) {
                int size = UserContants.listLabels.size();
                int userLabelSize = UserContants.listUserLabels.size();
                for (int i = 0; i < size; i++) {
                    // Clears each flag first, so a label stays selected only if some user label's
                    // labelId equals its id; the inner loop stops at the first match.
                    UserContants.listLabels.get(i).setSelected(false);
                    for (int j = 0; j < userLabelSize; j++) {
                        if (UserContants.listLabels.get(i).getId() == UserContants.listUserLabels.get(j).getLabelId()) {
                            UserContants.listLabels.get(i).setSelected(true);
                            break;
                        }
                    }
                }

            }
            labelAdapter=new LabelAdapter(UserContants.listLabels);

            if(lvLabels!=null) {
                lvLabels.setAdapter(labelAdapter);
            }
        }
    }

    private void initView()
    {
        lvLabels=findViewById(R.id.lvLabels);
        llLabels=findViewById(R.id.llLabels);
        viewTran=findViewById(R.id.viewTran);
        tvComplete=findViewById(R.id.tvComplete);
        setAdapter();
        viewTran.setOnClickListener(this);
        tvComplete.setOnClickListener(this);
        lvLabels.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // Tapping viewTran closes the popup without reporting any choice.
        if(view.getId()==R.id.viewTran) {
            dismiss();
        }else if(view.getId()==R.id.tvComplete){
            String labelIds=getLabelIds();
            // At least one label must be selected; otherwise a toast asks for one and the popup
            // stays open.
            if(StringUtils.isEmpty(labelIds)) {
                ToastUtils.show(getContext(), "请选择添加标签");
                return;
            }
            if(onLabelListener!=null) {
                onLabelListener.onCompleteLabel(labelIds);
                dismiss();
            }

        }
    }

    /**
     * Joins the selected ids with commas, e.g. ids 3 and 7 give "3,7". Returns "" when none are
     * selected or listLabels is not loaded yet.
     */
    private String getLabelIds()
    {
        String labelIds="";
        int size= UserContants.listLabels == null ? 0 : UserContants.listLabels.size();
        for(int i=0;i<size;i++)
        {
            if( UserContants.listLabels.get(i).isSelected()){
                labelIds+= UserContants.listLabels.get(i).getId()+",";
            }
        }
        if(!StringUtils.isEmpty(labelIds)){
            // Drops the trailing comma that the loop leaves after the last id.
            labelIds=labelIds.substring(0,labelIds.length()-1);
        }
       return labelIds;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes listLabels directly, which holds because the adapter was built from
        // that same list; notifyDataSetChanged redraws the new state.
        UserContants.listLabels.get(position).setSelected(!UserContants.listLabels.get(position).isSelected());
        labelAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.label_view;
    }
}
