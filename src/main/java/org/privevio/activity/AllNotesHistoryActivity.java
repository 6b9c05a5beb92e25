/*
 * Lists a note's history versions 30 at a time from the local DAO, with pull-to-refresh and
 * scroll-to-load-more, and opens a tapped version in AllHistoryPreviewActivity. initDatas reads
 * the first page directly. Later pages and refreshes change start and post a delayed message whose
 * handler reloads from that offset. The adapter's loading flag acts as an end-of-list marker: once
 * a page returns fewer than 30 rows it is set, and load-more stops asking.
 */
package org.privevio.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.org.privevio.wordone.R;

import java.util.ArrayList;
import java.util.List;

import org.privevio.adapter.AllHistoryNoteAdapter;
import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.HistoryNote;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.lib.view.EmptyView;
import org.privevio.listener.onLoadMoreListener;

public class AllNotesHistoryActivity extends BaseActivity implements OnRecyclerViewItemClickListener, SwipeRefreshLayout.OnRefreshListener {


    private RecyclerView recyclerNotes;
    protected SwipeRefreshLayout swipeRefresh;
    protected LinearLayoutManager linearLayoutManager;
    private EmptyView emptyView;

    /**
     * Defaults to 1 when the extra is missing.
     */
    private long contentsId;

    private DaoManager daoManager;
    private List<HistoryNote> listHistoryNotes;
    private AllHistoryNoteAdapter historyNoteAdapter;


    /**
     * Blocks a second load-more while a delayed message is still pending.
     */
    private boolean loading = false;
    /**
     * Offset of the next page read; 0 means a refresh that replaces the list. After two load-mores
     * it is 60.
     */
    private int start = 0;

    /**
     * For what 1, clears the list when start is 0 so a refresh replaces rather than appends, then
     * reads 30 rows from start. A short page, for example 12 rows, sets the adapter's end marker
     * so onLoading makes no more requests until a refresh.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 1) {
                if (start == 0) {
                    listHistoryNotes.clear();
                }
                loading = false;
                historyNoteAdapter.setLoading(false);
                List<HistoryNote> chapterList = daoManager.getHistoryNotes(start, 30, contentsId);
                if (chapterList == null || chapterList.size() < 30) {
                    historyNoteAdapter.setLoading(true);
                }
                if (chapterList != null) {
                    listHistoryNotes.addAll(chapterList);
                }
                historyNoteAdapter.notifyDataSetChanged();
                swipeRefresh.setRefreshing(false);
            }
        }
    };


    @Override
    public void setContentView() {
        setContentView(R.layout.activity_all_notes_history);
    }

    @Override
    public void initViews() {
        recyclerNotes = (RecyclerView) findViewById(R.id.recyclerNotes);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        emptyView = (EmptyView) findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void initDatas() {
        contentsId = getIntent().getLongExtra("contentsId", 1);
        daoManager = DaoManager.getInstance(this);

        setTitle(getString(R.string.history_all_name));
        emptyView.setEmptyContent("您还没有历史笔记记录");
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerNotes.setLayoutManager(linearLayoutManager);
        recyclerNotes.setItemAnimator(new DefaultItemAnimator());
        // The empty view is decided only by this first read; later refreshes do not show or hide
        // it.
        listHistoryNotes = daoManager.getHistoryNotes(start, 30, contentsId);

        if (listHistoryNotes == null || listHistoryNotes.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }

        if (listHistoryNotes == null) {
            listHistoryNotes = new ArrayList<>();
        }

        historyNoteAdapter = new AllHistoryNoteAdapter(listHistoryNotes, this, this);
        recyclerNotes.setAdapter(historyNoteAdapter);
        // A first page under 30 rows means there is nothing more, so load-more is disabled from
        // the start.
        if (listHistoryNotes.size() < 30) {
            historyNoteAdapter.setLoading(true);
            historyNoteAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setDatas() {
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeColors(ContextCompat.getColor(AllNotesHistoryActivity.this, SharedUtils.getThemeColor(AllNotesHistoryActivity.this)));
        }
    }

    @Override
    public void setListener() {
        swipeRefresh.setOnRefreshListener(this);
        recyclerNotes.addOnScrollListener(new onLoadMoreListener() {
            @Override
            protected void onLoading(int countItem, int lastItem) {
                // Loads more only when nothing is pending, the adapter is not at its end, and a
                // user is signed in; the page comes 500 ms later through the handler.
                if (!loading && !historyNoteAdapter.isLoading()) {
                    if (UserContants.userBean != null) {
                        start += 30;
                        loading = true;
                        handler.sendEmptyMessageDelayed(1, 500);
                    }
                }
            }
        });
    }

    @Override
    public void OnItemClick(View v, int pos) {
        // A position equal to the list size has no record behind it, so the tap is ignored.
        if (pos == listHistoryNotes.size()) return;
        intent = new Intent(this, AllHistoryPreviewActivity.class);
        intent.putExtra("title", listHistoryNotes.get(pos).getTitle());
        intent.putExtra("localId", listHistoryNotes.get(pos).getId());
        // Request code 2009 is the one onActivityResult checks.
        Jump(intent, 2009);
    }

    @Override
    public void OnItemLongClick(View v, int pos) {

    }

    @Override
    public void onRefresh() {
        // Resetting start makes the handler clear the list and reload from the first row after 800
        // ms.
        start = 0;
        handler.sendEmptyMessageDelayed(1, 800);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The preview returns 2009 after a restore, so this list closes too.
        if (requestCode == 2009 && resultCode == 2009) {
            finish();
        }
    }
}
