/*
 * Shows the signed-in user's note list in a RecyclerView, merging server pages with unsynced local
 * notes from the DAO and keeping the list in step with save, sync, move, delete, rename and
 * history-restore results. Network callbacks and the public note methods change listChapters, then
 * post codes to the handler, which runs the matching adapter notifications on the thread that
 * built the fragment. Rows below topIndex stay in place; new or edited notes go to topIndex, and
 * adapter positions are list index plus one. Paging uses the inherited start offset, which the
 * load-more, refresh, failure and delete paths each adjust.
 */
package org.privevio.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;
import com.luck.picture.lib.permissions.RxPermissions;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.privevio.activity.EditorActivity;
import org.privevio.activity.FileListsActivity;
import org.privevio.activity.HomeActivity;
import org.privevio.activity.NoteHistoryActivity;
import org.privevio.activity.WebPreviewActivity;
import org.privevio.adapter.NoteAdapter;
import org.privevio.lib.bean.ChapterBean;
import org.privevio.lib.bean.ChapterDelBean;
import org.privevio.lib.bean.ChapterRenameBean;
import org.privevio.lib.bean.ChaptersBean;
import org.privevio.lib.bean.ImagesBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.HistoryNote;
import org.privevio.lib.dao.Note;
import org.privevio.lib.dao.NoteEventModel;
import org.privevio.lib.dialog.UpNewDialog;
import org.privevio.lib.listener.UpListener;
import org.privevio.lib.utils.EditUtils;
import org.privevio.lib.utils.HtmlStr;
import org.privevio.lib.utils.InstallUtils;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.NetworkUtils;
import org.privevio.lib.utils.NoteUtils;
import org.privevio.lib.utils.QiniuUtils;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.TimeUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.listener.OnNoteMoreListener;
import org.privevio.listener.onLoadMoreListener;
import org.privevio.utils.ChapterUtils;
import org.privevio.utils.PreviewType;
import org.privevio.view.NoteMoreView;

import retrofit2.Response;

public class NoteFragment extends HomeFragment implements OnNoteMoreListener, UpListener {

    /**
     * Built over listChapters itself, so every change to that list must be followed by a notify
     * call for the adapter to see it.
     */
    private NoteAdapter noteAdapter;
    /**
     * Last list response taken from a handler message; it is replaced on each one.
     */
    private ChaptersBean chaptersBean;
    /**
     * Rows for the adapter. Indices 0 and 1 are kept on user change and cannot be deleted from the
     * action bar; the rest are server chapters and local-only notes.
     */
    private List<ChapterBean> listChapters;
    private RecyclerView recyclerNotes;
    private DaoManager daoManager;
    /**
     * History entry picked in the history screen; the RECOVERYNOTE message reads it.
     */
    private long historyLocalId;

    private NoteMoreView noteMoreView;

    /**
     * Handed to the adapter when action mode ends, then reset to 0; set to 1 when the selected row
     * was moved to the top or deleted.
     */
    private int ActionModeType = 0;

    /**
     * True from the moment a load-more is scheduled until its response or failure arrives, so
     * scrolling cannot queue a second page.
     */
    private boolean loading = false;
    /**
     * Index into listChapters of the row under edit, or -1 when none.
     */
    private int selectPos = -1;
    /**
     * List index where new and updated notes are placed; the matching adapter position is topIndex
     * + 1.
     */
    private int topIndex = 2;

    /**
     * Names the last request sent so onFailure can tell list and rename failures from others.
     */
    private String apiName = "";

    private static final int ADDNOTE = 1001;
    private static final int SAVENOTE = 1002;
    private static final int UPDATENOTE = 1003;
    private static final int DELETENOTE = 1004;
    private static final int NOTWORK = 1005;
    private static final int ITEMNOTE = 1006;
    /**
     * Static, so it is shared by every instance; set on a tap and cleared by ITEMNOTE two seconds
     * later to drop repeated taps.
     */
    public static boolean itemOnCilck = false;

