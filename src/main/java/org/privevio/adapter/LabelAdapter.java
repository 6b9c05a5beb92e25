/*
 * Fills an AdapterView with label_item rows, one per LabelBean. Each row shows the label name with
 * a tag icon on the left, plus a check mark on the right when the label is selected.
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

import org.privevio.lib.bean.LabelBean;

public class LabelAdapter extends BaseAdapter {

    private List<LabelBean> listLabels;

    public LabelAdapter(List<LabelBean> listLabels) {
        this.listLabels = listLabels;
    }

    @Override
    public int getCount() {
        return listLabels.size();
    }

    @Override
    public Object getItem(int i) {
        // The position itself is returned as the item, boxed as an Integer, not the LabelBean.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LabelView labelView;
        // A new row caches its TextView in a LabelView stored as the view's tag; recycled rows
        // fetch it back instead of calling findViewById again.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.label_item, null);
            labelView = new LabelView();
            labelView.tvName = view.findViewById(R.id.tvName);
            view.setTag(labelView);
        } else {
            labelView = (LabelView) view.getTag();
        }
        // An empty name clears the recycled view's previous text.
        if (!StringUtils.isEmpty(listLabels.get(position).getName())) {
            labelView.tvName.setText(listLabels.get(position).getName());
        } else {
            labelView.tvName.setText("");
        }
        Drawable right = viewGroup.getResources().getDrawable(R.mipmap.ico_check_mark);
        // setCompoundDrawables draws with the drawable's own bounds, so each icon is first given
        // its minimum width and height; without bounds it would not be visible.
        right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
        Drawable left = viewGroup.getResources().getDrawable(R.mipmap.icon_tree_item_tag);
        left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
        // For unselected labels the right slot is set to null, so a recycled row does not keep the
        // check mark.
        if (listLabels.get(position).isSelected()) {
            labelView.tvName.setCompoundDrawables(left, null, right, null);
        } else {
            labelView.tvName.setCompoundDrawables(left, null, null, null);
        }

        return view;
    }


    class LabelView {
        TextView tvName;
    }
}
