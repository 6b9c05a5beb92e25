/*
 * Feeds a RecyclerView with one row per ChapterBean plus a trailing footer row, so the count is
 * always the list size plus one. The view type is stored in the inflated view's tag, and
 * RecViewholder uses it to look up either the footer views or the note views. Note rows show
 * title, a time picked by the order field, a cover, an unsynced marker and, in edit mode, a
 * selection marker. Callers change loading, order and edit state through setters. Only setEdit
 * with refresh 0 rebinds on its own, and clicks report row positions to the listener.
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
import org.privevio.lib.utils.UserContants;
import org.privevio.utils.OrderType;

public class FileNoteAdapter extends RecyclerView.Adapter<FileNoteAdapter.RecViewholder> implements View.OnClickListener, View.OnLongClickListener {
    private List<ChapterBean> listChapters;
    private Context context;
    private static final int NONE = 0;
    private static final int FOOTER = 2;
    private OnRecyclerViewItemClickListener onItemClickListener = null;
    /**
     * Picks which time string rows show: OrderType.CREATETIME shows the creation time, and any
     * other value shows the update time.
     */
    private String order = OrderType.UPDATETIME;
    private boolean edit = false;
    /**
     * Controls what the visible footer shows: true shows tvLoading and hides the progress bar,
     * false shows the progress bar instead.
     */
    private boolean loading = false;
    /**
     * Row drawn with the filled marker in edit mode; -1 matches no row.
     */
    private int selectPos = -1;

    public FileNoteAdapter(List<ChapterBean> listChapters, Context context, OnRecyclerViewItemClickListener onItemClickListener) {
        this.listChapters = listChapters;
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Only refresh 0 calls notifyDataSetChanged; any other value stores the state and leaves
     * rebinding to the caller, e.g. setEdit(true, 2, 1) marks row 2 only once rows are next bound.
     */
    public void setEdit(boolean edit, int selectPos, int refresh) {
        this.edit = edit;
        this.selectPos = selectPos;
        if (refresh == 0) {
            notifyDataSetChanged();
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Does not rebind; rows already on screen keep their old time until they are refreshed.
     */
    public void setOrder(String order) {
        this.order = order;
    }

    @Override
    public int getItemViewType(int position) {
        // The position equal to the list size is the footer; with 3 chapters, 3 is FOOTER and 0 to
        // 2 are NONE.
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
        // The holder constructor reads this tag to choose which views to look up.
        view.setTag(viewType);
        return new RecViewholder(view);
    }

    @Override
    public void onBindViewHolder(RecViewholder viewholder, int position) {
        if (position == listChapters.size()) {
            viewholder.rlFooter.setVisibility(View.VISIBLE);
            // Footer height is one eighth of BaseApplication.width, e.g. a width of 720 gives 90.
            RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, BaseApplication.width / 8);
            viewholder.rlFooter.setLayoutParams(footerParams);
            // The footer is visible only with a non-null UserContants.userBean and at least 30
            // chapters; otherwise it is hidden and shrunk to a height of 1.
            if (UserContants.userBean != null && listChapters.size() >= 30) {
                if (loading) { //显示全部加载
                    viewholder.tvLoading.setVisibility(View.VISIBLE);
                    viewholder.pbLoading.setVisibility(View.GONE);
                } else {  //这是加载
                    viewholder.tvLoading.setVisibility(View.GONE);
                    viewholder.pbLoading.setVisibility(View.VISIBLE);
                }
            } else {
                viewholder.rlFooter.setVisibility(View.GONE);
                RelativeLayout.LayoutParams footerParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
                viewholder.rlFooter.setLayoutParams(footerParam);
            }
        } else {
            // Reset on each bind since holders are recycled; only the last chapter row shows the
            // divider.
            viewholder.viewLine.setVisibility(View.INVISIBLE);
            if (position == listChapters.size() - 1) {
                viewholder.viewLine.setVisibility(View.VISIBLE);
            }
            // A null entry skips every field update, so the recycled row keeps its previous
            // contents, while the tag and listeners are still set below.
            if (listChapters.get(position) != null) {
                ChapterBean bean = listChapters.get(position);
                if (!StringUtils.isEmpty(bean.getTitle())) {
                    viewholder.tvTitle.setText(bean.getTitle());
                } else {
                    viewholder.tvTitle.setText("");
                }
                // Time strings are shown as stored, without formatting. An empty chosen time
                // leaves tvTime untouched, so it may still hold text from the row this holder
                // showed before.
                if (order.equals(OrderType.CREATETIME)) {
                    if (!StringUtils.isEmpty(bean.getCreateTime())) {
                        viewholder.tvTime.setText(bean.getCreateTime());
                    }
                } else {
                    if (!StringUtils.isEmpty(bean.getUpdateTime())) {
                        viewholder.tvTime.setText(bean.getUpdateTime());
                    }
                }
                Glide.with(context).clear(viewholder.ivCover);  // drops the previous row's cover: shows the default (its placeholder)
                // With no cover or an empty cover URL, no request is started after the clear
                // above.
                if (bean.getCover() != null) {
                    if (!StringUtils.isEmpty(bean.getCover().getImgUrl())) {
                        RoundedCorners roundedCorners = new RoundedCorners(10);
                        RequestOptions options = new RequestOptions();
                        options = RequestOptions.bitmapTransform(roundedCorners).override(150, 150)
                                .error(R.mipmap.ico_default_chapter)
                                .placeholder(R.mipmap.ico_default_chapter);
                        // The cover URL is loaded as stored, with rounded corners of 10 and a 150
                        // by 150 size, falling back to the default icon on error.
                        Glide.with(context).load(bean.getCover().getImgUrl()).apply(options).into(viewholder.ivCover);
                    }
                }
                // The sync marker shows for chapters whose isSync is false and is hidden
                // otherwise, so recycled rows do not keep a stale marker.
                if (!bean.isSync()) {
                    viewholder.tvSync.setVisibility(View.VISIBLE);
                } else {
                    viewholder.tvSync.setVisibility(View.GONE);
                }

                // In edit mode every chapter row gets a marker, the last one included.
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
            }
            // The bind-time position is kept in the tag for the shared click handlers.
            viewholder.rlNote.setTag(position);
            viewholder.rlNote.setOnClickListener(this);
            viewholder.rlNote.setOnLongClickListener(this);
        }
    }


    @Override
    public int getItemCount() {
        // One extra slot for the footer, present even for an empty list.
        return listChapters.size() + 1;
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.rlNote:
                onItemClickListener.OnItemClick(v, (int) v.getTag());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true on every path, consuming the long press even with no listener.
        if (onItemClickListener == null) {
            return true;
        }
        switch (v.getId()) {
            case R.id.rlNote:
                onItemClickListener.OnItemLongClick(v, (int) v.getTag());
                break;
            default:
                break;
        }
        return true;
    }


    /**
     * Either the footer fields or the note fields are filled, depending on the tag, and the others
     * stay null; binding follows the same size check as getItemViewType, so each branch uses only
     * the set it has.
     */
    public class RecViewholder extends RecyclerView.ViewHolder {

        private View itemView;
        TextView tvLoading;
        ProgressBar pbLoading;
        RelativeLayout rlFooter;
        private RelativeLayout rlNote;
        private View viewLine;
        private TextView tvTitle;
        ImageView ivCover;
        ImageView ivSelect;
        private TextView tvTime;
        TextView tvBorder;
        TextView tvSync;

        public RecViewholder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // Relies on onCreateViewHolder having tagged the view with its Integer view type.
            if ((int) itemView.getTag() == FOOTER) {
                tvLoading = (TextView) itemView.findViewById(R.id.tvLoading);
                pbLoading = (ProgressBar) itemView.findViewById(R.id.pbLoading);
                rlFooter = (RelativeLayout) itemView.findViewById(R.id.rlFooter);
            } else {
                rlNote = (RelativeLayout) itemView.findViewById(R.id.rlNote);
                viewLine = itemView.findViewById(R.id.viewLine);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                ivCover = (ImageView) itemView.findViewById(R.id.ivCover);
                ivSelect = (ImageView) itemView.findViewById(R.id.ivSelect);
                tvTime = (TextView) itemView.findViewById(R.id.tvTime);
                tvBorder = (TextView) itemView.findViewById(R.id.tvBorder);
                tvSync = (TextView) itemView.findViewById(R.id.tvSync);
            }

        }
    }

}