    private Message msg;
    private ChapterRenameBean chapterRenameBean;
    private ChapterDelBean chapterDelBean;
    private UpNewDialog upNewDialog;
    /**
     * Lets the upgrade dialog appear only for the first list response handled; it is cleared after
     * any list response.
     */
    private boolean upgradebool = true;
    /**
     * Local note whose history screen is open; the RECOVERYNOTE message uses it and then clears
     * it.
     */
    private Note hnoteModel;
    /**
     * Used three ways: as the request code for the history screen, as the result code it must
     * return, and as a handler message code.
     */
    protected static final int RECOVERYNOTE = 2009;
    /**
     * Bound to the Looper of the thread that constructs the fragment, so all list and adapter work
     * in handleMessage runs there. Codes 1, 2 and 3 carry list, delete and rename responses from
     * onSuccess; the rest are posted by this class.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    // The first page replaces the list, so pull-to-refresh and user change start
                    // from an empty list.
                    if (start == 0) {
                        listChapters.clear();
                    }
                    chaptersBean = (ChaptersBean) msg.obj;
                    loading = false;
                    // The adapter flag is set to true here and made false again only when a full
                    // page of NUM items arrives; while it stays true, the scroll listener loads no
                    // more pages.
                    noteAdapter.setLoading(true);
                    if (chaptersBean != null && chaptersBean.getStateCode() == 0) {
                        if (chaptersBean.getData() != null) {
                            if (chaptersBean.getData().getChapters() != null) {
                                noteAdapter.setMsgNum(chaptersBean.getData().getMsgNum());
                                if (chaptersBean.getData().getChapters().size() >= ChapterUtils.NUM) {
                                    noteAdapter.setLoading(false);
                                }
                                // On the first page only, and only if it has at least 12 chapters
                                // and the upgrade flag is 1.
                                if (start == 0 && chaptersBean.getData().getChapters().size() >= 12 && UserContants.upgrade == 1 && upgradebool) {
                                    upNewDialog.show();
                                }
                                // Order matters: overlap with rows already shown is trimmed first,
                                // then local unsynced notes are merged into what remains.
                                goRepeat(chaptersBean.getData().getChapters());
                                listChapters.addAll(testingNoSync(chaptersBean.getData().getChapters()));
                            }
                        }
                    }
                    upgradebool = false;
                    noteAdapter.notifyDataSetChanged();
                    swipeRefresh.setRefreshing(false);
                    break;
                case NOTWORK:
                    // Rolls start back after a failed call, floored at 0. For a list of NUM + 12
                    // rows, start becomes 10.
                    start = listChapters.size() - ChapterUtils.NUM - 2 > 0 ? (listChapters.size() - ChapterUtils.NUM - 2) : 0;
                    loading = false;
                    swipeRefresh.setRefreshing(false);
                    break;
                case DELETENOTE:
                    try {
                        // One less server row is shown, so the paging offset moves back by one to
                        // keep the next page aligned.
                        start--;
                        // The row has already been removed from listChapters by the caller; only
                        // the adapter is told here, shifted by one for the adapter's leading row.
                        noteAdapter.notifyItemRemoved(msg.arg1 + 1);
                        noteAdapter.notifyItemRangeChanged(1, listChapters.size());
                    } catch (Exception ex) {

                    }
                    break;
                case ADDNOTE:
                    ChapterBean chapterBean = (ChapterBean) msg.obj;
                    if (chapterBean == null) return;
                    listChapters.add(topIndex, chapterBean);
                    noteAdapter.notifyItemInserted(topIndex + 1);
                    recyclerNotes.scrollToPosition(0);
                    // Rebinds every row from the insert point down, so rows showing their position
                    // are redrawn.
                    noteAdapter.notifyItemRangeChanged(topIndex + 1, listChapters.size() - topIndex);
                    break;
                case SAVENOTE:
                    int pos = msg.arg1;
                    // The caller has already moved the row in listChapters; this only animates it
                    // from its old adapter position to the top slot.
                    noteAdapter.notifyItemMoved(pos + 1, topIndex + 1);
                    recyclerNotes.scrollToPosition(0);
                    noteAdapter.notifyItemRangeChanged(topIndex + 1, listChapters.size() - topIndex);
                    break;
                case UPDATENOTE:
                    if (noteAdapter != null) noteAdapter.notifyDataSetChanged();
                    break;
                case ITEMNOTE:
                    itemOnCilck = false;
                    break;
                case 2:
                    chapterDelBean = (ChapterDelBean) msg.obj;
                    if (chapterDelBean != null) {
                        ToastUtils.show(getActivity(), chapterDelBean.getMsg());
                        if (chapterDelBean.getStateCode() == 0) {
                            // Only a successful server delete goes on to the local delete event.
                            sendDelNote();
                        }
                    }
                    break;
                case 3:
                    chapterRenameBean = (ChapterRenameBean) msg.obj;
                    if (chapterRenameBean != null) {
                        ToastUtils.show(getActivity(), chapterRenameBean.getMsg());
                        if (chapterRenameBean.getStateCode() == 0) {
                            // The new title is written to the local database first, then the row
                            // is updated and moved up, and action mode is closed.
                            daoManager.setNoteTitle(chapterRenameBean.getData().getTitle(), chapterRenameBean.getData().getId());
                            renameChapter();
                            onCancelEdit();
                        }
                    }
                    break;
                case RECOVERYNOTE:
                    // Restores the chosen history entry into the note picked in onNoteHistory,
                    // then posts a SAVE event with the restored html so other listeners handle it
                    // like a save.
                    HistoryNote historyNote = daoManager.findHistoryNote(historyLocalId);
                    if (historyNote != null && hnoteModel != null) {
                        daoManager.recoveryNote(historyNote, hnoteModel);
                        NoteEventModel event = new NoteEventModel();
                        event.type = NoteUtils.SAVE;
                        event.html = historyNote.getHtml();
                        event.goBack = 1;
                        event.localNoteId = hnoteModel.getId();
                        EventBus.getDefault().post(event);
                    }
                    hnoteModel = null;
                    break;
            }
        }
    };

    /**
     * Stamps the selected row with the new title and the time from QiniuUtils.getTime(). If the
     * row is already at topIndex it is only redrawn. Otherwise it is copied to topIndex and the
     * old copy removed; the insert shifts that copy down one place. For selectPos 5: insert at 2,
     * remove index 6, and adapter positions 6 to 3 are animated.
     */
    private void renameChapter() {
        listChapters.get(selectPos).setTitle(chapterRenameBean.getData().getTitle());
        listChapters.get(selectPos).setUpdateTime(TimeUtils.timestampToDate(QiniuUtils.getTime()));
        if (selectPos == topIndex) {
            handler.sendEmptyMessage(UPDATENOTE);
            return;
        } else {
            ActionModeType = 1;
            listChapters.add(topIndex, listChapters.get(selectPos));
            listChapters.remove(selectPos + 1);
            msg = new Message();
            msg.what = SAVENOTE;
            msg.arg1 = selectPos;
            handler.sendMessageDelayed(msg, 100);
        }
    }

