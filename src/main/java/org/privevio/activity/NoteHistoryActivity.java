/*
 * Lists the saved history entries of one note, which DaoManager reads by the id given in the
 * "localId" extra, in a vertical RecyclerView. initDatas reads the whole list at once and sets up
 * the view. It then posts a delayed message, and the handler for that message builds the adapter,
 * dismisses the loading indicator and shows the empty view if nothing was found. Tapping an entry
 * opens HistoryPerviewActivity for a result, and a matching result is passed straight back to this
 * screen's caller.
 */
package org.privevio.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.org.privevio.wordone.R;

import java.util.List;

import org.privevio.adapter.HistoryNoteAdapter;
import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.HistoryNote;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;
import org.privevio.lib.view.EmptyView;

public class NoteHistoryActivity extends BaseActivity implements OnRecyclerViewItemClickListener {
    private DaoManager daoManager;
    private long localId;
    private RecyclerView recyclerNotes;
    private HistoryNoteAdapter historyNoteAdapter;
    private LinearLayoutManager linearLayoutManager;
    private List<HistoryNote> listHistoryNotes;
    private EmptyView emptyView;
    /**
     * Message code for the delayed adapter setup; handleMessage ignores any other code.
     */
    private static final int HISTORYADAPTER
            = 1001;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what==HISTORYADAPTER){
                // This activity is passed twice, once as the context and once as the item click
                // listener, so taps come back to OnItemClick.
                historyNoteAdapter = new HistoryNoteAdapter(listHistoryNotes,NoteHistoryActivity.this,NoteHistoryActivity.this);
                recyclerNotes.setAdapter(historyNoteAdapter);
                disMissLoading();

                // The check runs after the adapter is set, so a null or empty list still gets an
                // adapter. initDatas hides the empty view until this point.
                if(listHistoryNotes==null||listHistoryNotes.size()==0){
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {

    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_note_history);
    }

    @Override
    public void initViews() {
        recyclerNotes = findViewById(R.id.recyclerNotes);
        emptyView = findViewById(R.id.emptyView);
    }

    @Override
    public void initDatas() {
        setTitle(getString(R.string.history_name));
        // The id defaults to 0 when the caller sent no "localId" extra.
        localId = this.getIntent().getLongExtra("localId",0L);
        daoManager = DaoManager.getInstance(this);
        listHistoryNotes = daoManager.getHistoryNotes(localId);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerNotes.setLayoutManager(linearLayoutManager);
        recyclerNotes.setItemAnimator(new DefaultItemAnimator());
        emptyView.setEmptyContent("此笔记暂无历史存档");
        emptyView.setVisibility(View.GONE);

        // The list is already loaded here, but the adapter is attached only after 1000 ms. Until
        // then the list shows nothing and the empty view stays hidden.
        handler.sendEmptyMessageDelayed(HISTORYADAPTER,1000);
    }

    @Override
    public void setDatas() {

    }

    @Override
    public void setListener() {
    }

    @Override
    public void OnItemClick(View v, int position) {
        // position indexes listHistoryNotes directly, the same list the adapter was given. The
        // entry's own id, not the note id, is sent on under "localId".
        intent = new Intent(this, HistoryPerviewActivity.class);
        intent.putExtra("title",listHistoryNotes.get(position).getTitle());
        intent.putExtra("localId",listHistoryNotes.get(position).getId());
        Jump(intent,2009);
    }

    @Override
    public void OnItemLongClick(View v, int position) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 2009 finishing with result 2009 is forwarded. This screen then returns the
        // same code and data to its caller and closes, so both screens close one after the other.
        if (requestCode == 2009 && resultCode == 2009) {
            setResult(2009,data);
            finish();
        }
    }

}
