/*
 * Lists ContentsBean entries as file rows in a RecyclerView, one row per entry and no footer. In
 * edit mode, switched by setEdit, every row except the last shows a selection marker, filled for
 * the row equal to selectPos. The last row instead gets a different icon, grey text and no marker.
 * Taps and long presses report the row position to the listener.
 */
package org.privevio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;

import java.util.List;

import org.privevio.lib.bean.ContentsBean;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewholder> implements View.OnClickListener, View.OnLongClickListener {
    private List<ContentsBean> listContents;
    private Context context;
    private OnRecyclerViewItemClickListener onItemClickListener = null;
    /**
     * Edit mode flag; changing it through setEdit rebinds every row.
     */
    private boolean edit = false;
    /**
     * Position whose marker is drawn as selected; -1 matches no row.
     */
    private int selectPos = -1;


    public FileAdapter(List<ContentsBean> listContents, Context context, OnRecyclerViewItemClickListener onItemClickListener) {
        this.listContents = listContents;
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Does not rebind; the new value shows only after the caller notifies the adapter or rows are
     * bound again.
     */
    public void setSelectPos(int selectPos) {
        this.selectPos = selectPos;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
        notifyDataSetChanged();
    }

    @Override
    public FileAdapter.FileViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_item, parent, false);
        return new FileAdapter.FileViewholder(view);
    }

    @Override
    public void onBindViewHolder(FileAdapter.FileViewholder viewholder, int position) {
        if (!StringUtils.isEmpty(listContents.get(position).getName())) {
            viewholder.tvName.setText(listContents.get(position).getName());
        } else {
            viewholder.tvName.setText("");
        }
        // Icon and text colour are reset on every bind because a recycled holder may still carry
        // the last row's grey styling.
        viewholder.ivIco.setImageResource(R.mipmap.icon_file);
        viewholder.tvName.setTextColor(ContextCompat.getColor(context, R.color.color_555));
        if (edit) {
            // With 4 entries in edit mode, positions 0 to 2 get a marker and position 3 is greyed
            // out.
            if (position < (listContents.size() - 1)) {
                viewholder.ivSelect.setVisibility(View.VISIBLE);
                if (selectPos == position) {
                    viewholder.ivSelect.setImageResource(R.mipmap.ico_file_selected);
                } else {
                    viewholder.ivSelect.setImageResource(R.mipmap.ico_file_unselected);
                }
            } else {
                viewholder.ivSelect.setVisibility(View.GONE);
                viewholder.ivIco.setImageResource(R.mipmap.icon_file_n);
                viewholder.tvName.setTextColor(ContextCompat.getColor(context, R.color.color_AAA));
            }
        } else {
            // Outside edit mode no row shows a marker, and the last row keeps the normal icon and
            // colour.
            viewholder.ivSelect.setVisibility(View.GONE);
        }
        // The bind-time position goes in the tag so the shared click handlers can report it.
        viewholder.rlFile.setTag(position);
        viewholder.rlFile.setOnClickListener(this);
        viewholder.rlFile.setOnLongClickListener(this);
    }


    @Override
    public int getItemCount() {
        return listContents.size();
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.rlFile:
                // The cast reads back the Integer position stored during bind.
                onItemClickListener.OnItemClick(v, (int) v.getTag());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true in every case, so the long press is consumed.
        if (onItemClickListener == null) {
            return true;
        }
        switch (v.getId()) {
            case R.id.rlFile:
                onItemClickListener.OnItemLongClick(v, (int) v.getTag());
                break;
            default:
                break;
        }
        return true;
    }


    public class FileViewholder extends RecyclerView.ViewHolder {

        private View itemView;
        private ImageView ivIco;
        private View viewLine;
        private ImageView ivSelect;
        private TextView tvName;
        private RelativeLayout rlFile;

        public FileViewholder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            ivIco = (ImageView) itemView.findViewById(R.id.ivIco);
            viewLine = itemView.findViewById(R.id.viewLine);
            ivSelect = (ImageView) itemView.findViewById(R.id.ivSelect);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            rlFile = (RelativeLayout) itemView.findViewById(R.id.rlFile);

        }
    }

}