    /**
     * Drops leading items of a new page that the list already shows, which happens when rows are
     * deleted or start is rolled back between pages. The list is searched from the end for the
     * page's first id; a match at index i means the last allSize - i rows repeat. For a 10-row
     * list whose index 8 matches, the first 2 items are removed. When nothing matches, or the list
     * is empty, the page is kept whole.
     */
    private void goRepeat(List<ChapterBean> rebeatList) {
        if (rebeatList.size() <= 0) return;
        int allSize = listChapters.size();
        int repeat = 0;
        for (int i = allSize - 1; i >= 0; i--) {
            if (rebeatList.get(0).getId() == listChapters.get(i).getId()) {
                repeat = allSize - i;
                break;
            }
        }
        for (int k = 0; k < repeat; k++) {
            rebeatList.remove(0);
        }
    }

    /**
     * Merges unsynced local notes (contents 1) into a server page, going through the notes from
     * last to first. A note that has a sync id changes its matching chapter: a note with no desc
     * and no image is hidden if the server time is no more than NOTETIMEDIFF ahead; any other note
     * has its local title and cover shown and is marked unsynced. A note never synced is added
     * only on the first page, and only if it has a desc or an image.
     */
    private List<ChapterBean> testingNoSync(List<ChapterBean> chapterBeans) {
        List<Note> notes = daoManager.getUserNoSyncNotes(1L);
        int noteSize = 0;
        int chaptersSize = 0;
        if (notes != null) {
            noteSize = notes.size();
            for (int i = noteSize - 1; i >= 0; i--) {
                if (notes.get(i).getSyncId() != 0) {
                    chaptersSize = chapterBeans.size();
                    for (int j = 0; j < chaptersSize; j++) {
                        if (chapterBeans.get(j).getId() == notes.get(i).getSyncId()) {
                            String html = !StringUtils.isEmpty(notes.get(i).getHtml()) ? notes.get(i).getHtml() : "";
                            if (StringUtils.isEmpty(notes.get(i).getDesc()) && html.indexOf("<img") < 0) {
                                // Server update time minus local update time, both as timestamps,
                                // is compared with NOTETIMEDIFF.
                                if (TimeUtils.dateToTimestamp(chapterBeans.get(j).getUpdateTime()) - notes.get(i).getUpdateTime() <= ChapterUtils.NOTETIMEDIFF) {
                                    chapterBeans.remove(j);
                                }
                            } else {
                                chapterBeans.get(j).setSync(false);
                                chapterBeans.get(j).setTitle(notes.get(i).getTitle());
                                if (notes.get(i).getNoteImage() != null) {
                                    if (notes.get(i).getNoteImage().getImage() != null) {
                                        // A remote cover url gets the fixed thumbnail query
                                        // appended, as in the other places that set a remote
                                        // cover.
                                        chapterBeans.get(j).getCover().setImgUrl(notes.get(i).getNoteImage().getImage().getImgUrl() + "?imageView2/1/w/150/h/150");
                                    }
                                } else {
                                    chapterBeans.get(j).getCover().setImgUrl(SharedUtils.getDefalutImg(getActivity()));
                                }
                            }
                            break;
                        }
                    }
                } else {
                    if (start == 0) {
                        String html = !StringUtils.isEmpty(notes.get(i).getHtml()) ? notes.get(i).getHtml() : "";
                        if (!StringUtils.isEmpty(notes.get(i).getDesc()) || html.indexOf("<img") > -1) {
                            ChapterBean bean = new ChapterBean();
                            // Id 0 marks a row with no server copy; the localId set below is what
                            // links it back to its note.
                            bean.setId(0);
                            bean.setTitle(notes.get(i).getTitle());
                            bean.setUpdateTime(TimeUtils.timestampToDate(notes.get(i).getUpdateTime()));
                            bean.setCreateTime(TimeUtils.timestampToDate(notes.get(i).getUpdateTime()));
                            bean.setType(0);
                            bean.setTop(0);
                            bean.setSync(false);
                            if (UserContants.userBean != null) {
                                bean.setQqUserId(UserContants.userBean.getId());
                                bean.setWxUserId(UserContants.userBean.getId());
                                bean.setUserId(UserContants.userBean.getId());
                            }
                            bean.setLocalId(notes.get(i).getId());
                            ImagesBean coverBean = new ImagesBean();
                            if (notes.get(i).getNoteImage() != null) {
                                if (notes.get(i).getNoteImage().getImage() != null) {
                                    coverBean.setImgUrl(notes.get(i).getNoteImage().getImage().getImgUrl());
                                } else if (notes.get(i).getNoteImage().getLocalImage() != null) {
                                    coverBean.setImgUrl(notes.get(i).getNoteImage().getLocalImage().getImgUrl());
                                } else {
                                    coverBean.setImgUrl(SharedUtils.getDefalutImg(getActivity()));
                                }
                            } else {
                                coverBean.setImgUrl(SharedUtils.getDefalutImg(getActivity()));
                            }
                            bean.setCover(coverBean);
                            // Each row goes in at topIndex, and the notes are walked in reverse.
                            // So the first note in the DAO list is inserted last and ends up at
                            // topIndex, with the others in DAO order after it.
                            chapterBeans.add(topIndex, bean);
                        }
                    }
                }
            }
        }
        return chapterBeans;
    }

