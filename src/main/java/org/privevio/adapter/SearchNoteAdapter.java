/*
 * Shows Note search results in a RecyclerView with no header or footer, so adapter positions equal
 * list indices. Each row shows a title, a cover picked from the note's remote image, its local
 * image or a default image, and an update time formatted by TimeUtils. The position is stored as
 * the rlNote tag and passed to the OnRecyclerViewItemClickListener on click and long click.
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

import org.privevio.lib.dao.Note;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.TimeUtils;

public class SearchNoteAdapter extends RecyclerView.Adapter<SearchNoteAdapter.RecViewholder> implements View.OnClickListener, View.OnLongClickListener {
    private List<Note> listNotes;
    private Context context;
    private OnRecyclerViewItemClickListener onItemClickListener = null;

    public SearchNoteAdapter(List<Note> listNotes, Context context, OnRecyclerViewItemClickListener onItemClickListener) {
        this.listNotes = listNotes;
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public RecViewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_item, parent, false);
        // Every row uses note_item and the constructor ignores the tag, so the view type stored
        // here has no effect on which views are found.
        view.setTag(viewType);
        return new RecViewholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecViewholder viewholder, final int position) {
        // The divider is shown only on the last row; with 4 notes, only position 3 shows it.
        viewholder.viewLine.setVisibility(View.INVISIBLE);
        if(position == listNotes.size()-1){
            viewholder.viewLine.setVisibility(View.VISIBLE);
        }

        if(listNotes.get(position) != null){
            Note note = listNotes.get(position);

            if(!StringUtils.isEmpty(note.getTitle())){
                viewholder.tvTitle.setText(note.getTitle());
            }

            // URL choice order: the remote image URL if present, otherwise the local image URL,
            // otherwise SharedUtils.getDefalutImg(context).
            if(note.getNoteImage() != null){
                String imgUrl = "";
                if(note.getNoteImage().getImage() != null && !StringUtils.isEmpty(note.getNoteImage().getImage().getImgUrl())){
                    imgUrl = note.getNoteImage().getImage().getImgUrl();
                }else if(note.getNoteImage().getLocalImage() != null && !StringUtils.isEmpty(note.getNoteImage().getLocalImage().getImgUrl())){
                    imgUrl = note.getNoteImage().getLocalImage().getImgUrl();
                }else {
                    imgUrl = SharedUtils.getDefalutImg(context);
                }

                // Loading happens only for a non-empty URL, at 150×150 with 10-pixel rounded
                // corners and ico_default_chapter as placeholder and error image.
                if(!StringUtils.isEmpty(imgUrl)){
                    RoundedCorners roundedCorners = new RoundedCorners(10);
                    RequestOptions options = new RequestOptions();
                    options = RequestOptions.bitmapTransform(roundedCorners).override(150, 150).error(R.mipmap.ico_default_chapter).placeholder(R.mipmap.ico_default_chapter);
                    Glide.with(context).load(imgUrl).apply(options).into(viewholder.ivCover);
                }
            } else {
                // A note with no image object gets the default icon set directly, without Glide.
                viewholder.ivCover.setImageResource(R.mipmap.ico_default_chapter);
            }

            // Any exception from formatting the timestamp is swallowed, leaving tvTime with
            // whatever text it already had.
            try{
                viewholder.tvTime.setText(TimeUtils.timestampToDate(note.getUpdateTime()));
            }catch (Exception e){ }
        }
        // The sync marker is hidden on every row, whatever the note.
        viewholder.tvSync.setVisibility(View.GONE);
        // The tag is the list index itself, since this adapter adds no header row.
        viewholder.rlNote.setTag(position);
        viewholder.rlNote.setOnClickListener(this);
        viewholder.rlNote.setOnLongClickListener(this);
    }

    @Override
    public int getItemCount() {
        return listNotes.size();
    }

    @Override
    public void onClick(View view) {
        if (onItemClickListener == null) {
            return;
        }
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
        // Always returns true, so the long press is consumed even without a listener.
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
        TextView tvLoading;
        ProgressBar pbLoading;
        RelativeLayout rlFooter;

        public RecViewholder(@NonNull View itemView) {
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
}
