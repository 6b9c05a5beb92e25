/*
 * Binds label rows for a RecyclerView and acts as the click and long-click listener for every row.
 * Each bind stores the row's position in the tag of its rlLabel container. onClick and onLongClick
 * read that tag and pass it to the OnRecyclerViewItemClickListener. In edit mode each row shows a
 * selection icon, and only the row equal to selectPos shows the selected image. setSelectPos
 * redraws nothing, so call it before setEdit, which refreshes every row.
 */
package org.privevio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;

import java.util.List;

import org.privevio.lib.bean.UserLabelBean;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;

public class UserLabelAdapter extends RecyclerView.Adapter<UserLabelAdapter.LabelViewholder> implements View.OnClickListener, View.OnLongClickListener {

    private List<UserLabelBean> listLabels;
    private Context context;
    private OnRecyclerViewItemClickListener onItemClickListener = null;
    private boolean edit = false;
    /**
     * -1 matches no position, so no row shows as selected.
     */
    private int selectPos = -1;

    public UserLabelAdapter(List<UserLabelBean> listLabels, Context context, OnRecyclerViewItemClickListener onItemClickListener) {
        this.listLabels = listLabels;
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Only stores the value; rows show it at their next bind, such as the refresh that setEdit
     * triggers.
     */
    public void setSelectPos(int selectPos) {
        this.selectPos = selectPos;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LabelViewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.label_item, parent, false);
        return new LabelViewholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LabelViewholder viewholder, int position) {
        if (!StringUtils.isEmpty(listLabels.get(position).getName())) {
            viewholder.tvName.setText(listLabels.get(position).getName());
        }
        // The icon is hidden with GONE outside edit mode, so it takes up no space in the row.
        if (edit) {
            viewholder.ivSelect.setVisibility(View.VISIBLE);
            if (selectPos == position) {
                viewholder.ivSelect.setImageResource(R.mipmap.ico_file_selected);
            } else {
                viewholder.ivSelect.setImageResource(R.mipmap.ico_file_unselected);
            }
        } else {
            viewholder.ivSelect.setVisibility(View.GONE);
        }
        // The tag is how the single shared listener knows which row was tapped.
        viewholder.rlLabel.setTag(position);
        viewholder.rlLabel.setOnClickListener(this);
        viewholder.rlLabel.setOnLongClickListener(this);
    }

    @Override
    public int getItemCount() {
        return listLabels.size();
    }

    public class LabelViewholder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private View itemView;
        private RelativeLayout rlLabel;
        private ImageView ivSelect;

        public LabelViewholder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            tvName = itemView.findViewById(com.luck.picture.lib.R.id.tvName);
            rlLabel = itemView.findViewById(R.id.rlLabel);
            ivSelect = itemView.findViewById(R.id.ivSelect);
        }
    }

    @Override
    public void onClick(View view) {
        if (onItemClickListener == null) {
            return;
        }
        // Only rlLabel views are registered with this listener, so other ids fall through and do
        // nothing.
        switch (view.getId()) {
            case R.id.rlLabel:
                onItemClickListener.OnItemClick(view, (int) view.getTag());
                break;

        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (onItemClickListener == null) {
            // Returning true even without a listener consumes the long press, so no ordinary click
            // follows it.
            return true;
        }
        switch (view.getId()) {

            case R.id.rlLabel:
                // The position comes from the tag set at the row's last bind.
                onItemClickListener.OnItemLongClick(view, (int) view.getTag());
                break;

        }
        return true;
    }

}