    @Override
    public void setDatas() {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void setContentView() {
        // Layout the base class inflates; initViews then finds the list and refresh views in it.
        layout = R.layout.fragment_note;
    }

    @Override
    public void initViews() {
        recyclerNotes = (RecyclerView) view.findViewById(R.id.recyclerNotes);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        noteMoreView = new NoteMoreView(getActivity());
        // Both popups are built once here and reused; setListener attaches their callbacks.
        upNewDialog = new UpNewDialog(getActivity());
    }

    @Override
    public void initDatas() {
        // The base setup runs first; the first page is then requested with a full-page loading
        // indicator.
        super.initDatas();
        daoManager = DaoManager.getInstance(getActivity());
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerNotes.setLayoutManager(linearLayoutManager);//线性布局
        recyclerNotes.setItemAnimator(new DefaultItemAnimator());

        listChapters = new ArrayList<>();
        noteAdapter = new NoteAdapter(listChapters, getActivity(), this);
        recyclerNotes.setAdapter(noteAdapter);
        swipeRefresh.setProgressViewOffset(false, 0, 200);
        getNotes(LoadingUtils.PAGELOAD);
    }

    @Override
    public void setListener() {
        noteMoreView.setNoteMoreListener(this);
        swipeRefresh.setOnRefreshListener(this);
        upNewDialog.setUpListener(this);
        // Paging listener. It does nothing while a page is pending, when the last page was short,
        // or when no user is signed in.
        recyclerNotes.addOnScrollListener(new onLoadMoreListener() {
            @Override
            protected void onLoading(int countItem, int lastItem) {
                if (loading || noteAdapter.isLoading() || UserContants.userBean == null)
                    return;
                // Set before the delay, so no second task is posted meanwhile.
                loading = true;
                // After 300 ms, start moves on by one page and the next page is fetched without a
                // blocking indicator.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        start += ChapterUtils.NUM;
                        getNotes(LoadingUtils.NOLOAD);
                    }
                }, 300);
            }
        });
    }

    @Override
    public void ResumeDatas() {
        // Only a user change reloads the list: rows from index 2 on are dropped and paging starts
        // again from 0.
        if (isChangeUser()) {
            removeChapters(2);
            noteAdapter.notifyDataSetChanged();
            start = 0;
            getNotes(LoadingUtils.PAGELOAD);
        }
    }

    /**
     * Removes every row from removeStart to the end, always removing at the same index as later
     * rows shift down. If removeStart is past the end, it does nothing.
     */
    private void removeChapters(int removeStart) {
        int listSize = listChapters.size();
        for (int i = removeStart; i < listSize; i++) {
            listChapters.remove(removeStart);
        }
    }

    /**
     * Builds the paging query from the inherited order and start values. The extra "sys" key is
     * sent only for the first page. apiName is set so that a failure of this call rolls back
     * start.
     */
    private void getNotes(int loadingType) {
        params = new HashMap<>();
        params.put("order", order);
        params.put("start", start + "");
        params.put("num", ChapterUtils.NUM + "");
        params.put("contentsId", "1");
        if (start == 0) {
            params.put("sys", "1");
        }
        apiName = "getChapters";
        sendParams(apiAskService.getChapters(params), loadingType);
    }

    @Override
    public void OnItemClick(View view, int pos) {
        Log.e("OnItemClick", pos + "");
        // Taps are ignored while a note is being created or for two seconds after an earlier tap.
        if (HomeActivity.createNote || itemOnCilck)
            return;
        // Editable rows are either selected (in action mode) or opened in the editor after a
        // network check and a storage permission request; other rows open read-only in the web
        // preview.
        if (EditUtils.isEdit(listChapters.get(pos))) {
            selectPos = pos;
            if (HomeActivity.isActionMode) {
                Log.e("selectPos", selectPos + "");
                noteAdapter.setEdit(true, selectPos, 0);
            } else {
                if (!NetworkUtils.isNetworkConnected(getActivity())) {
                    showFail("请保持网络畅通！");
                    return;
                }
                itemOnCilck = true;
                handler.sendEmptyMessageDelayed(ITEMNOTE, 2000);
                initPermissions();
            }
        } else {
            itemOnCilck = true;
            handler.sendEmptyMessageDelayed(ITEMNOTE, 2000);
            intent = new Intent(getActivity(), WebPreviewActivity.class);
            intent.putExtra("title", listChapters.get(pos).getTitle());
            intent.putExtra("type", PreviewType.BROWSE);
            intent.putExtra("chapterId", listChapters.get(pos).getId());
            Jump(intent);
        }
    }

    @Override
    public void OnItemLongClick(View view, int pos) {
        // Only editable rows can start action mode; a long press while it is already on just moves
        // the selection.
        if (!EditUtils.isEdit(listChapters.get(pos))) return;
        selectPos = pos;
        noteAdapter.setEdit(true, selectPos, 0);
        if (HomeActivity.isActionMode) return;
        HomeActivity.isActionMode = true;
        // The fragment is the ActionMode callback, so the menu handlers below drive the selected
        // row.
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);
        msg = new Message();
        // The body type picks the handler code; any other body goes out with code 0, which the
        // handler's switch does not handle.
        if (response.body() instanceof ChaptersBean) {
            msg.what = 1;
        } else if (response.body() instanceof ChapterDelBean) {
            msg.what = 2;
        } else if (response.body() instanceof ChapterRenameBean) {
            msg.what = 3;
        }
        msg.obj = response.body();
        handler.sendMessage(msg);
    }

    @Override
    public void Refresh() {
        // Reloads with the current start rather than resetting it.
        getNotes(LoadingUtils.PAGELOAD);
    }

    @Override
    public void onRefresh() {
        // The 500 ms delay lets the refresh spinner show before the first page is requested again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start = 0;
                getNotes(LoadingUtils.NOLOAD);
            }
        }, 500);
    }

    //保存成功后更新
    public void updateSuccessNote(long localId) {

        // Can run before initDatas, so the DAO is fetched on demand here.
        if (daoManager == null) daoManager = DaoManager.getInstance(getActivity());

        Note note = daoManager.findNote(localId);

        if (note == null || listChapters == null) return;

        // Until both the note and its files are synced, the row is only redrawn, with no change to
        // its data.
        if (note.getSyncStatus() == 0 || note.getFiles().getSyncStatus() == 0) {
            handler.sendEmptyMessageDelayed(UPDATENOTE, 200);
            return;
        }

        int chaptersSize = listChapters.size();

        for (int i = 0; i < chaptersSize; i++) {
            // A row matches by local id, or by sync id once the note has one. Only the first match
            // is updated.
            if (listChapters.get(i).getLocalId() == localId || (note.getSyncId() > 0 && listChapters.get(i).getId() == note.getSyncId())) {
                if (note.getSyncId() > 0) {
                    //更新syncId
                    listChapters.get(i).setId(note.getSyncId());
                }
                // Update time is taken from the note only when the row changes from unsynced to
                // synced.
                if (!listChapters.get(i).isSync()) {
                    listChapters.get(i).setSync(true);
                    listChapters.get(i).setUpdateTime(TimeUtils.timestampToDate(note.getUpdateTime()));
                }
                handler.sendEmptyMessageDelayed(UPDATENOTE, 200);
                break;
            }
        }
    }

    /**
     * Removes a row whose note has moved to another contents, since this list shows contents 1
     * only. A move within contents 1 leaves the row alone.
     */
    public void moveNote(NoteEventModel event) {
        if (event == null) return;
        int chaptersSize = listChapters.size();
        for (int i = 0; i < chaptersSize; i++) {
            if ((event.localNoteId > 0 && listChapters.get(i).getLocalId() == event.localNoteId) || (listChapters.get(i).getId() > 0 && listChapters.get(i).getId() == event.syncId)) {
                if (event.contentsId != 1) {
                    listChapters.remove(i);
                    msg = new Message();
                    msg.what = DELETENOTE;
                    msg.arg1 = i;
                    handler.sendMessageDelayed(msg, 100);
                }
                break;
            }
        }
    }

    /**
     * Marks the matching row as unsynced and redraws the list, for a note whose upload failed.
     */
    public void updateFailNote(long localId, long synId) {
        if (listChapters == null) return;
        int chaptersSize = listChapters.size();
        for (int i = 0; i < chaptersSize; i++) {
            if (listChapters.get(i).getLocalId() == localId || (synId > 0 && listChapters.get(i).getId() == synId)) {
                listChapters.get(i).setSync(false);
                handler.sendEmptyMessageDelayed(UPDATENOTE, 200);
                break;
            }
        }
    }

    /**
     * Adds a server chapter at topIndex after 100 ms, unless a row with the same id is already
     * listed.
     */
    public void addNote(ChapterBean chapterBean) {
        if (getNoteIndex(null, null, chapterBean) < 0 && listChapters != null) {
            msg = new Message();
            msg.what = ADDNOTE;
            msg.obj = chapterBean;
            handler.sendMessageDelayed(msg, 100);
        }
    }

    /**
     * The row is removed at once; the handler animates its removal 100 ms later.
     */
    public void delNote(NoteEventModel event, Note note) {
        int noteIndex = getNoteIndex(note, event, null);
        if (noteIndex > -1) {
            listChapters.remove(noteIndex);
            msg = new Message();
            msg.what = DELETENOTE;
            msg.arg1 = noteIndex;
            handler.sendMessageDelayed(msg, 100);
        }
    }

    /**
     * Runs once both the note and its files are synced. It refreshes the row's id, title, time and
     * cover, then moves the row to topIndex just as renameChapter does.
     */
    public void syncSuccessNote(Note note) {
        if (note == null) return;
        if (note.getSyncStatus() == 0 || note.getFiles().getSyncStatus() == 0)
            return;
        int noteIndex = getNoteIndex(note, null, null);
        if (noteIndex > -1) {
            //更新syncId
            if (note.getSyncId() > 0) {
                listChapters.get(noteIndex).setId(note.getSyncId());
            }
            listChapters.get(noteIndex).setTitle(note.getTitle());
            listChapters.get(noteIndex).setUpdateTime(TimeUtils.timestampToDate(note.getUpdateTime()));
            listChapters.get(noteIndex).getCover().setImgUrl(note.getNoteImage() != null && note.getNoteImage().getImage() != null ? note.getNoteImage().getImage().getImgUrl() + "?imageView2/1/w/150/h/150" : SharedUtils.getDefalutImg(getActivity()));
            listChapters.get(noteIndex).setSync(true);
            if (noteIndex == topIndex) {
                handler.sendEmptyMessage(UPDATENOTE);
                return;
            }
            listChapters.add(topIndex, listChapters.get(noteIndex));
            listChapters.remove(noteIndex + 1);
            msg = new Message();
            msg.what = SAVENOTE;
            msg.arg1 = noteIndex;
            handler.sendMessageDelayed(msg, 100);
        }

    }

    public void updateNote(Note note) {
        if (note == null) return;
        int noteIndex = getNoteIndex(note, null, null);
        // A note with no desc and no image in its html is removed from the list. This is the same
        // rule the list merge uses to hide local notes.
        if (StringUtils.isEmpty(note.getDesc()) && (StringUtils.isEmpty(note.getHtml()) || note.getHtml().indexOf("<img") < 0)) {
            if (noteIndex > -1) {
                listChapters.remove(noteIndex);
                msg = new Message();
                msg.what = DELETENOTE;
                msg.arg1 = noteIndex;
                handler.sendMessageDelayed(msg, 100);
            }
        } else {
            if (noteIndex > -1) {
                // The row is changed only if the html, with line breaks removed, differs from at
                // least one of the two html values the DAO kept; if it equals both, nothing
                // changes.
                if (!HtmlStr.HtmlToNoBr(note.getHtml()).equals(HtmlStr.HtmlToNoBr(DaoManager.recordHtml)) || !HtmlStr.HtmlToNoBr(note.getHtml()).equals(HtmlStr.HtmlToNoBr(DaoManager.editAfterHtml))) {
                    listChapters.get(noteIndex).setTitle(note.getTitle());
                    listChapters.get(noteIndex).setUpdateTime(TimeUtils.timestampToDate(note.getUpdateTime()));
                    listChapters.get(noteIndex).getCover().setImgUrl(note.getNoteImage() != null && note.getNoteImage().getImage() != null ? note.getNoteImage().getImage().getImgUrl() + "?imageView2/1/w/150/h/150" : SharedUtils.getDefalutImg(getActivity()));
                    if (noteIndex == topIndex) {
                        handler.sendEmptyMessage(UPDATENOTE);
                        return;
                    }
                    listChapters.add(topIndex, listChapters.get(noteIndex));
                    listChapters.remove(noteIndex + 1);
                    msg = new Message();
                    msg.what = SAVENOTE;
                    msg.arg1 = noteIndex;
                    handler.sendMessageDelayed(msg, 100);
                }
            } else {
                // A note not yet listed is added at once, but only to a list that is not empty and
                // only for contents 1.
                if (listChapters != null && listChapters.size() > 0 && note.getContentsId() == 1) {
                    msg = new Message();
                    msg.what = ADDNOTE;
                    msg.obj = getChapterBean(note);
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Makes a row from a local note. Create time is set only when the note has no sync id, and the
     * user ids come from UserContants.userBean, which must be set. The cover uses a remote image
     * with the thumbnail query, else a local image url as it is, else the default image.
     */
    private ChapterBean getChapterBean(Note note) {
        ChapterBean chapterBean = new ChapterBean();
        chapterBean.setId(note.getSyncId());
        chapterBean.setTitle(note.getTitle());
        chapterBean.setUpdateTime(TimeUtils.timestampToDate(note.getUpdateTime()));
        if (note.getSyncId() <= 0) {
            chapterBean.setCreateTime(TimeUtils.timestampToDate(note.getUpdateTime()));
        }
        chapterBean.setType(0);
        chapterBean.setTop(0);
        chapterBean.setUserId(UserContants.userBean.getId());
        chapterBean.setQqUserId(UserContants.userBean.getId());
        chapterBean.setWxUserId(UserContants.userBean.getId());
        ImagesBean images = new ImagesBean();
        if (note.getNoteImage() != null) {
            if (note.getNoteImage().getImage() != null) {
                images.setImgUrl(note.getNoteImage().getImage().getImgUrl() + "?imageView2/1/w/150/h/150");
            } else if (note.getNoteImage().getLocalImage() != null) {
                images.setImgUrl(note.getNoteImage().getLocalImage().getImgUrl());
            } else {
                images.setImgUrl(SharedUtils.getDefalutImg(getActivity()));
            }
        } else {
            images.setImgUrl(SharedUtils.getDefalutImg(getActivity()));
        }
        chapterBean.setCover(images);
        chapterBean.setLocalId(note.getId());
        return chapterBean;
    }

    /**
     * Returns the first row index that matches any non-null argument, or -1. A note matches by
     * sync id (when the row id is above 0) or by local id. An event matches by its positive local
     * or sync id. A chapter bean matches by id.
     */
    private int getNoteIndex(Note note, NoteEventModel model, ChapterBean chapterBean) {
        if (listChapters != null && listChapters.size() > 0) {
            int chaptersSize = listChapters.size();
            for (int i = 0; i < chaptersSize; i++) {
                if ((note != null && ((listChapters.get(i).getId() > 0 && listChapters.get(i).getId() == note.getSyncId()) || listChapters.get(i).getLocalId() == note.getId())) || (model != null && (model.localNoteId > 0 && model.localNoteId == listChapters.get(i).getLocalId() || model.syncId > 0 && model.syncId == listChapters.get(i).getId())) || (chapterBean != null && listChapters.get(i).getId() == chapterBean.getId())) {
                    return i;
                }
            }
        }
        return -1;
    }


    protected void initPermissions() {
        // 申请SD存储卡权限
        RxPermissions permissions = new RxPermissions(getActivity());
        // Only when storage access is granted and a row is still selected does it go on to the
        // editor; refusal shows a toast, and errors are ignored.
        permissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Observer<Boolean>() {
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
                    ToastUtils.show(getActivity(), "授权被拒绝");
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
        // A history copy is stored before the editor opens, so the note can later be brought back
        // from the history screen.
        daoManager.saveHistoryNote(listChapters.get(selectPos).getLocalId(), listChapters.get(selectPos).getId());
        intent = new Intent(getActivity(), EditorActivity.class);
        intent.putExtra("chapterId", listChapters.get(selectPos).getId());
        intent.putExtra("localNoteId", listChapters.get(selectPos).getLocalId());
        Jump(intent);
    }

    @Override
    public void onFailure(String stateMsg, int loadingType) {
        super.onFailure(stateMsg, loadingType);
        Log.e("onFailure", "onFailure");
        // Only list and rename failures roll back paging and stop the refresh spinner.
        if (apiName.equals("getChapters") || apiName.equals("renameChapter")) {
            handler.sendEmptyMessage(NOTWORK);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_action_edit_note, menu);
        menu.findItem(R.id.action_more).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_del).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the action mode that the menu did not change.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_del) {
            // Indices 0 and 1 cannot be deleted from the action bar.
            if (selectPos > 1) {
                delDialog();
            }
        } else if (itemId == R.id.action_more) {
            if (UserContants.userBean == null) {
                login();
            } else {
                new XPopup.Builder(getActivity())
                        .asCustom(noteMoreView)
                        .show();
            }
        }
        // Returns false even when an item is handled.
        return false;
    }

    private void delDialog() {
        new XPopup.Builder(getActivity()).asConfirm("删除提醒", "确定要删除此笔记吗？",
                new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        delNote();
                    }
                })
                .show();
    }

    /**
     * A row that exists on the server is deleted there first; its response comes back as code 2
     * and leads to sendDelNote. A row that exists only locally goes straight to sendDelNote.
     */
    private void delNote() {
        if (EditUtils.isEdit(listChapters.get(selectPos))) {
            if (listChapters.get(selectPos).getId() > 0) {
                sendParams(apiAskService.delChapter(listChapters.get(selectPos).getId()), LoadingUtils.SUBMITLOAD);
            } else {
                sendDelNote();
            }
        } else {
            ToastUtils.show(getActivity(), "无权删除");
        }
    }

    private void sendDelNote() {
        // Read before the post: HomeActivity removes the row on its background thread.
        ChapterBean chapter = listChapters.get(selectPos);
        // The event names the note by local id if it has one, else by server id.
        NoteEventModel event = new NoteEventModel();
        event.type = NoteUtils.DELETENOTE;
        if (chapter.getLocalId() > 0) {
            event.localNoteId = chapter.getLocalId();
        } else {
            event.syncId = chapter.getId();
        }
        EventBus.getDefault().post(event);
        ActionModeType = 1;
        // For a note that exists only locally, its html is also posted as a SAVE event.
        if (event.localNoteId > 0 && chapter.getId() <= 0)
            delSave(event.localNoteId);
        onCancelEdit();
    }

    /**
     * Posts the note's html in a SAVE event, the same event the history restore uses.
     */
    private void delSave(long localNoteId) {
        Note note = daoManager.findNote(localNoteId);
        if (note != null) {
            NoteEventModel event = new NoteEventModel();
            event.type = NoteUtils.SAVE;
            event.html = note.getHtml();
            event.goBack = 1;
            event.localNoteId = note.getId();
            EventBus.getDefault().post(event);
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        HomeActivity.isActionMode = false;
        actionMode = null;
        selectPos = -1;
        // The adapter receives ActionModeType before it is reset, so it knows whether the selected
        // row was moved or deleted while in edit mode.
        noteAdapter.setEdit(false, selectPos, ActionModeType);
        ActionModeType = 0;
    }

    @Override
    public void onNoteMove() {
        intent = new Intent(getActivity(), FileListsActivity.class);
        // A synced note is passed by server id, an unsynced one by local id.
        if (listChapters.get(selectPos).getId() > 0) {
            intent.putExtra("chapterId", listChapters.get(selectPos).getId());
        } else {
            intent.putExtra("localNoteId", listChapters.get(selectPos).getLocalId());
        }
        Jump(intent);
        ActionModeType = 0;
        onCancelEdit();
    }

    @Override
    public void onNoteRename() {
        // Guards against a stale selection, since action mode may have ended before this callback
        // arrives.
        if (selectPos < 0 || selectPos >= listChapters.size()) return;
        // Only synced notes can be renamed, because the rename goes through the server.
        if (listChapters.get(selectPos).getId() > 0) {
            ((HomeActivity) getActivity()).setEditAlertDialogTitle("笔记标题", "输入笔记名称", 0);
            ((HomeActivity) getActivity()).showEditAlertDialog();
        } else {
            ToastUtils.show(getActivity(), "未同步笔记不可重命名");
        }
    }

    public void setRename(String rename) {
        if (StringUtils.isEmpty(rename) || listChapters == null) return;
        // Sends the rename to the server; the response comes back as code 3, and a failure rolls
        // back through onFailure because of the apiName tag.
        if (listChapters.get(selectPos).getId() > 0) {
            apiName = "renameChapter";
            params = new HashMap<>();
            params.put("title", rename);
            params.put("id", listChapters.get(selectPos).getId() + "");
            sendParams(apiAskService.renameChapter(params), LoadingUtils.SUBMITLOAD);
        } else {
            ToastUtils.show(getActivity(), "未同步笔记不可重命名");
        }
    }

    @Override
    public void onNoteHistory() {
        Note note = null;
        // The local note is looked up by server id when the row has one, else by local id.
        if (listChapters.get(selectPos).getId() > 0) {
            note = daoManager.findSyncNote(listChapters.get(selectPos).getId());
        } else if (listChapters.get(selectPos).getLocalId() > 0) {
            note = daoManager.findNote(listChapters.get(selectPos).getLocalId());
        }
        if (note != null) {
            // Kept so the RECOVERYNOTE message knows which note to restore into once the history
            // screen returns.
            hnoteModel = note;
            intent = new Intent(getActivity(), NoteHistoryActivity.class);
            intent.putExtra("localId", note.getId());
            Jump(intent, RECOVERYNOTE);
        } else {
            ToastUtils.show(getActivity(), "此笔记暂无本地历史");
        }
        ActionModeType = 0;
        onCancelEdit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The history screen must return RECOVERYNOTE as both request and result code; a
        // historyLocalId of 0 means no entry was chosen.
        if (requestCode == RECOVERYNOTE && resultCode == RECOVERYNOTE) {
            if (data == null) return;
            historyLocalId = data.getLongExtra("historyLocalId", 0);
            if (historyLocalId == 0) {
                return;
            } else {
                handler.sendEmptyMessage(RECOVERYNOTE);
            }
        }
    }

    @Override
    public void Up() {

        // Called from the upgrade dialog; opens the app's store listing through InstallUtils.
        InstallUtils.goToMarket(getActivity(), "market://details?id=" + "org.privevio");
    }

}
