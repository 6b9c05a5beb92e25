/*
 * Supplies label rows to an AdapterView, drawing each name with a tag icon on the left and, for a
 * selected label, a check mark on the right. Views are recycled through convertView, with a
 * LabelView holder kept in the view's tag.
 */
package org.privevio.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;

import java.util.List;

import org.privevio.lib.bean.UserLabelBean;

public class ChapterLabelAdapter extends BaseAdapter {

    private List<UserLabelBean> listLabels;

    public ChapterLabelAdapter(List<UserLabelBean> listLabels){
        this.listLabels = listLabels;
    }

    @Override
    public int getCount() {
        return listLabels.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the UserLabelBean.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LabelView viewHolder;
        if (convertView == null) {
            // Inflated without a parent, so the layout's root layout attributes are not applied.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.label_item, null);
            viewHolder = new LabelView();
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LabelView) convertView.getTag();  //初始化加载到内存后重复使用，不用再次实例化
        }
        // A null or empty name is written as empty text so a recycled row drops its old name.
        if (!StringUtils.isEmpty(listLabels.get(position).getName())) {
            viewHolder.tvName.setText(listLabels.get(position).getName());
        } else {
            viewHolder.tvName.setText("");
        }
        // Both drawables are loaded again on every call; setCompoundDrawables draws them at the
        // bounds set here, their minimum size.
        Drawable drawableCheck = parent.getResources().getDrawable(R.mipmap.ico_check_mark);
        // 这一步必须要做,否则不会显示.
        drawableCheck.setBounds(0, 0, drawableCheck.getMinimumWidth(), drawableCheck.getMinimumHeight());

        Drawable drawableLabel = parent.getResources().getDrawable(R.mipmap.icon_tree_item_tag);
        // 这一步必须要做,否则不会显示.
        drawableLabel.setBounds(0, 0, drawableLabel.getMinimumWidth(), drawableLabel.getMinimumHeight());

        // The right slot is set to null when the label is not selected, because a recycled view
        // may still carry the check mark.
        if (listLabels.get(position).isSelected()) {
            viewHolder.tvName.setCompoundDrawables(drawableLabel, null, drawableCheck, null);
        } else {
            viewHolder.tvName.setCompoundDrawables(drawableLabel, null, null, null);
        }


        return convertView;
    }

    class LabelView {
        private TextView tvName;
    }
}
