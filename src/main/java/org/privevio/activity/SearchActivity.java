/*
 * Search screen with a history of past keywords. All stored records are kept in
 * listAllSearchRecords. listSearchRecords is the filtered copy that the ListView adapter shows.
 * Typing filters the copy by substring, and submitting stores the keyword, moves it to the top and
 * opens SearchNotesActivity with the keyword and contentsId. Both lists must be changed together
 * on each add, delete or clear, so the shown rows never refer to records that no longer exist.
 */
package org.privevio.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.privevio.adapter.SearchRecordAdapter;
import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.SearchRecord;
import org.privevio.lib.listener.SearchListener;
import org.privevio.lib.view.SearchView;
import org.privevio.listener.SearchClearListener;

public class SearchActivity extends BaseActivity implements SearchListener, AdapterView.OnItemClickListener, SearchClearListener {

    private SearchView searchView;
    private ListView lvSearchs;
    private View footerView;
    private TextView tvEmpty;
    private LinearLayout llEmpty;
    private DaoManager daoManager;
    private SearchRecordAdapter searchRecordAdapter;
    private RelativeLayout rlClear;
    /**
     * listSearchRecords is the adapter's own list and is only ever cleared and refilled, never
     * replaced, so notifyDataSetChanged sees every change.
     */
    private List<SearchRecord> listAllSearchRecords, listSearchRecords;
    /**
     * Folder id passed on to SearchNotesActivity. It defaults to 1 when the caller gives none.
     */
    private long contentsId;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlClear:
                // Deletes every stored record and empties both lists, then shows the empty view.
                daoManager.delAllSearchRecord();
                listSearchRecords.clear();
                listAllSearchRecords.clear();
                searchRecordAdapter.notifyDataSetChanged();
                llEmpty.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_search);
    }

    @Override
    public void initViews() {
        tvEmpty = findViewById(R.id.tvEmpty);
        lvSearchs = findViewById(R.id.lvSearchs);
        llEmpty = findViewById(R.id.llEmpty);
        searchView = new SearchView(this);
        // The footer holding the clear button is added as a list row. That is why onItemClick has
        // to reject the position just past the last record.
        footerView = LayoutInflater.from(this).inflate(R.layout.item_search_footer, null);
        rlClear = footerView.findViewById(R.id.rlClear);
        lvSearchs.addFooterView(footerView);
    }

    @Override
    public void initDatas() {
        contentsId = this.getIntent().getLongExtra("contentsId", 1L);
        daoManager = DaoManager.getInstance(this);
        setBar(searchView);
        listAllSearchRecords = daoManager.getSearchRecord();
        listSearchRecords = new ArrayList<>();
        if (listAllSearchRecords != null && listAllSearchRecords.size() > 0) {
            listSearchRecords.addAll(listAllSearchRecords);
            llEmpty.setVisibility(View.GONE);
        } else {
            // A null or empty result is replaced by a new list, so later add(0, ...) and remove
            // calls on listAllSearchRecords do not fail.
            listAllSearchRecords = new ArrayList<>();
            llEmpty.setVisibility(View.VISIBLE);
        }
        searchRecordAdapter = new SearchRecordAdapter(listSearchRecords, this);
        lvSearchs.setAdapter(searchRecordAdapter);
    }

    @Override
    public void setDatas() {
        searchView.setRequestFocus();
    }

    @Override
    public void setListener() {
        searchView.setSearchListener(this);
        lvSearchs.setOnItemClickListener(this);
        rlClear.setOnClickListener(this);
    }

    @Override
    public void onSearch(String keyWord) {
        SearchRecord searchRecord = daoManager.addSearckKeyWord(keyWord);
        if (searchRecord != null) {
            // The record is inserted at index 0 of both lists, so the newest keyword is shown
            // first; a keyword searched before comes back renewed and moves up instead of showing
            // twice. A null record is not listed, but the search still opens.
            listAllSearchRecords.remove(searchRecord);
            listSearchRecords.remove(searchRecord);
            listAllSearchRecords.add(0, searchRecord);
            listSearchRecords.add(0, searchRecord);
            llEmpty.setVisibility(View.GONE);
            searchRecordAdapter.notifyDataSetChanged();
        }
        intent = new Intent(this, SearchNotesActivity.class);
        intent.putExtra("keyWord", keyWord);
        intent.putExtra("contentsId", contentsId);
        Jump(intent);
    }

    @Override
    public void onInput(String keyWord) {
        llEmpty.setVisibility(View.GONE);
        // A non-empty keyword filters the full history. An empty one restores it all. In both
        // cases the empty view shows only if no row matches.
        if (!StringUtils.isEmpty(keyWord)) {
            setSearchRecords(keyWord);
        } else {
            listSearchRecords.clear();
            listSearchRecords.addAll(listAllSearchRecords);
        }
        if (listSearchRecords.size() == 0) {
            llEmpty.setVisibility(View.VISIBLE);
        }
        searchRecordAdapter.notifyDataSetChanged();
    }

    private void setSearchRecords(String keyWord) {
        int length = listAllSearchRecords.size();
        listSearchRecords.clear();
        for (int i = 0; i < length; i++) {
            // Matching is a plain substring test with indexOf. For example, "an" matches "banana"
            // at index 1 but does not match "An".
            if (listAllSearchRecords.get(i).getKeyWord().indexOf(keyWord) > -1) {
                listSearchRecords.add(listAllSearchRecords.get(i));
            }
        }
    }

    @Override
    public void onBack() {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position equal to listSearchRecords.size() is the footer row, so it opens no search.
        if (position < listSearchRecords.size()) {
            intent = new Intent(this, SearchNotesActivity.class);
            intent.putExtra("keyWord", listSearchRecords.get(position).getKeyWord());
            intent.putExtra("contentsId", contentsId);
            Jump(intent);
        }
    }

    @Override
    public void onClear(int position) {
        // position refers to the filtered list. The record is deleted from storage by id, then the
        // first record in the full list with the same id is removed.
        daoManager.delSearchRecord(listSearchRecords.get(position).getId());
        int length = listAllSearchRecords.size();
        for (int i = 0; i < length; i++) {
            if (listAllSearchRecords.get(i).getId() == listSearchRecords.get(position).getId()) {
                listAllSearchRecords.remove(i);
                break;
            }
        }
        // The filtered list is changed last, because the loop above still reads
        // listSearchRecords.get(position).
        listSearchRecords.remove(position);
        searchRecordAdapter.notifyDataSetChanged();
        if (listSearchRecords.size() == 0) {
            llEmpty.setVisibility(View.VISIBLE);
        }
    }
}
