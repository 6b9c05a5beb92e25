/*
 * Lists the notes that match a keyword passed in the launching intent and opens the one the user
 * taps. initDatas reads the "keyWord" and "contentsId" extras, gets matches from
 * DaoManager.searchNotes and hands that same list to SearchNoteAdapter, showing the empty view
 * when nothing matched. Taps arrive through OnItemClick, which drops further taps for two seconds
 * by way of a delayed handler message. A tapped note then either opens a browse preview or, if
 * editable, passes a network check and a storage permission request before jumpEdit opens the
 * editor. selectPos carries the tapped position across that asynchronous request.
 */
package org.privevio.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;
import com.luck.picture.lib.permissions.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.privevio.adapter.SearchNoteAdapter;
import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.Note;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;
import org.privevio.lib.utils.EditUtils;
import org.privevio.lib.utils.NetworkUtils;
import org.privevio.lib.view.EmptyView;
import org.privevio.utils.PreviewType;

public class SearchNotesActivity extends BaseActivity implements OnRecyclerViewItemClickListener{

    private long contentsId;
    private String keyWord;
    private DaoManager daoManager;
    private RecyclerView recyclerNotes;
    protected LinearLayoutManager linearLayoutManager;
    private EmptyView emptyView;
    private List<Note> listNotes;
    private SearchNoteAdapter searchNoteAdapter;
    /**
     * Set by an accepted tap and cleared only by the delayed CLICKITEM message, so while true
     * every tap is ignored.
     */
    private boolean isItemClick = false;
    /**
     * Stays -1 until the first accepted tap; the permission callback opens the editor only when it
     * is above -1.
     */
    private int selectPos = -1;

    private static final int CLICKITEM = 1001;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the activity; its one job is resetting isItemClick.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case CLICKITEM:
                    isItemClick = false;
                    break;
            }
        }
    };
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_search_notes);
    }

    @Override
    public void initViews() {
        emptyView = findViewById(R.id.emptyView);
        recyclerNotes = findViewById(R.id.recyclerNotes);
        // Starts hidden; initDatas makes it visible only when the search returns no notes.
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void initDatas() {
        keyWord = getIntent().getStringExtra("keyWord");
        // Falls back to 1 when the intent has no contentsId extra; a missing keyword still goes to
        // searchNotes, and only the title is skipped.
        contentsId = getIntent().getLongExtra("contentsId",1L);
        daoManager = DaoManager.getInstance(this);
        if (!StringUtils.isEmpty(keyWord)) {
            setTitle(keyWord);
        }

        emptyView.setEmptyContent("没有匹配到相关笔记");
        linearLayoutManager=new LinearLayoutManager(this);
        recyclerNotes.setLayoutManager(linearLayoutManager);
        recyclerNotes.setItemAnimator(new DefaultItemAnimator());
        listNotes = daoManager.searchNotes(keyWord,contentsId);
        // A null result becomes an empty list, so the adapter and the size check below never see
        // null.
        if (listNotes == null)
            listNotes = new ArrayList<>();
        // The adapter shares this list instance, so a position reported by a tap indexes the same
        // notes in listNotes.
        searchNoteAdapter = new SearchNoteAdapter(listNotes,this, this);
        recyclerNotes.setAdapter(searchNoteAdapter);
        if (listNotes.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setDatas() {

    }

    @Override
    public void setListener() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void OnItemClick(View view, int position) {
        if (isItemClick) {
            return;
        }
        isItemClick = true;
        // Example: an accepted tap at 0 ms blocks a tap at 1500 ms; a tap at 2100 ms is handled
        // again.
        handler.sendEmptyMessageDelayed(CLICKITEM, 2000);
        // Stored before the permission request because its result comes back later, in onNext.
        selectPos = position;
        // Editable notes need a connection and storage permissions before the editor opens. Other
        // notes go to WebPreviewActivity as PreviewType.BROWSE.
        if (EditUtils.isEdit(listNotes.get(position))) {
            if (!NetworkUtils.isNetworkConnected(this)) {
                showFail("请保持网络畅通！");
                // Returns with isItemClick still set, so taps stay blocked for the rest of the two
                // seconds even though nothing opened.
                return;
            }
            initPermissions();
        } else {
            intent = new Intent(this,WebPreviewActivity.class);
            intent.putExtra("title",listNotes.get(position).getTitle());
            intent.putExtra("type",PreviewType.BROWSE);
            // chapterId is sent only for a positive sync id, while localId is always sent.
            if (listNotes.get(position).getSyncId() > 0)
                intent.putExtra("chapterId",listNotes.get(position).getSyncId());
            intent.putExtra("localId",listNotes.get(position).getId());
            Jump(intent);
        }
    }

    /**
     * RxPermissions emits one Boolean for the whole request, true only when both storage
     * permissions are granted.
     */
    protected void initPermissions() {
        RxPermissions rxPermission = new RxPermissions(this);
        rxPermission.request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (aBoolean) {
                            if (selectPos > -1) {
                                jumpEdit();
                            }
                        } else {
                            ToastUtils.show(SearchNotesActivity.this, "授权被拒绝");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void jumpEdit() {
        // Records the note in history before the editor opens, using the id and sync id of the
        // note at selectPos.
        daoManager.saveHistoryNote(listNotes.get(selectPos).getId(),listNotes.get(selectPos).getSyncId());
        intent = new Intent(this, EditorActivity.class);
        // Unlike the preview path, the editor always receives the sync id as chapterId, even when
        // it is zero.
        intent.putExtra("chapterId", listNotes.get(selectPos).getSyncId());
        intent.putExtra("localNoteId", listNotes.get(selectPos).getId());
        Jump(intent);
    }

    @Override
    public void OnItemLongClick(View view, int position) {

    }
}
