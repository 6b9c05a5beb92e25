/*
 * Shows the chapters filed under one label as a paged, pull-to-refresh list and keeps that list in
 * step with note changes made elsewhere. Requests go out through getLabelNotes using the shared
 * start offset. onSuccess forwards each response to the main-thread handler, which appends or
 * replaces the page, ends paging on a short page and toggles the empty view. EventBus events
 * update entries, remove them or drop them from listChapters, and each change reaches the adapter
 * through a handler message. A click opens the editor after network and storage-permission checks,
 * or opens a browse preview.
 */
package org.privevio.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;
import com.luck.picture.lib.permissions.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.privevio.adapter.LabelNoteAdapter;
import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.ChapterBean;
import org.privevio.lib.bean.LabelChaptersBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.LabelNoteEnventMsg;
import org.privevio.lib.dao.Note;
import org.privevio.lib.dao.NoteEventModel;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;
import org.privevio.lib.utils.EditUtils;
import org.privevio.lib.utils.HtmlStr;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.NetworkUtils;
import org.privevio.lib.utils.NoteUtils;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.TimeUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.lib.view.EmptyView;
import org.privevio.listener.onLoadMoreListener;
import org.privevio.utils.ChapterUtils;
import org.privevio.utils.PreviewType;

import retrofit2.Response;

public class LabelNotesActivity extends BaseActivity implements OnRecyclerViewItemClickListener,SwipeRefreshLayout.OnRefreshListener {

    /**
     * Message code on which the handler only calls notifyDataSetChanged, after an entry was edited
     * in place or removed by judge.
     */
    private static final int JUDGE = 1001;
    /**
     * Message code sent 100 ms after an entry is removed; arg1 carries the removed index.
     */
    private static final int DELETENOTE = 1004;

    protected LinearLayoutManager linearLayoutManager;
    private RecyclerView recyclerNotes;
    protected SwipeRefreshLayout swipeRefresh;
    private LabelNoteAdapter noteAdapter;
    private EmptyView emptyView;

