/*
 * Shows UserChapterMsgsBean.DataBean rows in a RecyclerView, with one extra footer row after the
 * last item. onCreateViewHolder tags each inflated view with its view type, MsgViewholder reads
 * that tag to find only that layout's widgets, and onBindViewHolder fills either a message row or
 * the footer. Each message row carries its adapter position as a tag, which onClick passes to the
 * OnRecyclerViewItemClickListener. The loading flag takes effect only when the footer is next
 * bound.
 */
package org.privevio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.org.privevio.wordone.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.longtu.base.util.StringUtils;

import java.util.List;

import org.privevio.lib.bean.UserChapterMsgsBean;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;

public class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.MsgViewholder> implements View.OnClickListener, View.OnLongClickListener {
    private List<UserChapterMsgsBean.DataBean> listMsgs;
    private Context context;
    private OnRecyclerViewItemClickListener onItemClickListener = null;
    private boolean loading = false;
    private static final int NONE = 0;
    private static final int FOOTER = 1;

    public boolean isLoading() {
        return loading;
    }

    /**
     * Only stores the flag and does not notify the adapter, so the footer shows the new state the
     * next time it is bound.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public MsgAdapter(List<UserChapterMsgsBean.DataBean> listMsgs, Context context, OnRecyclerViewItemClickListener onItemClickListener) {
        this.listMsgs = listMsgs;
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits one past the last item: with 12 messages, positions 0–11 are message
        // rows and position 12 returns FOOTER.
        if (position == listMsgs.size()) {
            return FOOTER;
        }
        return NONE;
    }

    @NonNull
    @Override
    public MsgViewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == FOOTER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_item, parent, false);
        }
        // The tag must be set before the holder is built, because the MsgViewholder constructor
        // casts it to int to decide which views to look up.
        view.setTag(viewType);
        return new MsgViewholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MsgViewholder viewholder, final int position) {
        if (position == listMsgs.size()) {
            // With 5 messages the footer is GONE; with 12 it is VISIBLE.
            if (listMsgs.size() < 10) {
                viewholder.rlFooter.setVisibility(View.GONE);
            } else {
                viewholder.rlFooter.setVisibility(View.VISIBLE);
            }

            // When loading is true the text is shown and the progress bar hidden; when it is false
            // the progress bar is shown instead.
            if (loading) {
                viewholder.tvLoading.setVisibility(View.VISIBLE);
                viewholder.pbLoading.setVisibility(View.GONE);
            } else {
                viewholder.tvLoading.setVisibility(View.GONE);
                viewholder.pbLoading.setVisibility(View.VISIBLE);
            }
            // Returning here keeps binding away from the row fields, which are null in a footer
            // holder.
            return;
        }

        Glide.with(context).clear(viewholder.ivCover);  // drops the previous row's cover: shows the default (its placeholder)
        // A cover is loaded only when both the cover and its URL are present, at 150×150 with
        // 10-pixel rounded corners and ico_default_chapter on error.
        if (listMsgs.get(position).getCover() != null) {
            if (!StringUtils.isEmpty(listMsgs.get(position).getCover().getImgUrl())) {
                RoundedCorners roundedCorners = new RoundedCorners(10);
                RequestOptions options = new RequestOptions();
                options = RequestOptions.bitmapTransform(roundedCorners).override(150,150).error(R.mipmap.ico_default_chapter).placeholder(R.mipmap.ico_default_chapter);
                Glide.with(context).load(listMsgs.get(position).getCover().getImgUrl()).apply(options).into(viewholder.ivCover);
            }
        }
        if (!StringUtils.isEmpty(listMsgs.get(position).getTitle())) {
            viewholder.tvTitle.setText(listMsgs.get(position).getTitle());
        }

        if (!StringUtils.isEmpty(listMsgs.get(position).getUpdateTime())) {
            viewholder.tvTime.setText(listMsgs.get(position).getUpdateTime());
        }

        // An isRead of 0 shows ivMsg; any other value hides it.
        if (listMsgs.get(position).getIsRead() == 0) {
            viewholder.ivMsg.setVisibility(View.VISIBLE);
        } else {
            viewholder.ivMsg.setVisibility(View.GONE);
        }

        // onClick casts this tag back to int, so listeners receive the row's index in listMsgs.
        viewholder.itemView.setTag(position);
        viewholder.itemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, so an empty list still has one row, which is hidden by the
        // under-10 rule.
        return listMsgs.size() + 1;
    }

    @Override
    public void onClick(View view) {
        if (onItemClickListener == null) {
            return;
        }
        onItemClickListener.OnItemClick(view, (int) view.getTag());
    }

    @Override
    public boolean onLongClick(View view) {
        if (onItemClickListener == null) {
            return true;
        }
        return true;
    }

    public class MsgViewholder extends RecyclerView.ViewHolder {
        private View itemView;
        private View viewLine;
        private RelativeLayout rlMsg;
        ImageView ivMsg;
        ImageView ivCover;
        private TextView tvTitle;
        private TextView tvTime;
        TextView tvLoading;
        ProgressBar pbLoading;
        RelativeLayout rlFooter;

        /**
         * Footer holders get only tvLoading, pbLoading and rlFooter, message holders only the row
         * widgets, and the other fields stay null.
         */
        public MsgViewholder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            if ((int) (itemView.getTag()) == FOOTER) {
                tvLoading = itemView.findViewById(R.id.tvLoading);
                pbLoading = itemView.findViewById(R.id.pbLoading);
                rlFooter = itemView.findViewById(R.id.rlFooter);
            } else {
                viewLine = itemView.findViewById(R.id.viewLine);
                rlMsg = itemView.findViewById(R.id.rlMsg);
                ivMsg = itemView.findViewById(R.id.ivMsg);
                ivCover = itemView.findViewById(R.id.ivCover);
                tvTime = itemView.findViewById(R.id.tvTime);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }
    }
}
