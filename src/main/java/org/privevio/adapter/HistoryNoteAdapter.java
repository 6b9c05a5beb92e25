/*
 * Binds a list of HistoryNote entries into note_item rows of a RecyclerView, filling each row's
 * title, update time and a cover image loaded through Glide. Taps and long presses on a row go to
 * one OnRecyclerViewItemClickListener. onBindViewHolder stores the row position as the tag of the
 * rlNote view, and onClick and onLongClick read that tag back to tell the listener which entry was
 * touched. The list is held by reference, so changes to it show only after the caller notifies the
 * adapter.
 */
package org.privevio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.org.privevio.wordone.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.longtu.base.util.StringUtils;

import java.util.List;

import org.privevio.lib.dao.HistoryNote;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;
import org.privevio.lib.utils.TimeUtils;

/**
 * The adapter is itself the click and long-click listener, so every row shares this one instance
 * instead of getting a new listener on each bind.
 */
public class HistoryNoteAdapter extends RecyclerView.Adapter<HistoryNoteAdapter.RecViewholder> implements View.OnClickListener, View.OnLongClickListener {
    private List<HistoryNote> listNotes;
    private Context context;
    private OnRecyclerViewItemClickListener onItemClickListener = null;

    public HistoryNoteAdapter(List<HistoryNote> listNotes, Context context, OnRecyclerViewItemClickListener onItemClickListener) {
        this.listNotes = listNotes;
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public RecViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_item, parent, false);
        return new RecViewholder(view);
    }

    @Override
    public void onBindViewHolder(RecViewholder holder, int position) {
        // Rows are recycled, so the divider is reset to hidden on every bind and shown only for
        // the last position; with three notes only position 2 shows it.
        holder.viewLine.setVisibility(View.INVISIBLE);
        if (position == listNotes.size() - 1) {
            holder.viewLine.setVisibility(View.VISIBLE);
        }
        // A null entry skips all content binding but still receives the position tag and listeners
        // below, so it stays clickable.
        if (listNotes.get(position) != null) {
            HistoryNote noteBean = listNotes.get(position);
            // An empty or missing title sets "" so a recycled row does not keep another note's
            // title.
            if (!StringUtils.isEmpty(noteBean.getTitle())) {
                holder.tvTitle.setText(noteBean.getTitle());
            } else {
                holder.tvTitle.setText("");
            }
            Glide.with(context).clear(holder.ivCover);  // an earlier row's load still running is dropped
            // The default cover is set right away, so rows without a usable image URL show it
            // rather than a recycled cover.
            holder.ivCover.setImageResource(R.mipmap.ico_default_chapter);
            if (noteBean.getNoteImage() != null) {
                String coverUrl = null;

                // The URL is built only when the note image, its inner image and its URL all
                // exist; otherwise coverUrl stays null and the default cover set above remains.
                if (noteBean.getNoteImage().getImage() != null &&
                        !StringUtils.isEmpty(noteBean.getNoteImage().getImage().getImgUrl())) {
                    coverUrl = noteBean.getNoteImage().getImage().getImgUrl() + "?imageView2/1/w/150/h/150";
                }
                if (!StringUtils.isEmpty(coverUrl)) {
                    // Corners are rounded with a 10 px radius on a bitmap decoded at 150 x 150 px,
                    // the same size named in the URL suffix; the default cover serves as both
                    // placeholder and error image.
                    RoundedCorners roundedCorners = new RoundedCorners(10);
                    RequestOptions options = new RequestOptions();
                    options = RequestOptions.bitmapTransform(roundedCorners)
                            .override(150, 150)
                            .error(R.mipmap.ico_default_chapter)
                            .placeholder(R.mipmap.ico_default_chapter);
                    Glide.with(context)
                            .load(coverUrl)
                            .apply(options)
                            .into(holder.ivCover);
                }
            }

            // The sync badge is always hidden in this list.
            holder.tvSync.setVisibility(View.GONE);

            // Any exception from formatting the update time is swallowed, leaving tvTime with
            // whatever text the recycled view held.
            try {
                holder.tvTime.setText(TimeUtils.timestampToDate(noteBean.getUpdateTime()));
            } catch (Exception e) {

            }
        }
        // The tag carries the bind-time position; onClick and onLongClick cast it back to int.
        holder.rlNote.setTag(position);
        holder.rlNote.setOnClickListener(this);
        holder.rlNote.setOnLongClickListener(this);
    }

    @Override
    public int getItemCount() {
        return listNotes.size();
    }

    public class RecViewholder extends RecyclerView.ViewHolder {
        private View itemView;
        private RelativeLayout rlNote;
        ImageView ivCover;
        ImageView ivSelect;
        private View viewLine;
        private TextView tvTitle, tvTime;
        TextView tvBorder;
        TextView tvSync;

        public RecViewholder(View itemView) {
            super(itemView);
            this.itemView = itemView;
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


    @Override
    public void onClick(View view) {
        // Without a listener the tap is ignored; only rlNote views, the ones tagged in
        // onBindViewHolder, are forwarded.
        if (onItemClickListener == null) {
            return;
        }
        if (view.getId() == R.id.rlNote) {
            onItemClickListener.OnItemClick(view, (int) view.getTag());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (onItemClickListener == null) {
            // Returning true in every case marks the long press as consumed, so no ordinary click
            // fires after it.
            return true;
        }
        if (view.getId() == R.id.rlNote) {
            onItemClickListener.OnItemLongClick(view, (int) view.getTag());
        }
        return true;
    }
}