    /**
     * Offset of the next page. It is reset to 0 by pull refresh, raised by ChapterUtils.NUM on
     * load more, and lowered by one on each single removal so it stays aligned with the server
     * list. Example: with a page size of 20 and two pages loaded, start is 20; one removal makes
     * it 19, so the next load asks from 39.
     */
    private int start = 0;
    /**
     * Index of the last clicked item, read later by jumpEdit once permission is granted; -1 until
     * a click.
     */
    private int selectPos = -1;
    /**
     * True from the moment a load more is scheduled until the handler processes the next page
     * response.
     */
    private boolean loading = false;
    private LabelChaptersBean labelChaptersBean;
    private List<ChapterBean> listChapters;
    /**
     * Set true in initDatas and false in onDestroy, so it is true only while this screen exists.
     */
    public static boolean isLabelNote;
    private int labelId;
    /**
     * Holds the latest delete message; each removal builds a new Message rather than reusing one.
     */
    private Message msg;
    private String title;
    private DaoManager daoManager;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_label_notes);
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
        // Defaults to 0 when the extra is absent; it is both sent with each request and compared
        // against in judge.
        labelId=getIntent().getIntExtra("labelId",0);
        title=getIntent().getStringExtra("title");
        daoManager=DaoManager.getInstance(this);
        if(!StringUtils.isEmpty(title)){
            setTitle(title);
        }
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        isLabelNote = true;
        // Text shown by the empty view when the handler finds the list empty.
        emptyView.setEmptyContent("此标签下暂无归档笔记");
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerNotes.setLayoutManager(linearLayoutManager);
        recyclerNotes.setItemAnimator(new DefaultItemAnimator());

        // The same list object is handed to the adapter, and the code changes it in place and then
        // notifies the adapter, so the field must not be reassigned.
        listChapters = new ArrayList<>();
        noteAdapter = new LabelNoteAdapter(listChapters, this,this);
        recyclerNotes.setAdapter(noteAdapter);
        // Places the refresh spinner between 0 and 200 px from the top.
        swipeRefresh.setProgressViewOffset(false, 0, 200);
        getLabelNotes(LoadingUtils.PAGELOAD);
    }

    /**
     * 请求标签下的笔记
     * @param loadingType
     */
    private void getLabelNotes(int loadingType) {
        // The page size ChapterUtils.NUM is also the full-page check in the handler and the step
        // in onLoading.
        params = new HashMap<String, String>();
        // start is read when the request is built, so callers must set it before calling.
        params.put("start", start + "");
        params.put("num", ChapterUtils.NUM + "");
        params.put("labelId", labelId + "");
        // The response comes back through onSuccess.
        sendParams(apiAskService.labelChapterLists(params), loadingType);
    }

    @Override
    public void setDatas() {
        // Tints the refresh spinner with the current theme color; the null check skips this if the
        // view was not found.
        if (swipeRefresh != null) swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, SharedUtils.getThemeColor(this)));
    }

    /**
     * Created without a Looper, so it runs on the thread that builds the activity; every
     * list-to-adapter update goes through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    // start == 0 marks a first page or a refresh, so old entries are dropped. This
                    // happens even when the response failed, which leaves the empty view showing.
                    if (start == 0) listChapters.clear();
                    labelChaptersBean = (LabelChaptersBean) msg.obj;
                    loading = false;
                    // A true adapter loading flag blocks further load more (onLoading checks
                    // isLoading). Only a full page turns it back off: with NUM at 20, a page of 20
                    // keeps paging open, while 7 items or a failed response ends it.
                    noteAdapter.setLoading(true);
                    if (labelChaptersBean != null && labelChaptersBean.getStateCode() == 0 && labelChaptersBean.getData() != null) {
                        if (labelChaptersBean.getData() != null) {
                            listChapters.addAll(labelChaptersBean.getData());
                            if (labelChaptersBean.getData().size() >= ChapterUtils.NUM)
                                noteAdapter.setLoading(false);
                        }
                    }
                    if (listChapters.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    noteAdapter.notifyDataSetChanged();
                    // Stops the pull-refresh spinner on both success and failure.
                    swipeRefresh.setRefreshing(false);
                    break;
                case JUDGE:
                    noteAdapter.notifyDataSetChanged();
                    break;
                case DELETENOTE:
                    // arg1 holds the index already removed from listChapters by the event handler.
                    if (listChapters.size() == 0) emptyView.setVisibility(View.VISIBLE);
                    // Keeps the page offset aligned after one entry has left the list.
                    start--;
                    noteAdapter.notifyItemRemoved(msg.arg1);
                    // Rebinds every remaining row, because positions after the removed index have
                    // shifted.
                    noteAdapter.notifyItemRangeChanged(0, listChapters.size());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on the main thread, where the adapter reads the list. The list is changed here and the
     * adapter is told through the handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventNote(Object o) {
        if (o instanceof LabelNoteEnventMsg) {
            LabelNoteEnventMsg eventMsg = (LabelNoteEnventMsg) o;
            switch (eventMsg.type) {
                // Only non-null notes are applied.
                case NoteUtils.UPDATE://更新状态
                    if (eventMsg.note != null) updateNote(eventMsg.note);
                    break;
                // Deletion needs noteEvent; note may be null, because getNoteIndex can match on
                // the model alone.
                case NoteUtils.DELETE:
                    if (eventMsg.noteEvent != null) delNote(eventMsg.noteEvent, eventMsg.note);
                    break;
                case NoteUtils.UPDATELABEL:
                    // A label change is handled only for chapters with a positive server id.
                    if(eventMsg.chapterId>0)
                    judge(eventMsg.labelIds, eventMsg.chapterId);
                    break;
            }
        }
    }

    public void updateNote(Note note) {
        if (note != null) {
            // Looks up the entry by the note alone, so model matching is not used here.
            int notePos = getNoteIndex(note, null);
            // A note with no description and no image counts as emptied and leaves this list.
            if (StringUtils.isEmpty(note.getDesc()) && (StringUtils.isEmpty(note.getHtml()) || note.getHtml().indexOf("<img") < 0)) {
                // Removes the entry only if it is present. The delayed DELETENOTE then lowers
                // start and notifies the adapter.
                if (notePos > -1) {
                    listChapters.remove(notePos);
                    msg = new Message();
                    msg.what = DELETENOTE;
                    msg.arg1 = notePos;
                    handler.sendMessageDelayed(msg, 100);
                }
            } else {
                if (notePos > -1) {
                    // The entry is refreshed unless the note's HTML, after HtmlToNoBr, equals both
                    // DaoManager.recordHtml and DaoManager.editAfterHtml.
                    if (!HtmlStr.HtmlToNoBr(note.getHtml()).equals(HtmlStr.HtmlToNoBr(DaoManager.recordHtml))
                            || !HtmlStr.HtmlToNoBr(note.getHtml()).equals(HtmlStr.HtmlToNoBr(DaoManager.editAfterHtml))) {
                        listChapters.get(notePos).setTitle(note.getTitle());
                        listChapters.get(notePos).setUpdateTime(note.getUpdateTime() + "");
                        // Requires getCover() to be non-null. It uses the note image URL with a
                        // 150×150 thumbnail suffix, or the default image when the note has no
                        // image.
                        listChapters.get(notePos).getCover().setImgUrl(note.getNoteImage() != null && note.getNoteImage().getImage() != null ? note.getNoteImage().getImage().getImgUrl() + "?imageView2/1/w/150/h/150" : SharedUtils.getDefalutImg(this));

                        // Tells the adapter about the edited entry.
                        handler.sendEmptyMessage(JUDGE);
                    }
                }
            }
        }
    }

    /**
     * 删除笔记
     *
     * @param noteEventModel
     * @param note
     */
    public void delNote(NoteEventModel noteEventModel, Note note) {
        // When neither the note nor the model matches, nothing changes and no message is sent.
        int notePos = getNoteIndex(note, noteEventModel);
        if (notePos > -1) {
            listChapters.remove(notePos);
            msg = new Message();
            msg.what = DELETENOTE;
            msg.arg1 = notePos;
            handler.sendMessageDelayed(msg, 100);
        }
    }

    /**
     * 得到笔记下标
     *
     * @param note
     * @param model
     * @return
     */
    private int getNoteIndex(Note note, NoteEventModel model) {
        // Returns the first matching index, or -1 when the list is empty or nothing matches.
        int index = -1;
        if (listChapters != null && listChapters.size() > 0) {
            int size = listChapters.size();
            for (int i = 0; i < size; i++) {
                // Because && binds tighter than ||, an entry matches on any of these: a positive
                // server id equal to the note's syncId; a local id equal to the note's id, with no
                // positive check; the model's positive localNoteId equal to the local id; or the
                // model's positive syncId equal to the server id.
                if (note != null && (listChapters.get(i).getId()> 0 && listChapters.get(i).getId() == note.getSyncId() || listChapters.get(i).getLocalId() == note.getId())
                        || (model != null && (model.localNoteId > 0 && model.localNoteId == listChapters.get(i).getLocalId() || model.syncId > 0 && model.syncId == listChapters.get(i).getId()))) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * 判断标签是否还存在，不是删除
     *
     * @param labelIdStr
     */
    private void judge(String labelIdStr, long chapterId) {
        // labelIdStr is a comma-separated list of the labels the chapter now has. Null or empty
        // means no labels, so the entry is removed.
        String[] labelIds=null;
        if(!StringUtils.isEmpty(labelIdStr)){
            labelIds=labelIdStr.split(",");
        }
        boolean isSame = false;
        if(labelIds!=null){
            for (String labelid : labelIds) {
                // Each part must parse as an integer, or valueOf throws NumberFormatException.
                // Example: "3,7" with labelId 7 sets isSame and keeps the entry.
                if (Integer.valueOf(labelid).intValue() == labelId) {
                    isSame = true;
                    break;
                }
            }
        }
        // Removes the first entry with this chapter id and lowers start. JUDGE is sent even when
        // no entry matched.
        if (!isSame) {
            int size=listChapters.size();
            for (int i=0;i<size;i++) {
                if (listChapters.get(i).getId() == chapterId) {
                    listChapters.remove(i);
                    start--;
                    break;
                }
            }
            handler.sendEmptyMessage(JUDGE);
        }
    }

    @Override
    public void setListener() {
        swipeRefresh.setOnRefreshListener(this);
        recyclerNotes.addOnScrollListener(new onLoadMoreListener(){

            @Override
            protected void onLoading(int countItem, int lastItem) {
                // Both flags stop a second request while one is pending or paging has ended.
                // loading is set before the delay, so no second task is posted meanwhile.
                if (!loading && !noteAdapter.isLoading() && UserContants.userBean != null) {
                    // Load more runs only when UserContants.userBean is set.
                    loading = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The offset is advanced inside the delayed task, just before the
                            // request. Example: 0 becomes ChapterUtils.NUM for the second page.
                            start += ChapterUtils.NUM;
                            getLabelNotes(LoadingUtils.NOLOAD);
                        }
                    }, 300);
                }
            }
        });
    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        // The base class handles the response first.
        super.onSuccess(response, loadingType);
        // This local message shadows the field msg.
        Message msg = new Message();
        if (response.body() instanceof LabelChaptersBean) {
            // Bodies of any other type keep what at 0, which the handler's default case ignores.
            msg.what = 1;
        }
        msg.obj = response.body();
        handler.sendMessage(msg);
    }

    @Override
    public void Refresh() {
        // Reloads from the current start without resetting it, using PAGELOAD.
        getLabelNotes(LoadingUtils.PAGELOAD);
    }

    @Override
    public void OnItemClick(View view, int position) {
        // Stored because jumpEdit runs later, from the permission callback, and reads it then.
        selectPos=position;
        // Editable entries need network access and storage permission before the editor opens. All
        // other entries open a browse preview by chapter id.
        if(EditUtils.isEdit(listChapters.get(position))){
            if (!NetworkUtils.isNetworkConnected(this)){
                // Returns with only selectPos changed.
                showFail("请保持网络畅通！");
                return;
            }
            initPermissions();
        }else{
            intent = new Intent(this, WebPreviewActivity.class);
            intent.putExtra("title", listChapters.get(position).getTitle());
            intent.putExtra("type", PreviewType.BROWSE);
            intent.putExtra("chapterId", listChapters.get(position).getId());
            Jump(intent);
        }
    }

    @Override
    public void OnItemLongClick(View view, int position) {
    }

    @Override
    public void onRefresh() {
        // After 500 ms, start is reset inside the task so that the handler clears the list when
        // the first page arrives; the loading flag is not touched here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start = 0;
                getLabelNotes(LoadingUtils.NOLOAD);
            }
        }, 500);
    }

    @Override
    public void onClick(View view) {
    }

    /**  动态权限 **/
    protected void initPermissions() {
        // Asks for both storage permissions; RxPermissions emits true only when all of them are
        // granted.
        new RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (aBoolean) {
                            jumpEdit();
                        } else {
                            // A denial shows a toast and leaves the screen unchanged; onError is
                            // ignored.
                            ToastUtils.show(LabelNotesActivity.this, "授权被拒绝");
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
        // Records the chapter's local and server ids in history before opening the editor. It
        // relies on selectPos still pointing at the clicked entry.
        daoManager.saveHistoryNote(listChapters.get(selectPos).getLocalId(), listChapters.get(selectPos).getId());
        intent = new Intent(this, EditorActivity.class);
        intent.putExtra("chapterId", listChapters.get(selectPos).getId());
        intent.putExtra("localNoteId",listChapters.get(selectPos).getLocalId());
        Jump(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag and unregisters so no more events reach this finished screen, and drops
        // its pending refresh, load-more and delete work.
        isLabelNote = false;
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
    }

}
