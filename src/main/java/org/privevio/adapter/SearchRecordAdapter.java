/*
 * Fills a ListView-style history list from SearchRecord keywords. Each row has a close icon, whose
 * click reports that row's position to the SearchClearListener.
 */
package org.privevio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;

import java.util.List;

import org.privevio.lib.dao.SearchRecord;
import org.privevio.listener.SearchClearListener;

public class SearchRecordAdapter extends BaseAdapter {
    private List<SearchRecord> listSearchRecords;
    private SearchClearListener clearListener;

    public SearchRecordAdapter(List<SearchRecord> listSearchRecords, SearchClearListener clearListener) {
        this.listSearchRecords = listSearchRecords;
        this.clearListener = clearListener;
    }

    @Override
    public int getCount() {
        return listSearchRecords.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the SearchRecord.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RecordView recordView = null;
        // A new view gets a RecordView holder stored as its tag; a recycled view reuses that
        // holder, so findViewById runs once per view.
        if(convertView == null){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_history, null);
            recordView = new RecordView();
            recordView.ivClose = convertView.findViewById(R.id.ivClose);
            recordView.tvHistory = convertView.findViewById(R.id.tvHistory);
            convertView.setTag(recordView);
        }else{
            recordView = (RecordView) convertView.getTag();
        }
        // An empty keyword leaves the previous text, which may come from a recycled row.
        if(!StringUtils.isEmpty(listSearchRecords.get(position).getKeyWord()))
        recordView.tvHistory.setText(listSearchRecords.get(position).getKeyWord());

        // The listener is set again on each call, so a recycled view reports its current position,
        // not the one it was created for.
        recordView.ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(clearListener!=null){
                    clearListener.onClear(position);
                }
            }
        });
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class RecordView{
        ImageView ivClose;
        TextView tvHistory;
    }
}
