/*
 * Shows ChapterBean items in a RecyclerView between a header row at position 0 and a footer row at
 * size + 1. The header shows a message count and opens either LoginActivity or MyMsgActivity,
 * depending on whether UserContants.userBean is set. Chapter rows map adapter position p to list
 * index p - 1 and store that index as the rlNote tag, which onClick and onLongClick pass to the
 * OnRecyclerViewItemClickListener. The setters for order, loading, edit state and message count
 * store values that are read on the next bind, and only setEdit with type 0 refreshes the list
 * itself.
 */
package org.privevio.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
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
import com.longtu.base.util.ToastUtils;

import java.util.List;

import org.privevio.activity.LoginActivity;
import org.privevio.activity.MyMsgActivity;
import org.privevio.lib.base.BaseApplication;
import org.privevio.lib.bean.ChapterBean;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;
import org.privevio.lib.utils.EditUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.utils.OrderType;

public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.RecViewholder> implements View.OnClickListener, View.OnLongClickListener {
    private List<ChapterBean> listChapters;
    private Context context;
    private OnRecyclerViewItemClickListener onItemClickListener = null;
    /**
     * Chooses which timestamp a row shows: create time when it equals OrderType.CREATETIME, update
     * time otherwise.
     */
    private String order = OrderType.UPDATETIME;
    private boolean edit = false;
    private boolean loading = false;
    /**
     * The list index (not the adapter position) of the selected chapter; -1 matches no row.
     */
    private int selectPos = -1;
    private static final int NONE = 0;
    public static final int HEADER = 1;
    private static final int FOOTER = 2;
    private int msgNum = 0;

    /**
     * Does not notify the adapter; the header badge picks it up when position 0 is next bound.
     */
    public void setMsgNum(int num){
        this.msgNum = num;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Only type 0 calls notifyDataSetChanged; any other type just stores edit and selectPos, so
     * rows show them on their next bind.
     */
    public void setEdit(boolean edit, int selectPos, int type) {
        this.edit = edit;
        this.selectPos = selectPos;
        Log.e("type",""+type);
        if(type == 0)
        notifyDataSetChanged();

    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public NoteAdapter(List<ChapterBean> listChapters, Context context, OnRecyclerViewItemClickListener onItemClickListener) {
        this.listChapters = listChapters;
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {

        // With 3 chapters the count is 5: position 0 is HEADER, 1–3 are chapters at indices 0–2,
        // and 4 is FOOTER. The footer test runs first, but the two cannot overlap, since size + 1
        // is never 0.
        if (position == listChapters.size() + 1) {
            return FOOTER;
        }

        if (position == 0) {
            return HEADER;
        }
        return NONE;
    }

    @NonNull
    @Override
    public RecViewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_header, parent, false);
        } else if (viewType == FOOTER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_item, parent, false);
        }
        // The RecViewholder constructor reads this tag to pick which views to find, so it must be
        // set before the holder is created.
        view.setTag(viewType);
        return new RecViewholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecViewholder viewholder, final int position) {
        if (position == 0) {
            // A count of 0 or less hides the badge; 5 shows the text "5".
            if(msgNum <= 0) {
                viewholder.tvMsgNum.setVisibility(View.GONE);
            } else {
                viewholder.tvMsgNum.setVisibility(View.VISIBLE);
                viewholder.tvMsgNum.setText(""+msgNum);
            }
            viewholder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a logged-in user it shows a toast and opens LoginActivity; otherwise
                    // it opens MyMsgActivity.
                    if (UserContants.userBean == null) {
                        ToastUtils.show(context, "请先登录");
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                    }else{
                        Intent intent = new Intent(context, MyMsgActivity.class);
                        context.startActivity(intent);
                    }
                }
            });
            return;
        }

        if (position == listChapters.size() + 1) {
            viewholder.rlFooter.setVisibility(View.VISIBLE);
            // The footer height is one eighth of BaseApplication.width.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, BaseApplication.width / 8);
            viewholder.rlFooter.setLayoutParams(params);
            // Loading indicators appear only for a logged-in user with at least 30 chapters; with
            // 29 chapters, or no user, the footer is hidden.
            if (UserContants.userBean != null && listChapters.size() >= 30) {
                if (loading) {
                    viewholder.tvLoading.setVisibility(View.VISIBLE);
                    viewholder.pbLoading.setVisibility(View.GONE);
                } else {
                    viewholder.tvLoading.setVisibility(View.GONE);
                    viewholder.pbLoading.setVisibility(View.VISIBLE);
                }
            } else {
                // Besides being GONE, the footer is given a 1-pixel height, replacing the width /
                // 8 height set above.
                viewholder.rlFooter.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
                viewholder.rlFooter.setLayoutParams(params1);
            }
            return;
        }

        // The divider is shown only on the last chapter row, whose position equals the list size.
        viewholder.viewLine.setVisibility(View.INVISIBLE);
        if (position == listChapters.size()) {
            viewholder.viewLine.setVisibility(View.VISIBLE);
        }

        // Position is offset by the header, so position 1 reads index 0.
        if (listChapters.get(position - 1) != null) {
            ChapterBean chapterBean = listChapters.get(position - 1);

            if (!StringUtils.isEmpty(chapterBean.getTitle())) {
                viewholder.tvTitle.setText(chapterBean.getTitle());
            } else {
                viewholder.tvTitle.setText("");
            }

            // An empty timestamp leaves tvTime untouched.
            if (order.equals(OrderType.CREATETIME)) {
                if (!StringUtils.isEmpty(chapterBean.getCreateTime())) {
                    viewholder.tvTime.setText(chapterBean.getCreateTime());
                }
            } else {
                if (!StringUtils.isEmpty(chapterBean.getUpdateTime())) {
                    viewholder.tvTime.setText(chapterBean.getUpdateTime());
                }
            }

            Glide.with(context).clear(viewholder.ivCover);  // drops the previous row's cover: shows the default (its placeholder)
            if (chapterBean.getCover() != null) {
                if (!StringUtils.isEmpty(chapterBean.getCover().getImgUrl())) {
                    RoundedCorners roundedCorners = new RoundedCorners(10);
                    RequestOptions options = new RequestOptions();
                    options = RequestOptions.bitmapTransform(roundedCorners).override(150, 150).error(R.mipmap.ico_default_chapter).placeholder(R.mipmap.ico_default_chapter);
                    Glide.with(context).load(chapterBean.getCover().getImgUrl()).apply(options).into(viewholder.ivCover);
                }
            }

            // tvSync is shown for chapters whose isSync() is false.
            if (!chapterBean.isSync()) {
                viewholder.tvSync.setVisibility(View.VISIBLE);
            } else {
                viewholder.tvSync.setVisibility(View.GONE);
            }

            // In edit mode the selector shows only for chapters that EditUtils.isEdit accepts, and
            // its image marks the one whose index equals selectPos.
            if (edit) {
                viewholder.ivSelect.setVisibility(View.VISIBLE);
                if (!EditUtils.isEdit(chapterBean)) {
                    viewholder.ivSelect.setVisibility(View.GONE);
                }
                if (selectPos == position - 1) {
                    viewholder.ivSelect.setImageResource(R.mipmap.ico_file_selected);
                } else {
                    viewholder.ivSelect.setImageResource(R.mipmap.ico_file_unselected);
                }
            } else {
                viewholder.ivSelect.setVisibility(View.GONE);
            }
        }
        // The tag is the list index, set even when the chapter entry is null, so clicks report
        // index p - 1 for adapter position p.
        viewholder.rlNote.setTag(position - 1);
        viewholder.rlNote.setOnClickListener(this);
        viewholder.rlNote.setOnLongClickListener(this);
    }

    @Override
    public int getItemCount() {
        return listChapters.size() + 2;
    }

    @Override
    public void onClick(View view) {
        if (onItemClickListener == null) {
            return;
        }
        // Only clicks on rlNote reach the listener, which gets the list index from the tag.
        if (view.getId() == R.id.rlNote) {
            onItemClickListener.OnItemClick(view, (Integer) view.getTag());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (onItemClickListener == null) {
            return true;
        }
        if (view.getId() == R.id.rlNote) {
            onItemClickListener.OnItemLongClick(view, (Integer) view.getTag());
        }
        // Returns true in every case, so the long press is always consumed, even without a
        // listener.
        return true;
    }

    public class RecViewholder extends RecyclerView.ViewHolder {
        private View itemView;
        private RelativeLayout rlNote;
        private View viewLine;
        private TextView tvTitle;
        private TextView tvTime;
        ImageView ivCover;
        ImageView ivSelect;
        TextView tvSync;
        TextView tvBorder;
        TextView tvMsgNum;
        TextView tvLoading;
        ProgressBar pbLoading;
        RelativeLayout rlFooter;

        /**
         * Footer holders fill only the footer fields, header holders only tvMsgNum, and chapter
         * holders the row views; the other fields stay null, so each bind branch touches only its
         * own type's fields.
         */
        public RecViewholder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            if ((int) (itemView.getTag()) == FOOTER) {
                tvLoading = itemView.findViewById(R.id.tvLoading);
                pbLoading = itemView.findViewById(R.id.pbLoading);
                rlFooter = itemView.findViewById(R.id.rlFooter);
            } else if ((int) (itemView.getTag()) == HEADER) {
                tvMsgNum = itemView.findViewById(R.id.tvMsgNum);
            } else {
                rlNote = itemView.findViewById(R.id.rlNote);
                viewLine = itemView.findViewById(R.id.viewLine);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                ivCover = itemView.findViewById(R.id.ivCover);
                ivSelect = itemView.findViewById(R.id.ivSelect);
                tvTime = itemView.findViewById(R.id.tvTime);
                tvBorder = itemView.findViewById(R.id.tvBorder);
                tvSync = itemView.findViewById(R.id.tvSync);
            }
        }
    }
}
