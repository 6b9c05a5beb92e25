/*
 * Feeds a RecyclerView with one row per HistoryNote plus one footer row at the end, so the item
 * count is always the list size plus one. getItemViewType marks the position equal to the list
 * size as the footer. onCreateViewHolder inflates the matching layout and stores the view type in
 * the view's tag, and RecViewholder reads that tag to decide whether to look up the footer views
 * or the note views. onBindViewHolder fills note rows with title, cover and time, and sizes and
 * toggles the footer from the loading flag that callers set with setLoading. Taps and long presses
 * on a note row report the row position to the listener.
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
import org.privevio.lib.dao.HistoryNote;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;
import org.privevio.lib.utils.TimeUtils;
import org.privevio.lib.utils.UserContants;

public class AllHistoryNoteAdapter extends RecyclerView.Adapter<AllHistoryNoteAdapter.RecViewholder> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Backing list, read directly on every bind; the adapter keeps the caller's reference, so
     * changes to it appear once the caller notifies the adapter.
     */
    private List<HistoryNote> listNotes;
    private Context context;
    private static final int NONE = 0;
    private static final int FOOTER = 2;
    private OnRecyclerViewItemClickListener onItemClickListener = null;
    /**
     * Decides what the visible footer shows: true shows tvLoading and hides the progress bar,
     * false does the reverse. Setting it does not rebind the footer by itself.
     */
    private boolean loading = false;


    public AllHistoryNoteAdapter(List<HistoryNote> listNotes, Context context, OnRecyclerViewItemClickListener onItemClickListener) {
        this.listNotes = listNotes;
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == listNotes.size()) {
            return FOOTER;
        }
        return NONE;
    }

    @Override
    public AllHistoryNoteAdapter.RecViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == FOOTER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_item, parent, false);
        }
        // The view type travels in the tag because the holder constructor has no other way to
        // learn which layout it received.
        view.setTag(viewType);
        return new AllHistoryNoteAdapter.RecViewholder(view);
    }

    @Override
    public void onBindViewHolder(AllHistoryNoteAdapter.RecViewholder viewholder, int position) {
        // Footer branch, matching getItemViewType, so this holder has only its footer views looked
        // up and its note fields are null.
        if (listNotes.size() == position) {
            viewholder.rlFooter.setVisibility(View.VISIBLE);
            // Footer height is one eighth of BaseApplication.width, e.g. a width of 1080 gives
            // 135.
            RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, BaseApplication.width / 8);
            viewholder.rlFooter.setLayoutParams(footerParams);
            // The footer stays visible only when UserContants.userBean is set and there are at
            // least 30 notes; with 29 notes, or with no userBean, it is collapsed below.
            if (UserContants.userBean != null && listNotes.size() >= 30) {
                if (loading) { //显示全部加载
                    viewholder.tvLoading.setVisibility(View.VISIBLE);
                    viewholder.pbLoading.setVisibility(View.GONE);
                } else {  //这是加载
                    viewholder.tvLoading.setVisibility(View.GONE);
                    viewholder.pbLoading.setVisibility(View.VISIBLE);
                }
            } else { //未登录或30条以下，一页不够，隐藏底部
                viewholder.rlFooter.setVisibility(View.GONE);
                // Besides GONE, the height is reset to 1, replacing the width/8 params applied
                // just above in this same bind.
                RelativeLayout.LayoutParams footerParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
                viewholder.rlFooter.setLayoutParams(footerParam);
            }
        } else {
            // The divider is reset on every bind because holders are recycled; only the final note
            // row shows it.
            viewholder.viewLine.setVisibility(View.INVISIBLE);
            if (position == listNotes.size() - 1) {
                viewholder.viewLine.setVisibility(View.VISIBLE);
            }
            // A null entry skips all field updates, leaving whatever the recycled holder last
            // showed, while the tag and listeners below are still set.
            if (listNotes.get(position) != null) {
                HistoryNote bean = listNotes.get(position);
                if (!StringUtils.isEmpty(bean.getTitle())) {
                    viewholder.tvTitle.setText(bean.getTitle());
                } else {
                    viewholder.tvTitle.setText("");
                }
                Glide.with(context).clear(viewholder.ivCover);  // an earlier row's load still running is dropped
                // The default icon goes in first, so a note with no usable image never shows a
                // cover left over from another note.
                viewholder.ivCover.setImageResource(R.mipmap.ico_default_chapter);
                if (bean.getNoteImage() != null) {
                    String url = null;
                    if (bean.getNoteImage().getImage() != null) {
                        if (!StringUtils.isEmpty(bean.getNoteImage().getImage().getImgUrl())) {
                            // A fixed query suffix is appended to the stored URL; a null or empty
                            // image URL leaves url null, and the default icon stays.
                            url = bean.getNoteImage().getImage().getImgUrl() + "?imageView2/1/w/150/h/150";
                        }
                    }
                    if (!StringUtils.isEmpty(url)) {
                        RoundedCorners roundedCorners = new RoundedCorners(10);
                        RequestOptions options = new RequestOptions();
                        options = RequestOptions.bitmapTransform(roundedCorners).override(150, 150)
                                .error(R.mipmap.ico_default_chapter)
                                .placeholder(R.mipmap.ico_default_chapter);
                        // Rounded corners of radius 10 and a 150 by 150 size; the default icon
                        // serves as both placeholder and error image.
                        Glide.with(context).load(url).apply(options).into(viewholder.ivCover);
                    }
                }
                viewholder.tvSync.setVisibility(View.GONE);
                // If timestampToDate throws, the exception is swallowed and tvTime keeps its
                // previous text.
                try {
                    viewholder.tvTime.setText(TimeUtils.timestampToDate(bean.getUpdateTime()));
                } catch (Exception ignored) {

                }
            }
            // The position is stored in the tag so the shared onClick and onLongClick can report
            // it; it is the position at bind time.
            viewholder.rlNote.setTag(position);
            viewholder.rlNote.setOnClickListener(this);
            viewholder.rlNote.setOnLongClickListener(this);
        }
    }


    @Override
    public int getItemCount() {
        // One extra slot for the footer row.
        return listNotes.size() + 1;
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener == null) {
            return;
        }
        // Only rlNote is handled; this adapter attaches its click listener to no other view.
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
     * Holds either footer views or note views, never both; the view type in the tag decides which
     * set is filled, and the other set stays null.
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
            // Needs the Integer tag set in onCreateViewHolder; an untagged view would fail this
            // unboxing cast.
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
