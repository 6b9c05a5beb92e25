/*
 * Lists java.io.File entries as local_file_item rows showing name, icon, last-modified date and
 * size. At most one row is marked as selected, and row taps and long presses are forwarded with
 * their position to a listener. The type passed to the constructor picks one icon for every row,
 * and setSelectPos moves the single selection.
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

import com.longtu.base.util.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.privevio.lib.listener.OnRecyclerViewItemClickListener;
import org.privevio.utils.FormatUtils;

public class LocalFileAdapter extends RecyclerView.Adapter<LocalFileAdapter.FileViewholder> implements View.OnClickListener, View.OnLongClickListener {
    private List<File> files;
    private Context context;
    /**
     * A value of 1 shows the word icon for every row; any other value shows the image icon.
     */
    private int type;
    private OnRecyclerViewItemClickListener onItemClickListener = null;
    /**
     * -1 means no row carries the selected mark.
     */
    private int selectPos;

    public LocalFileAdapter(List<File> files, Context context, OnRecyclerViewItemClickListener onItemClickListener, int type) {
        this.type = 1;
        this.selectPos = -1;
        this.files = files;
        this.context = context;
        this.onItemClickListener = onItemClickListener;
        this.type = type;
    }

    /**
     * Rebinds all rows, since both the old and the new selected row need their check icon redrawn.
     */
    public void setSelectPos(int pos) {
        this.selectPos = pos;
        notifyDataSetChanged();
    }

    @Override
    public FileViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_file_item, parent, false);
        return new FileViewholder(view);
    }

    @Override
    public void onBindViewHolder(FileViewholder holder, int position) {
        // Reset first because rows are recycled; only the row equal to selectPos is switched to
        // the selected icon.
        holder.ivCheck.setImageResource(R.mipmap.ico_file_unselected);
        if (selectPos == position) {
            holder.ivCheck.setImageResource(R.mipmap.ico_file_selected);
        }
        // Any exception while reading the file or formatting its details is swallowed; the row
        // then keeps partial or recycled text but still gets its listeners below.
        try {
            File file = files.get(position);
            if (file != null) {
                String title = file.getName();
                // The name and icon are set only for a non-empty name; otherwise both keep what
                // the recycled row showed.
                if (!StringUtils.isEmpty(title)) {
                    holder.tvName.setText(title);
                    if (type == 1) {
                        holder.ivIco.setImageResource(R.mipmap.ico_word);
                    } else {
                        holder.ivIco.setImageResource(R.mipmap.ico_image);
                    }
                }
                // The second line is the formatted modification date, two spaces, then the size
                // from FormatUtils.getFileSizes; File.lastModified returns 0 for a missing file,
                // so such a row shows the epoch date.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(FormatUtils.dateformat.format(new Date(file.lastModified())))
                        .append("  ").append(FormatUtils.getFileSizes(file));
                holder.tvContent.setText(stringBuilder.toString());

            }
        } catch (Exception e) {

        }
        // The position tag is read back as int in onClick and onLongClick.
        holder.rlFile.setTag(position);
        holder.rlFile.setOnClickListener(this);
        holder.rlFile.setOnLongClickListener(this);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public class FileViewholder extends RecyclerView.ViewHolder {
        private View itemView;
        ImageView ivIco, ivCheck;
        TextView tvName, tvContent;
        RelativeLayout rlFile;

        public FileViewholder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            ivIco = itemView.findViewById(R.id.ivIco);
            ivCheck = itemView.findViewById(R.id.ivCheck);
            tvContent = itemView.findViewById(R.id.tvContent);
            tvName = itemView.findViewById(R.id.tvName);
            rlFile = itemView.findViewById(R.id.rlFile);
        }
    }


    @Override
    public void onClick(View view) {
        if (onItemClickListener == null) {
            return;
        }
        if (view.getId() == R.id.rlFile) {
            onItemClickListener.OnItemClick(view, (int) view.getTag());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (onItemClickListener == null) {
            return true;
        }
        if (view.getId() == R.id.rlFile) {
            onItemClickListener.OnItemLongClick(view, (int) view.getTag());
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
