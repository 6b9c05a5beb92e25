/*
 * Lists ChapterBean entries as note_item rows followed by one footer row, and reports row taps and
 * long presses to a listener by position. getItemCount adds one slot beyond the list and
 * getItemViewType marks that last slot as FOOTER. onCreateViewHolder inflates the matching layout
 * and tags the view with its type, and the holder constructor reads that tag to decide which child
 * views to look up. The caller steers binding through setEdit, setOrder and setLoading: edit mode
 * adds a selection mark, the order picks which timestamp is shown, and the loading flag switches
 * the footer contents.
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

import androidx.recyclerview.widget.RecyclerView;

import cn.org.privevio.wordone.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.longtu.base.util.StringUtils;

import java.util.List;

import org.privevio.lib.base.BaseApplication;
import org.privevio.lib.bean.ChapterBean;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;
import org.privevio.lib.utils.TimeUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.utils.OrderType;

public class LabelNoteAdapter extends RecyclerView.Adapter<LabelNoteAdapter.RecViewholder> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * View type for the trailing slot; NONE covers every chapter row.
     */
    private static final int FOOTER = 2;
    private static final int NONE = 0;
    private List<ChapterBean> listChapters;
    private Context context;
    private OnRecyclerViewItemClickListener onItemClickListener = null;
    private boolean edit;
    /**
     * Position shown as selected in edit mode; -1, the initial value, matches no row.
     */
    private int selectPos;
    /**
     * Holds an OrderType value; only CREATETIME is tested for, and every other value shows the
     * update time.
     */
    private String order;
    private boolean loading;

    public LabelNoteAdapter(List<ChapterBean> listChapters, Context context, OnRecyclerViewItemClickListener onItemClickListener) {
        this.order = OrderType.UPDATETIME;
        this.edit = false;
        this.loading = false;
        this.selectPos = -1;
        this.listChapters = listChapters;
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Sets edit mode and the selected position together, then rebinds every row so all selection
     * marks change at once.
     */
    public void setEdit(boolean status, int pos) {
        this.edit = status;
        this.selectPos = pos;
        notifyDataSetChanged();
    }

    /**
     * Unlike setEdit this does not notify, so the footer shows the new state only on its next
     * bind.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Also no notify; rows pick up the new order when they are next bound.
     */
    public void setOrder(String order) {
        this.order = order;
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list, position 0 is already the footer.
        if (position == listChapters.size()) {
            return FOOTER;
        }
        return NONE;
    }

    @Override
    public RecViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == FOOTER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_item, parent, false);
        }
        // The view type is stored on the root view so the RecViewholder constructor can tell which
        // layout it got; it must be set before the holder is created.
        view.setTag(viewType);
        return new RecViewholder(view);
    }

    @Override
    public void onBindViewHolder(RecViewholder holder, int position) {
        if (position == listChapters.size()) {
            holder.rlFooter.setVisibility(View.VISIBLE);
            // The footer height is an eighth of BaseApplication.width; at a width of 1080 that is
            // 135.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BaseApplication.width / 8);
            holder.rlFooter.setLayoutParams(layoutParams);
            // The footer appears only when UserContants.userBean is set and there are at least 30
            // chapters; with 29 chapters it is hidden and shrunk to a height of 1.
            if (UserContants.userBean != null && listChapters.size() >= 30) {
                // While loading is true the text is shown and the progress bar hidden; otherwise
                // the progress bar is shown.
                if (loading) {
                    holder.tvLoading.setVisibility(View.VISIBLE);
                    holder.pbLoading.setVisibility(View.GONE);
                } else {
                    holder.tvLoading.setVisibility(View.GONE);
                    holder.pbLoading.setVisibility(View.VISIBLE);
                }
            } else {
                holder.rlFooter.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                holder.rlFooter.setLayoutParams(layoutParams1);
            }
            // Footer holders have no note views, so binding must stop here.
            return;
        }
        holder.viewLine.setVisibility(View.INVISIBLE);
        if (position == listChapters.size() - 1) {
            holder.viewLine.setVisibility(View.VISIBLE);
        }
        if (listChapters.get(position) != null) {
            ChapterBean chapterBean = listChapters.get(position);
            if (!StringUtils.isEmpty(chapterBean.getTitle())) {
                holder.tvTitle.setText(chapterBean.getTitle());
            } else {
                holder.tvTitle.setText("");
            }

            // Times are stored as strings; a value that Long.valueOf cannot parse throws and is
            // swallowed, leaving tvTime with the recycled row's text.
            try {
                if (order.equals(OrderType.CREATETIME)) {
                    if (!StringUtils.isEmpty(chapterBean.getCreateTime())) {
                        holder.tvTime.setText(TimeUtils.timestampToDate(Long.valueOf(chapterBean.getCreateTime())));
                    }
                } else if (!StringUtils.isEmpty(chapterBean.getUpdateTime())) {
                    holder.tvTime.setText(TimeUtils.timestampToDate(Long.valueOf(chapterBean.getUpdateTime())));
                }
            } catch (Exception e) {
            }

            Glide.with(context).clear(holder.ivCover);  // drops the previous row's cover: shows the default (its placeholder)
            // Unlike HistoryNoteAdapter, no size suffix is added to the URL; the 150 x 150 px
            // override and the 10 px rounding still apply.
            if (chapterBean.getCover() != null && !StringUtils.isEmpty(chapterBean.getCover().getImgUrl())) {
                RoundedCorners roundedCorners = new RoundedCorners(10);
                RequestOptions options = new RequestOptions();
                options = RequestOptions.bitmapTransform(roundedCorners)
                        .override(150, 150)
                        .error(R.mipmap.ico_default_chapter)
                        .placeholder(R.mipmap.ico_default_chapter);
                Glide.with(context)
                        .load(chapterBean.getCover().getImgUrl())
                        .apply(options)
                        .into(holder.ivCover);
            }
            // The sync badge shows only for chapters whose isSync is false.
            if (!chapterBean.isSync()) {
                holder.tvSync.setVisibility(View.VISIBLE);
            } else {
                holder.tvSync.setVisibility(View.GONE);
            }

            // Outside edit mode the selection icon is hidden, whatever selectPos holds.
            if (edit) {
                holder.ivSelect.setVisibility(View.VISIBLE);
                if (selectPos == position) {
                    holder.ivSelect.setImageResource(R.mipmap.ico_file_selected);
                } else {
                    holder.ivSelect.setImageResource(R.mipmap.ico_file_unselected);
                }
            } else {
                holder.ivSelect.setVisibility(View.GONE);
            }
        }
        // The position tag lets onClick and onLongClick tell the listener which chapter was
        // touched; footer rows never reach this point.
        holder.rlNote.setTag(position);
        holder.rlNote.setOnClickListener(this);
        holder.rlNote.setOnLongClickListener(this);
    }

    @Override
    public int getItemCount() {
        return listChapters.size() + 1;
    }

    public class RecViewholder extends RecyclerView.ViewHolder {
        private View itemView;
        private RelativeLayout rlNote;
        ImageView ivCover;
        ImageView ivSelect;
        private View viewLine;
        private TextView tvTitle, tvTime;
        TextView tvBorder, tvSync;

        TextView tvLoading;
        ProgressBar pbLoading;
        RelativeLayout rlFooter;

        public RecViewholder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // Relies on the Integer tag set in onCreateViewHolder; footer holders leave the note
            // fields null, and note holders leave the footer fields null.
            if ((int) itemView.getTag() == FOOTER) {
                tvLoading = itemView.findViewById(R.id.tvLoading);
                pbLoading = itemView.findViewById(R.id.pbLoading);
                rlFooter = itemView.findViewById(R.id.rlFooter);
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


    @Override
    public void onClick(View view) {
        if (onItemClickListener == null) {
            return;
        }
        if (view.getId() == R.id.rlNote) {
            // Only rlNote views forward clicks, so the footer row never produces one.
            onItemClickListener.OnItemClick(view, (int) view.getTag());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (onItemClickListener == null) {
            return true;
        }
        if (view.getId() == R.id.rlNote) {
            onItemClickListener.OnItemLongClick(view, (int) view.getTag());
        }
        // Always true, so the long press is consumed even when nothing handled it.
        return true;
    }
}
