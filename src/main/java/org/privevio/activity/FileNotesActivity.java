/*
 * Shows the notes of one folder, or of the recycle bin when contentsId is 2, as a paged list, and
 * lets the user create, open, rename, move, delete, recover and roll back notes. getNotes requests
 * server pages. onSuccess wraps each response body in a Message for the main-thread handler, which
 * removes rows already shown with goRepeat, merges unsynced local notes with testingNoSync and
 * appends the result to listChapters. Sync, editor and move events reach onEventNote, whose
 * helpers change listChapters first and then post a handler message carrying the affected
 * position, so the adapter is told afterwards. The shared fields start, selectPos, loading,
 * itemOnCilck and createNote decide what a tap, a scroll or a response may do.
 */
package org.privevio.activity;

import android.Manifest;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.org.privevio.wordone.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;
import com.luck.picture.lib.permissions.RxPermissions;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.privevio.adapter.FileNoteAdapter;
import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.ChapterBean;
import org.privevio.lib.bean.ChapterDelBean;
import org.privevio.lib.bean.ChapterRecoveryBean;
import org.privevio.lib.bean.ChapterRenameBean;
import org.privevio.lib.bean.ChaptersBean;
import org.privevio.lib.bean.ImagesBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.FileNoteEnventMsg;
import org.privevio.lib.dao.HistoryNote;
import org.privevio.lib.dao.Note;
import org.privevio.lib.dao.NoteEventModel;
import org.privevio.lib.dialog.UpNewDialog;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;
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
import org.privevio.lib.view.EmptyView;
import org.privevio.listener.OnNoteMoreListener;
import org.privevio.listener.onLoadMoreListener;
import org.privevio.utils.ChapterUtils;
import org.privevio.utils.OrderType;
import org.privevio.utils.PreviewType;
import org.privevio.view.NoteMoreView;

import retrofit2.Response;

/**
 * Notes of one folder; with contentsId 2 it shows the recycle bin
 */
public class FileNotesActivity extends BaseActivity implements OnRecyclerViewItemClickListener, SwipeRefreshLayout.OnRefreshListener, ActionMode.Callback, OnNoteMoreListener, UpListener {

    /**
     * Folder whose notes are listed, read from the intent with 1 as the default. The value 2
     * switches taps, long-presses, the options menu and the create button to recycle-bin
     * behaviour.
     */
    private long contentsId;
    private String title;
    private RecyclerView recyclerNotes;
    protected SwipeRefreshLayout swipeRefresh;
    protected LinearLayoutManager linearLayoutManager;
    /**
     * Sort key sent as the order parameter of every page request; nothing in this class changes it
     * after start-up.
     */
    protected String order = OrderType.UPDATETIME;
    /**
     * Grows by ChapterUtils.NUM for each load-more, goes back to 0 on refresh, drops by one for
     * each row removed here so the next offset stays in line with the server, and is rolled back
     * by the NOTWORK case.
     */
    protected int start = 0;     //Paging offset of the chapters request
    private FileNoteAdapter noteAdapter;
    /**
     * Rows bound to noteAdapter, which holds this same list. Synced rows carry a server id above
     * 0, while rows built from never-synced local notes carry id 0 and a local id. Every add or
     * remove must be followed by an adapter notification.
     */
    private List<ChapterBean> listChapters;
    private ChaptersBean chaptersBean;
    private ChapterRecoveryBean chapterRecoveryBean;
    private ChapterDelBean chapterDelBean;
    private ChapterRenameBean chapterRenameBean;
    private DaoManager daoManager;
    private EmptyView emptyView;
    private RotateAnimation rotateAnimation;
    private UpNewDialog upNewDialog;
    private NoteMoreView noteMoreView;
    /**
     * Handler codes for local events. Server responses use 1 to 4 and the history restore uses
     * 2009, so new codes must not collide with those.
     */
    private static final int FATRECOVERY = 3001;
    private static final int NETWORKNO = 3002;
    private static final int ITEMNOTE = 3006;
    private static final int NOTWORK = 1005;
    private static final int ADDNOTE = 1001;
    private static final int SAVENOTE = 1002;
    private static final int UPDATENOTE = 1003;
    private static final int DELETENOTE = 1004;
    /**
     * Passed to noteAdapter.setEdit when action mode ends: 1 after a rename or delete, 0 after a
     * move or history. onDestroyActionMode resets it to 0 each time.
     */
    private int ActionModeType = 0;
    /**
     * True from the moment a load-more is scheduled until its page arrives (case 1) or the request
     * fails (NOTWORK), so scrolling cannot queue overlapping page requests.
     */
    private boolean loading = false;
    /**
     * Name of the last request that set it. Only getNotes and onOk set it, and onFailure reads it
     * to decide whether to roll back paging. Recovery and delete requests leave it unchanged.
     */
    private String apiName = "";
    private boolean isActionMode = false;
    private ActionMode actionMode;
    /**
     * Shared holder for delayed SAVENOTE and DELETENOTE messages. A new Message is built each time
     * because one already queued cannot be sent again.
     */
    private Message msg;
    /**
     * Row targeted by the action mode, a tap or a recovery, with -1 meaning none.
     * onDestroyActionMode resets it, so delayed messages carry their position in arg1 instead of
     * reading this field later.
     */
    private int selectPos = -1;
    /**
     * Set by the create button before the permission request so that onNext knows to create a
     * note. FATRECOVERY clears it, and so does creteNote when it refuses.
     */
    private boolean createNote = false;
    /**
     * Static, so shared by every instance. initDatas sets it only for folders other than 2, and
     * onDestroy clears it.
     */
    public static boolean isFileNote = false;
    private FloatingActionButton fatCreateNote;
    /**
     * Lock set by a row tap. While it holds, further taps and note creation are refused. ITEMNOTE
     * clears it 2000 ms later, and while it is set onNext opens the tapped note.
     */
    private boolean itemOnCilck = false;
    /**
     * History record id returned by NoteHistoryActivity; 0 means none was chosen.
     */
    private long historyLocalId;
    /**
     * Note whose history screen was opened. It is kept until the 2009 handler case restores it,
     * then cleared.
     */
    private Note hnote;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_file_notes);
    }

    @Override
    public void initViews() {
        recyclerNotes = (RecyclerView) findViewById(R.id.recyclerNotes);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        emptyView = (EmptyView) findViewById(R.id.emptyView);
        fatCreateNote = (FloatingActionButton) findViewById(R.id.fatCreateNote);
        // Stays hidden until the first page response decides whether the list is empty.
        emptyView.setVisibility(View.GONE);

        noteMoreView = new NoteMoreView(this);
        upNewDialog = new UpNewDialog(this);
        // Prepares the inherited text-input dialog that onNoteRename shows and onOk reads.
        initEditAlertdialog();
    }

    @Override
    public void initDatas() {
        // Falls back to folder 1 when the caller passes no contentsId.
        contentsId = getIntent().getLongExtra("contentsId", 1);
        title = getIntent().getStringExtra("title");
        // From here on onEventNote can change listChapters. onDestroy unregisters.
        EventBus.getDefault().register(this);
        daoManager = DaoManager.getInstance(this);
        if (!StringUtils.isEmpty(title)) {
            setTitle(title);
        }
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerNotes.setLayoutManager(linearLayoutManager);
        recyclerNotes.setItemAnimator(new DefaultItemAnimator());
        listChapters = new ArrayList<>();
        // The adapter keeps a reference to listChapters, so the list object is never replaced,
        // only cleared and refilled.
        noteAdapter = new FileNoteAdapter(listChapters,this,this);
        recyclerNotes.setAdapter(noteAdapter);
        swipeRefresh.setProgressViewOffset(false, 0, 200);
        if (contentsId == 2) {
            emptyView.setEmptyContent("回收站暂无删除笔记");
        } else {
            // Only non-recycle-bin screens mark themselves in the static flag.
            isFileNote = true;
            emptyView.setEmptyContent("此文件下暂无笔记，赶快创建吧！");
        }
        initAnimation();
        // start is 0 here, so the response clears the list before filling it.
        getNotes(LoadingUtils.PAGELOAD);
    }

    private void initAnimation() {
        // One full turn about the view's centre, played once over 3000 ms on the sync menu icon by
        // goSync; fillAfter keeps the final frame.
        rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(3000);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setRepeatCount(0);
    }

    /**
     * Delivered on the main thread, where the adapter reads listChapters. The handlers below
     * change listChapters here and leave adapter notifications to the handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventNote(Object o) {
        // The subscriber takes Object, so it receives every event posted on the default bus. Only
        // FileNoteEnventMsg is handled, and unknown types fall through the switch.
        if (o instanceof FileNoteEnventMsg) {
            FileNoteEnventMsg eventMsg = (FileNoteEnventMsg) o;
            Log.e("onEventNote","onEventNote:"+eventMsg.type);
            switch (eventMsg.type) {
                case NoteUtils.UPDATE:         //Update notes
                    if (eventMsg.note == null) {
                        return;
                    }
                    updateNote(eventMsg.note);
                    break;
                case NoteUtils.FAIL:         //Sync failed
                    // FAIL needs both parts: the local id comes from the event and the server id
                    // from the note.
                    if (eventMsg.note == null || eventMsg.noteEvent == null) {
                        return;
                    }
                    updateFailNote(eventMsg.noteEvent.localNoteId,eventMsg.note.getSyncId());
                    break;
                case NoteUtils.SUCCESS:         //Upload successful
                    if (eventMsg.noteEvent == null) {
                        return;
                    }
                    updateSuccessNote(eventMsg.noteEvent.localNoteId);
                    break;
                case NoteUtils.DELETE:         //delete notes
                    if (eventMsg.noteEvent == null) {
                        return;
                    }
                    delNote(eventMsg.noteEvent,eventMsg.note);
                    break;
                case NoteUtils.NOTWORK:     //Unable to connect to the network
                    // The warning is shown by the NETWORKNO handler case after 500 ms, not
                    // directly from here.
                    handler.sendEmptyMessageDelayed(NETWORKNO,500);
                    break;
                case NoteUtils.MOVENOTE:    //Move note
                    if (eventMsg.noteEvent == null) {
                        return;
                    }
                    moveNote(eventMsg.noteEvent);
                    break;
                case NoteUtils.SYNCSUCCESS:     //Sync succeeded
                    if (eventMsg.note == null) {
                        return;
                    }
                    syncSuccessNote(eventMsg.note);
                    break;
            }
        }
    }

    /**
     * Created on the main thread, so every adapter notification and view change runs here. Codes
     * 1 to 4 carry server responses from onSuccess; the named constants are local events.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    // A refresh or first load has start 0 and replaces the rows. Load-more pages
                    // append to what is already shown.
                    if (start == 0) {
                        listChapters.clear();
                    }
                    chaptersBean = (ChaptersBean) msg.obj;
                    loading = false;
                    // The adapter flag is set first and cleared only when a full page of NUM or
                    // more rows arrives. A shorter page leaves it true, and the scroll listener
                    // then stops asking for more. For example, 12 rows back with NUM larger than
                    // 12 ends paging.
                    noteAdapter.setLoading(true);
                    if (chaptersBean != null && chaptersBean.getStateCode() == 0 && chaptersBean.getData() != null && chaptersBean.getData().getChapters() != null) {
                        if (chaptersBean.getData().getChapters().size() >= ChapterUtils.NUM) {
                            noteAdapter.setLoading(false);
                        }
                        // Recycle-bin rows are shown exactly as received. Folder pages first lose
                        // rows already on screen and then gain local unsynced notes.
                        if (contentsId == 2) {
                            listChapters.addAll(chaptersBean.getData().getChapters());
                        } else {
                            goRepeat(chaptersBean.getData().getChapters());
                            listChapters.addAll(testingNoSync(chaptersBean.getData().getChapters()));
                        }
                    }
                    if (listChapters.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    // A full rebind is used because rows may have been cleared, dropped or
                    // inserted anywhere in the list.
                    noteAdapter.notifyDataSetChanged();
                    swipeRefresh.setRefreshing(false);
                    break;
                case 2:
                    chapterRecoveryBean = (ChapterRecoveryBean) msg.obj;
                    if (chapterRecoveryBean != null) {
                        ToastUtils.show(FileNotesActivity.this, chapterRecoveryBean.getMsg());
                        if (chapterRecoveryBean.getStateCode() == 0) {
                            // selectPos still names the tapped row, since recovery runs outside
                            // action mode. The local synced copy is moved to folder 1 with the
                            // current time, and its history records follow it.
                            Note note = daoManager.findSyncNote(listChapters.get(selectPos).getId());
                            daoManager.setNoteContents(note, 1, QiniuUtils.getTime());
                            if (note != null) {
                                daoManager.setHistoryNoteContentIdbyLocalId(note.getId(), 1);
                            }
                            // The row leaves the list before the adapter is told. The ranged
                            // change then rebinds the rows whose positions shifted.
                            listChapters.remove(selectPos);
                            if (listChapters.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            noteAdapter.notifyItemRemoved(selectPos);
                            noteAdapter.notifyItemRangeChanged(0, listChapters.size());
                            // One row fewer on the server for this folder, so the paging offset
                            // shrinks with it.
                            start--;
                            NoteEventModel noteEvent = new NoteEventModel();
                            noteEvent.type = NoteUtils.RECOVERYNOTE;
                            noteEvent.chapter = chapterRecoveryBean.getData();
                            // Announces the recovered chapter from the response so other listeners
                            // can show it.
                            EventBus.getDefault().post(noteEvent);
                        }
                    }
                    break;
                case 3:
                    chapterDelBean = (ChapterDelBean) msg.obj;
                    if (chapterDelBean != null) {
                        ToastUtils.show(FileNotesActivity.this, chapterDelBean.getMsg());
                        if (chapterDelBean.getStateCode() == 0) {
                            // Once the server delete succeeds, the same local path as an unsynced
                            // delete follows.
                            sendDelNote();
                        }
                    }
                    break;
                case 4:
                    chapterRenameBean = (ChapterRenameBean) msg.obj;
                    if (chapterRenameBean != null) {
                        ToastUtils.show(FileNotesActivity.this, chapterRenameBean.getMsg());
                        if (chapterRenameBean.getStateCode() == 0) {
                            // The stored title is updated by server id. renameChapter still reads
                            // selectPos, so onCancelEdit, which resets it, must come after.
                            daoManager.setNoteTitle(chapterRenameBean.getData().getTitle(),chapterRenameBean.getData().getId());
                            renameChapter();
                            onCancelEdit();
                        }
                    }
                    break;
                case NOTWORK:       //Request failed
                    // Rolls back to one page below the rows shown, or 0. Example: with 60 rows
                    // shown and NUM at 30, a failed request at offset 60 sets start to 30, and the
                    // next scroll adds NUM and asks for 60 again.
                    start = listChapters.size() - ChapterUtils.NUM > 0 ? listChapters.size() - ChapterUtils.NUM : 0;
                    loading = false;
                    swipeRefresh.setRefreshing(false);
                    break;
                case FATRECOVERY:
                    // Ends the 3000 ms lock started by creteNote.
                    createNote = false;
                    fatCreateNote.setEnabled(true);
                    break;
                case ADDNOTE:   //Add notes
                    ChapterBean chapterBean = (ChapterBean) msg.obj;
                    if (chapterBean == null) {
                        return;
                    }
                    // New notes go to the top, the same place edited notes are moved to.
                    listChapters.add(0, chapterBean);
                    if (listChapters.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    }
                    noteAdapter.notifyItemInserted(0);
                    recyclerNotes.scrollToPosition(0);
                    noteAdapter.notifyItemRangeChanged(0, listChapters.size());
                    break;
                case SAVENOTE: //Move notes to the desired position
                    // The caller has already moved the row in listChapters. This only tells the
                    // adapter, using the old index carried in arg1.
                    int pos = msg.arg1;
                    noteAdapter.notifyItemMoved(pos, 0);
                    recyclerNotes.scrollToPosition(0);
                    noteAdapter.notifyItemRangeChanged(0, listChapters.size());
                    break;
                case UPDATENOTE: //Refresh the notes area
                    noteAdapter.notifyDataSetChanged();
                    break;
                case DELETENOTE: //Delete notes
                    // The caller has already removed the row. start drops by one to keep the
                    // server offset in line.
                    if (listChapters.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    start--;
                    int delPos = msg.arg1;
                    noteAdapter.notifyItemRemoved(delPos);
                    noteAdapter.notifyItemRangeChanged(0, listChapters.size());
                    break;
                case NETWORKNO: //Unable to connect to the network
                    showFail("请保持网络畅通！");
                    break;
                case ITEMNOTE:
                    itemOnCilck = false;
                    break;
                case 2009:
                    // Restores hnote from the chosen history record, then posts SAVE with that
                    // html and goBack 1, the same shape delSave uses.
                    HistoryNote historyNote = daoManager.findHistoryNote(historyLocalId);
                    if (historyNote != null && hnote !=null) {
                        daoManager.recoveryNote(historyNote,hnote);
                        NoteEventModel eventModel = new NoteEventModel();
                        eventModel.type = NoteUtils.SAVE;
                        eventModel.html = historyNote.getHtml();
                        eventModel.goBack = 1;
                        eventModel.localNoteId = hnote.getId();
                        EventBus.getDefault().post(eventModel);
                    }
                    // Cleared even when the lookup failed, so a later result cannot act on an old
                    // note.
                    hnote = null;
                    break;
            }
        }
    };

    //Rename the list
    private void renameChapter() {
        // Title and time are set before the move, so the row shows the new values at the top.
        listChapters.get(selectPos).setTitle(chapterRenameBean.getData().getTitle());
        listChapters.get(selectPos).setUpdateTime(TimeUtils.timestampToDate(QiniuUtils.getTime()));
        if (selectPos == 0) {
            handler.sendEmptyMessage(UPDATENOTE);
            return;
        }
        ActionModeType = 1;
        // A second reference is inserted at 0, and the original, shifted to selectPos + 1 by that
        // insert, is removed. Example: with selectPos 3, the row lands at 0 and index 4 is
        // removed.
        listChapters.add(0, listChapters.get(selectPos));
        listChapters.remove(selectPos + 1);
        msg = new Message();
        msg.what = SAVENOTE;
        // arg1 keeps the old index because onCancelEdit resets selectPos right after this returns.
        msg.arg1 = selectPos;
        handler.sendMessageDelayed(msg, 100);
    }

    //Leave edit mode
    public void onCancelEdit() {
        if (actionMode != null) {
            // Finishing runs onDestroyActionMode, which clears the selection and the adapter's
            // edit state. Nulling the field keeps a second call from finishing twice.
            actionMode.finish();
            actionMode = null;
        }
    }

    //Unsynced notes
    private List<ChapterBean> testingNoSync(List<ChapterBean> list) {
        // Local notes of this folder not yet synced, walked from last to first. Rows inserted at
        // the head therefore keep the list's order. Example: never-synced A, B, C are inserted as
        // C, then B, then A, giving A, B, C at the top.
        List<Note> noSync = daoManager.getUserNoSyncNotes(contentsId);
        if (noSync != null) {
            for (int i = noSync.size() - 1; i >= 0; i--) {
                // A local copy of a server row: look for that row in this page only.
                if (noSync.get(i).getSyncId() != 0) {
                    for (int ii = 0, l = list.size(); ii < l; ii++) {
                        if (list.get(ii).getId() == noSync.get(i).getSyncId()) {     //If you get the same Id notes, you should look at the notes in the local
                            String html = !StringUtils.isEmpty(noSync.get(i).getHtml()) ? noSync.get(i).getHtml() : "";
                            // A local copy counts as empty when it has no description and its html
                            // has no <img tag. A null html is treated as empty.
                            if (StringUtils.isEmpty(noSync.get(i).getDesc()) && html.indexOf("<img") < 0) {
                                if ((TimeUtils.dateToTimestamp(list.get(ii).getUpdateTime()) - noSync.get(i).getUpdateTime()) <= ChapterUtils.NOTETIMEDIFF) { //Empty local note and the remote one is not newer: drop it
                                    // The break that follows ends the inner loop, so the cached
                                    // length l is never used after this removal.
                                    list.remove(ii);
                                }
                            } else {
                                // A non-empty local copy overrides the server row's title and
                                // cover, and the row is flagged unsynced. When the note has an
                                // image record without a remote image, the cover is left as it
                                // was.
                                list.get(ii).setSync(false);      //Mark as not synced
                                list.get(ii).setTitle(noSync.get(i).getTitle());
                                if (noSync.get(i).getNoteImage() != null) {
                                    if (noSync.get(i).getNoteImage().getImage() != null) {
                                        list.get(ii).getCover().setImgUrl(noSync.get(i).getNoteImage().getImage().getImgUrl() + "?imageView2/1/w/150/h/150");
                                    }
                                } else {
                                    list.get(ii).getCover().setImgUrl(SharedUtils.getDefalutImg(this));
                                }
                            }
                            break;
                        }
                    }
                } else {    //Local notes not synced
                    if (start == 0) {   //Only on the first page, to avoid duplicates
                        String html = !StringUtils.isEmpty(noSync.get(i).getHtml()) ? noSync.get(i).getHtml() : "";
                        // Only never-synced notes with text or an image are shown. Empty drafts
                        // stay hidden.
                        if (!StringUtils.isEmpty(noSync.get(i).getDesc()) || html.indexOf("<img") > -1) {
                            ChapterBean bean = new ChapterBean();
                            // Id 0 marks a local-only row. Later matching uses the local id set
                            // below.
                            bean.setId(0);
                            bean.setTitle(noSync.get(i).getTitle());
                            bean.setUpdateTime(TimeUtils.timestampToDate(noSync.get(i).getUpdateTime()));
                            bean.setCreateTime(TimeUtils.timestampToDate(noSync.get(i).getUpdateTime()));
                            bean.setType(0);
                            bean.setTop(0);
                            bean.setSync(false);
                            // User ids are filled only while someone is logged in.
                            if (UserContants.userBean != null) {
                                bean.setQqUserId(UserContants.userBean.getId());
                                bean.setWxUserId(UserContants.userBean.getId());
                                bean.setUserId(UserContants.userBean.getId());
                            }
                            bean.setLocalId(noSync.get(i).getId());
                            ImagesBean imagesBean = new ImagesBean();
                            // Cover falls back from remote image to local image to the default.
                            // Unlike synced rows, no query suffix is added.
                            if (noSync.get(i).getNoteImage() != null) {
                                if (noSync.get(i).getNoteImage().getImage() != null) {
                                    imagesBean.setImgUrl(noSync.get(i).getNoteImage().getImage().getImgUrl());
                                } else if (noSync.get(i).getNoteImage().getLocalImage() != null) {
                                    imagesBean.setImgUrl(noSync.get(i).getNoteImage().getLocalImage().getImgUrl());
                                } else {
                                    imagesBean.setImgUrl(SharedUtils.getDefalutImg(this));
                                }
                            } else {
                                imagesBean.setImgUrl(SharedUtils.getDefalutImg(this));
                            }
                            bean.setCover(imagesBean);
                            list.add(0, bean);
                        }
                    }
                }
            }
        }
        return list;
    }

    //Remove duplicate notes
    private void goRepeat(List<ChapterBean> chaptersBeans) {
        int chaptersBeanSize = chaptersBeans.size();
        if (chaptersBeanSize <= 0) {
            return;
        }
        // Searches from the end for the last shown row whose id equals the new page's first id.
        // Everything from there to the end counts as repeated. Example: 30 rows shown, the match
        // is at index 28, repeat = 30 - 28 = 2, and the first two new rows are dropped. When start
        // is 0 the list was cleared, so nothing matches.
        int size = listChapters.size();
        int repeat = 0;
        for (int i = size - 1; i >= 0; i--) {
            if (chaptersBeans.get(0).getId() == listChapters.get(i).getId()) {
                repeat = size - i;
                break;
            }
        }
        for (int i = 0; i < repeat; i++) {
            chaptersBeans.remove(0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fatCreateNote:
                // Creation needs a network connection and stops with a toast without one.
                if (!NetworkUtils.isNetworkConnected(this)){
                    showFail("请保持网络畅通！");
                    return;
                }
                // The flag must be set before the request, because onNext decides by it whether to
                // create.
                createNote = true;
                initPermissions();
                break;
        }
    }

    private void creteNote() {
        // Ignored while an item tap is still within its 2000 ms lock; the request is dropped, so
        // later item taps are not blocked.
        if (itemOnCilck) {
            createNote = false;
            return;
        }
        // Disabled before the note is created, so repeated taps make one note. FATRECOVERY enables
        // it again after 3000 ms, even when creation failed.
        fatCreateNote.setEnabled(false);
        // The local note row exists before the editor opens, and the editor receives its local id
        // with request code 2008.
        Long noteId = daoManager.createNote(contentsId);
        Log.e("noteId", noteId + "");
        if (noteId > 0) {
            intent = new Intent(this, EditorActivity.class);
            intent.putExtra("localNoteId", noteId);
            Jump(intent, 2008);
        }
        handler.sendEmptyMessageDelayed(FATRECOVERY, 3000);
    }

    protected void initPermissions() {
        // Creating and opening both pass through here. onNext branches on createNote and
        // itemOnCilck, so callers set those flags before calling.
        new RxPermissions(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (aBoolean) {
                            if (createNote) {
                                creteNote();
                            }
                            // Opens the tapped note only while its lock is still set. If the grant
                            // comes after ITEMNOTE clears the lock 2000 ms later, nothing opens.
                            if (itemOnCilck && selectPos > -1) {
                                jumpEdit();
                            }
                        } else {
                            // A refusal only shows a toast. The flags are cleared later by their
                            // own timed messages.
                            ToastUtils.show(FileNotesActivity.this, "授权被拒绝");
                            return;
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

    @Override
    public void setDatas() {
        upNewDialog.setTvDescribe("您好！新版本升级啦，推出全新“简签文档”APP，老版本APP高级功能停止使用，新版体验更加舒心，流畅，亲们赶快升级吧!");
        // The recycle bin offers no create button.
        if (contentsId == 2) {
            fatCreateNote.setVisibility(View.GONE);
        }else {
            fatCreateNote.setBackgroundTintList(getColorStateListTest(SharedUtils.getThemeColor(this)));
        }
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, SharedUtils.getThemeColor(this)));
        }
    }

    private ColorStateList getColorStateListTest(int colorId) {
        // ColorStateList takes the first state set that matches. Enabled and not-enabled between
        // them cover every state, and all four map to one colour, so the button keeps the theme
        // colour even while creteNote has it disabled.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_pressed}
        };
        //对应上面的四个状态，都用同一颜色
        int color = ContextCompat.getColor(this, colorId);
        int[] colors = new int[]{
                color,
                color,
                color,
                color
        };
        return new ColorStateList(states, colors);
    }

    @Override
    public void setListener() {
        noteMoreView.setNoteMoreListener(this);
        swipeRefresh.setOnRefreshListener(this);
        fatCreateNote.setOnClickListener(this);
        upNewDialog.setUpListener(this);
        recyclerNotes.addOnScrollListener(new onLoadMoreListener() {
            @Override
            protected void onLoading(int countItem, int lastItem) {
                // isLoading is true once a short page has shown that no more rows exist. Without a
                // logged-in user no further pages are requested.
                if (loading || noteAdapter.isLoading() || UserContants.userBean == null) {             //Loading
                    return;
                }
                // Set before the delay, so no second task is posted meanwhile.
                loading = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // start moves forward inside the delayed task, right before the request
                        // goes out.
                        start += ChapterUtils.NUM;
                        getNotes(LoadingUtils.NOLOAD);
                    }
                }, 300);
            }
        });
    }

    @Override
    public void OnItemClick(View v, int pos) {
        // Rows for which EditUtils.isEdit is false ignore taps entirely.
        if (!EditUtils.isEdit(listChapters.get(pos))) {
            return;
        }
        selectPos = pos;
        // Recycle-bin taps never open a note. Depending on stored version, VIP end time (seconds,
        // compared with the current time divided by 1000) and the upgrade flag, they show
        // recovery, a VIP prompt or the upgrade dialog.
        if (contentsId == 2) {  //回收站
            if (UserContants.userBean == null) {
                return;
            }
            if (SharedUtils.getVersion(this) < UserContants.verCode){
                recoveryDialog();
                return;
            }
            //检查是否是VIP 如果不是则引导升级
            if (UserContants.userBean.getUser_vip() == null || UserContants.userBean.getUser_vip().getVipEndTime() <= (System.currentTimeMillis() / 1000)) {
                vipDialog(VipRechargeActivity.class,"D");
            } else {
                if (UserContants.upgrade == 1){
                    upNewDialog.show();
                }else {
                    recoveryDialog();
                }
            }
            return;
        }
        // Taps are ignored while a creation is pending or an earlier tap still holds its lock.
        if (createNote || itemOnCilck) {
            return;
        }
        if (EditUtils.isEdit(listChapters.get(pos))) {
            // In action mode a tap moves the selection instead of opening the note.
            if (isActionMode) {
                noteAdapter.setEdit(true, selectPos, 0);
                return;
            }
            if (!NetworkUtils.isNetworkConnected(this)){
                showFail("请保持网络畅通！");
                return;
            }
            // The lock is set before the permission request so that onNext opens this row through
            // jumpEdit.
            itemOnCilck = true;
            handler.sendEmptyMessageDelayed(ITEMNOTE, 2000);
            initPermissions();
        } else {
            itemOnCilck = true;
            handler.sendEmptyMessageDelayed(ITEMNOTE, 2000);
            intent = new Intent(this, WebPreviewActivity.class);
            intent.putExtra("title", listChapters.get(pos).getTitle());
            intent.putExtra("type", PreviewType.BROWSE);
            intent.putExtra("chapterId", listChapters.get(pos).getId());
            Jump(intent);
        }
    }

    /**
     * 恢复对话框
     */
    private void recoveryDialog() {
        new XPopup.Builder(this)
                .asConfirm("笔记提醒", "删除的笔记需恢复才可使用", "取消", "恢复", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        recoveryNote();
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel() {

                    }
                }, false)
                .show();
    }

    /**
     * 恢复笔记
     */
    private void recoveryNote() {
        // The response returns as handler case 2, which again reads selectPos for the row to
        // remove.
        sendParams(apiAskService.recoveryChapter(listChapters.get(selectPos).getId()),LoadingUtils.SUBMITLOAD);
    }

    @Override
    public void OnItemLongClick(View v, int pos) {
        if (contentsId == 2) {
            return;
        }
        if (!EditUtils.isEdit(listChapters.get(pos))) {
            return;
        }
        selectPos = pos;
        // The selection moves on every long press, but action mode starts only once.
        noteAdapter.setEdit(true, selectPos, 0);
        if (isActionMode) {
            return;
        }
        isActionMode = true;
        actionMode = startSupportActionMode(this);
    }

    @Override
    public void onRefresh() {
        // start is reset inside the delayed task. The page-0 response then replaces the rows.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start = 0;
                getNotes(LoadingUtils.NOLOAD);
            }
        }, 500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (contentsId != 2) {
            // The recycle bin gets no search, sync or more menu.
            getMenuInflater().inflate(R.menu.menu_notes, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_search:
                goSearch();
                break;
            case R.id.action_sync:
                goSync();
                break;
            case R.id.action_more:
                if (UserContants.userBean == null) {
                    return true;
                }
                // The popup is anchored to the toolbar view of the more item.
                View v = findViewById(R.id.action_more);
                showMenu(v);
            break;
        }
        return true;
    }

    /**
     * 同步
     */
    private void goSync() {
        if (UserContants.userBean == null) {
            return;
        }
        if (!NetworkUtils.isNetworkConnected(this)){
            handler.sendEmptyMessage(NETWORKNO);
            return;
        }
        // The sync icon spins only when this folder has unsynced notes.
        List<Note> notes = daoManager.getUserNoSynctNotes(contentsId);
        // The sync icon spins only when this folder has unsynced notes; SYNCGROUNPNOTE starts the
        // sync for contentsId.
        if (notes != null && notes.size()>0){
            findViewById(R.id.action_sync).startAnimation(rotateAnimation);
            NoteEventModel noteEvent = new NoteEventModel();
            noteEvent.type = NoteUtils.SYNCGROUNPNOTE;
            noteEvent.contentsId = contentsId;
            EventBus.getDefault().post(noteEvent);
            ToastUtils.show(this, "数据同步中...");
        }else {
            ToastUtils.show(this, "当前目录数据已同步");
        }
    }

    private void goSearch() {
        intent = new Intent(this, SearchActivity.class);
        intent.putExtra("contentsId", contentsId);
        Jump(intent);
    }

    private void showMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenu().add("历史笔记");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The item is added without an id, so it is matched by its title text.
                if (item.getTitle().toString().equals("历史笔记")) {
                    intent = new Intent(FileNotesActivity.this, AllNotesHistoryActivity.class);
                    intent.putExtra("contentsId", contentsId);
                    Jump(intent);
                }
                return false;
            }
        });
        popup.show();
    }

    @Override
    public void onFailure(String msg, int loadingType) {
        super.onFailure(msg, loadingType);
        // Only paging and rename failures roll back start and stop the spinner, through NOTWORK.
        if (apiName.equals("getChapters") || apiName.equals("renameChapter")) {
            handler.sendEmptyMessage(NOTWORK);
        }
    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);
        // Maps the body type to a handler code. A body of any other type keeps what 0, which no
        // case handles.
        Message msg = new Message();
        if (response.body() instanceof ChaptersBean) {
            msg.what = 1;
        } else if (response.body() instanceof ChapterRecoveryBean) {
            msg.what = 2;
        } else if (response.body() instanceof ChapterDelBean) {
            msg.what = 3;
        } else if (response.body() instanceof ChapterRenameBean) {
            msg.what = 4;
        }
        msg.obj = response.body();
        // All list and view work for the response happens in the handler.
        handler.sendMessage(msg);
    }

    @Override
    public void Refresh() {
        // Reloads from the current start rather than 0. The handler replaces the list only when
        // start is 0 and appends otherwise.
        getNotes(LoadingUtils.PAGELOAD);
    }


    /**
     * Always asks for 30 rows from start in the current order. loadingType is passed to
     * sendParams unchanged.
     */
    private void getNotes(int loadingType) {
        // params is inherited and replaced on every request.
        params = new HashMap<>();
        params.put("order", order);
        params.put("start", start + "");
        params.put("num", ChapterUtils.NUM + "");
        params.put("contentsId", contentsId + "");
        // Marks the request so that a failure rolls back start.
        apiName = "getChapters";
        sendParams(apiAskService.getChapters(params), loadingType);
    }

    public void updateNote(Note note) {
        if (note != null) {
            // Finds the row by server id or by local id.
            int notePos = getNoteIndex(note, null);
            // A note with no description and no <img in its html is treated as empty, and its row
            // is removed.
            if (StringUtils.isEmpty(note.getDesc()) && (StringUtils.isEmpty(note.getHtml()) || note.getHtml().indexOf("<img") < 0)) { //内容为空处理
                if (notePos > -1) {
                    listChapters.remove(notePos);
                    msg = new Message();
                    msg.what = DELETENOTE;
                    msg.arg1 = notePos;
                    handler.sendMessageDelayed(msg, 100);
                }
            } else {
                if (notePos > -1) {
                    // Returns without touching the row when the note html, passed through
                    // HtmlStr.HtmlToNoBr, equals both DaoManager.recordHtml and
                    // DaoManager.editAfterHtml.
                    if (HtmlStr.HtmlToNoBr(note.getHtml()).equals(HtmlStr.HtmlToNoBr(DaoManager.recordHtml)) && HtmlStr.HtmlToNoBr(note.getHtml()).equals(HtmlStr.HtmlToNoBr(DaoManager.editAfterHtml))) {
                        return;
                    }
                    listChapters.get(notePos).setTitle(note.getTitle());
                    listChapters.get(notePos).setUpdateTime(TimeUtils.timestampToDate(note.getUpdateTime()));
                    listChapters.get(notePos).getCover().setImgUrl((note.getNoteImage() != null && note.getNoteImage().getImage() != null) ? (note.getNoteImage().getImage().getImgUrl() + "?imageView2/1/w/150/h/150") : SharedUtils.getDefalutImg(this));
                    if (notePos == 0) {
                        handler.sendEmptyMessage(UPDATENOTE);
                        return;
                    }
                    // Moves the row to the top the same way renameChapter does, with the old index
                    // carried in arg1.
                    listChapters.add(0, listChapters.get(notePos));
                    listChapters.remove(notePos + 1);
                    msg = new Message();
                    msg.what = SAVENOTE;
                    msg.arg1 = notePos;
                    handler.sendMessageDelayed(msg, 100);
                } else {
                    //不在列表且属于当前目录，则新增到列表
                    if (listChapters != null && note.getContentsId() == contentsId) {
                        msg = new Message();
                        msg.what = ADDNOTE;
                        msg.obj = getChapterBean(note);
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    }


    private void jumpEdit() {
        // A history snapshot of the note is saved before the editor opens.
        daoManager.saveHistoryNote(listChapters.get(selectPos).getLocalId(),listChapters.get(selectPos).getId());
        intent = new Intent(this, EditorActivity.class);
        intent.putExtra("chapterId", listChapters.get(selectPos).getId());
        intent.putExtra("localNoteId", listChapters.get(selectPos).getLocalId());
        Jump(intent);
    }


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_action_edit_note, menu);
        // Both actions stay visible in the bar instead of going into overflow.
        MenuItem moveItem = menu.findItem(R.id.action_more);
        moveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem del = menu.findItem(R.id.action_del);
        del.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu did not change.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_del:
                if (selectPos > -1) {
                    delDialog();
                }
                break;
            case R.id.action_more:
                // NoteMoreView answers through onNoteMove, onNoteRename and onNoteHistory,
                // registered in setListener.
                new XPopup.Builder(this)
                        .asCustom(noteMoreView)
                        .show();
                break;
        }
        return false;
    }

    //确定是否删除
    private void delDialog() {
        new XPopup.Builder(this)
                .asConfirm("删除提醒", "确定要删除此笔记吗？", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        delNote();
                    }
                })
                .show();
    }

    //执行删除确定后
    private void delNote() {
        // Edit rights are checked again at confirm time.
        if (EditUtils.isEdit(listChapters.get(selectPos))) {
            // Synced notes are deleted on the server first, and handler case 3 continues.
            // Local-only notes go straight to the local path.
            if (listChapters.get(selectPos).getId() > 0) {
                sendParams(apiAskService.delChapter(listChapters.get(selectPos).getId()),LoadingUtils.SUBMITLOAD);
            } else {
                sendDelNote();
            }
        } else {
            ToastUtils.show(this, "无权删除");
        }
    }

    private void sendDelNote() {
        NoteEventModel noteEvent = new NoteEventModel();
        noteEvent.type = NoteUtils.DELETENOTE;
        // The delete event names the note by local id when it has one, otherwise by server id.
        if (listChapters.get(selectPos).getLocalId() > 0) {
            noteEvent.localNoteId = listChapters.get(selectPos).getLocalId();
        } else {
            noteEvent.syncId = listChapters.get(selectPos).getId();
        }
        EventBus.getDefault().post(noteEvent);
        // Read by onDestroyActionMode, which onCancelEdit below triggers.
        ActionModeType = 1;
        // Only for notes that exist only locally. delSave then posts a SAVE event with the
        // stored html.
        if (noteEvent.localNoteId > 0 && listChapters.get(selectPos).getId() <= 0) {
            delSave();
        }
        onCancelEdit();
    }

    private void delSave() {
        // Looked up by local id. When no row is found, no SAVE event is posted.
        Note note = daoManager.findNote(listChapters.get(selectPos).getLocalId());
        if (note != null) {
            NoteEventModel eventModel = new NoteEventModel();
            eventModel.type = NoteUtils.SAVE;
            eventModel.html = note.getHtml();
            eventModel.goBack = 1;
            eventModel.localNoteId = note.getId();
            EventBus.getDefault().post(eventModel);
        }
    }


    @Override
    public void onDestroyActionMode(ActionMode mode) {
        isActionMode = false;
        actionMode = null;
        selectPos = -1;
        // selectPos is already -1 here, so the adapter leaves edit mode with no selected row. The
        // type is reset right after.
        noteAdapter.setEdit(false, selectPos, ActionModeType);
        ActionModeType = 0;
    }

    @Override
    public void onNoteMove() {
        // With no valid selection, action mode just ends.
        if (selectPos == -1 || selectPos >= listChapters.size()) {
            onCancelEdit();
            return;
        }
        intent = new Intent(this, FileListsActivity.class);
        // Synced notes are passed to the folder picker by server id, local-only notes by local id.
        if (listChapters.get(selectPos).getId() > 0) {
            intent.putExtra("chapterId", listChapters.get(selectPos).getId());
        } else {
            intent.putExtra("localNoteId", listChapters.get(selectPos).getLocalId());
        }
        Jump(intent);
        // A move ends edit mode with type 0.
        ActionModeType = 0;
        onCancelEdit();
    }

    @Override
    public void onNoteRename() {
        if (selectPos < 0 || selectPos >= listChapters.size()) {
            return;
        }
        // Only synced rows can be renamed, since the rename goes through the server.
        if (listChapters.get(selectPos).getId() > 0) {
            setEditAlertDialogTitle("笔记标题", "输入笔记名称", 0);
            showEditAlertDialog();
        } else {
            ToastUtils.show(this, "未同步笔记不可重命名");
        }
    }

    @Override
    protected void onOk() {
        // An empty title is refused with a toast, and the dialog stays open.
        if (StringUtils.isEmpty(etContent.getText().toString())) {
            ToastUtils.show(FileNotesActivity.this, "请输入笔记名称");
            return;
        }
        dissEditAlertdialog();
        // Action mode is still open, so selectPos still names the row. Handler case 4 ends it
        // after a successful rename.
        if (listChapters.get(selectPos).getId() > 0) {
            apiName = "renameChapter";
            params = new HashMap<>();
            params.put("title", etContent.getText().toString());
            params.put("id", listChapters.get(selectPos).getId() + "");
            sendParams(apiAskService.renameChapter(params),LoadingUtils.SUBMITLOAD);
        } else {
            ToastUtils.show(this,"未同步笔记不可重命名");
        }
        // The input is cleared for the next use of the dialog.
        etContent.setText("");
    }

    @Override
    public void onNoteHistory() {
        Note note = null;
        // The local note is found by server id for synced rows, otherwise by local id.
        if (listChapters.get(selectPos).getId() > 0) {
            note = daoManager.findSyncNote(listChapters.get(selectPos).getId());
        } else if (listChapters.get(selectPos).getLocalId() > 0) {
            note = daoManager.findNote(listChapters.get(selectPos).getLocalId());
        }
        if (note != null) {
            hnote = note;
            intent = new Intent(this, NoteHistoryActivity.class);
            intent.putExtra("localId", note.getId());
            // onActivityResult acts only on result code 2009 for this request.
            Jump(intent,2009);
        } else {
            ToastUtils.show(this, "此笔记暂无本地历史");
        }
        ActionModeType = 0;
        onCancelEdit();
    }
    


    private int getNoteIndex(Note note, NoteEventModel noteEvent) {
        if (listChapters == null || listChapters.size() <=0){
            return -1;
        }
        for (int i = 0, l = listChapters.size(); i < l; i++) {
            // Returns the first row that matches. A note matches by server id when the row's id is
            // above 0, or by local id. An event matches by its local id or its server id when
            // those are above 0.
            if (note != null && ((listChapters.get(i).getId() > 0 && (listChapters.get(i).getId() == note.getSyncId()))
                    || (listChapters.get(i).getLocalId() == note.getId()))
                    ||
                    noteEvent != null && ((noteEvent.localNoteId > 0 && noteEvent.localNoteId == listChapters.get(i).getLocalId())
                            || noteEvent.syncId > 0 && noteEvent.syncId == listChapters.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }
    

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static flag and stops event delivery, so no handler work starts from new
        // events.
        isFileNote = false;
        EventBus.getDefault().unregister(this);
    }

    public void syncSuccessNote(Note note) {//同步成功修改
        if (note != null) {
            // Returns unless both the note and its folder have a non-zero sync status. The row is
            // then left untouched.
            if (note.getSyncStatus() == 0  || note.getFiles().getSyncStatus() == 0){
                return;
            }
            int syncPos = getNoteIndex(note, null);
            if (syncPos > -1) {
                // Adopts the server id so later matches by id find this row.
                if (note.getSyncId() > 0) {
                    listChapters.get(syncPos).setId(note.getSyncId());
                }
                listChapters.get(syncPos).setTitle(note.getTitle());
                listChapters.get(syncPos).setUpdateTime(TimeUtils.timestampToDate(note.getUpdateTime()));
                listChapters.get(syncPos).getCover().setImgUrl(((note.getNoteImage() == null) || (note.getNoteImage().getImage() == null) ? SharedUtils.getDefalutImg(this) : (note.getNoteImage().getImage().getImgUrl() + "?imageView2/1/w/150/h/150")));
                listChapters.get(syncPos).setSync(true);
                // A row already at the top needs only a rebind. Otherwise it is moved up the same
                // way updateNote does it.
                if (syncPos == 0) {
                    handler.sendEmptyMessage(UPDATENOTE);
                    return;
                }
                listChapters.add(0, listChapters.get(syncPos));
                listChapters.remove(syncPos + 1);
                msg = new Message();
                msg.what = SAVENOTE;
                msg.arg1 = syncPos;
                handler.sendMessageDelayed(msg, 100);
            }
        }
    }

    public void updateSuccessNote(long id) { //同步成功修改
        Note note = daoManager.findNote(id);
        if (note == null) {
            return;
        }
        // While the note is still unsynced, only a rebind is scheduled, 200 ms later.
        if (note.getSyncStatus() == 0  || note.getFiles().getSyncStatus() == 0){
            handler.sendEmptyMessageDelayed(UPDATENOTE, 200);
            return;
        }
        for (int i = 0, l = listChapters.size(); i < l; i++) {
            // Matches by local id or, once known, by server id. Only the first match is updated.
            if (listChapters.get(i).getLocalId() == id || (note.getSyncId() > 0 && listChapters.get(i).getId() == note.getSyncId())) {
                if (note.getSyncId() > 0) {
                    listChapters.get(i).setId(note.getSyncId());
                }

                // The update time is copied only when the row first turns synced.
                if (!listChapters.get(i).isSync()) {
                    listChapters.get(i).setSync(true);
                    listChapters.get(i).setUpdateTime(TimeUtils.timestampToDate(note.getUpdateTime()));
                }
                handler.sendEmptyMessageDelayed(UPDATENOTE, 200);
                return;
            }
        }
    }

    public void updateFailNote(long LocalId,long syncId) {
        if (listChapters == null) {
            return;
        }
        for (int i = 0, l = listChapters.size(); i < l; i++) {
            // Marks the first matching row unsynced and rebinds after 200 ms.
            if (listChapters.get(i).getLocalId() == LocalId || (syncId > 0 && listChapters.get(i).getId() == syncId)) {
                listChapters.get(i).setSync(false);
                handler.sendEmptyMessageDelayed(UPDATENOTE, 200);
                return;
            }
        }
    }

    public void delNote(NoteEventModel noteEvent,Note note) {
        // The row may be found through the event's ids or through the note's ids.
        int pos = getNoteIndex(note, noteEvent);
        if (pos > -1) {
            listChapters.remove(pos);
            msg = new Message();
            msg.what = DELETENOTE;
            msg.arg1 = pos;
            handler.sendMessageDelayed(msg, 100);
        }
    }

    public void moveNote(NoteEventModel noteEvent) {
        if (noteEvent == null) {
            return;
        }
        // Rows match by local id, or by server id when the row has one.
        for (int i = 0, l = listChapters.size(); i < l; i++) {
            if ((noteEvent.localNoteId > 0 && listChapters.get(i).getLocalId() == noteEvent.localNoteId) || (listChapters.get(i).getId() > 0 && listChapters.get(i).getId() == noteEvent.syncId)) {
                // A move within the same folder keeps the row. A move to folder 1 also hands the
                // row to listeners of event type MOVEROOT.
                if (noteEvent.contentsId != contentsId) {
                    if (noteEvent.contentsId == 1) {
                        sendRootNote(listChapters.get(i));
                    }
                    listChapters.remove(i);
                    msg = new Message();
                    msg.what = DELETENOTE;
                    msg.arg1 = i;
                    handler.sendMessageDelayed(msg, 100);
                }
                return;
            }
        }
    }


    private void sendRootNote(ChapterBean chapterBean) {
        // Hands the row itself to listeners of MOVEROOT, just before moveNote removes it from this
        // list.
        NoteEventModel noteEventModel = new NoteEventModel();
        noteEventModel.type = NoteUtils.MOVEROOT;
        noteEventModel.chapter = chapterBean;
        EventBus.getDefault().post(noteEventModel);
    }

    private ChapterBean getChapterBean(Note note) {
        ChapterBean bean = new ChapterBean();
        // The server id becomes the row id, which is 0 or less for a note never synced. Only such
        // notes get a creation time here.
        bean.setId(note.getSyncId());
        bean.setTitle(note.getTitle());
        bean.setUpdateTime(TimeUtils.timestampToDate(note.getUpdateTime()));
        if (note.getSyncId()<=0){
            bean.setCreateTime(TimeUtils.timestampToDate(note.getUpdateTime()));
        }
        bean.setType(0);
        bean.setTop(0);
        // The logged-in user's id fills all three user fields.
        bean.setUserId(UserContants.userBean.getId());
        bean.setQqUserId(UserContants.userBean.getId());
        bean.setWxUserId(UserContants.userBean.getId());
        ImagesBean imagesBean = new ImagesBean();
        // Cover falls back from remote image (with the query suffix) to local image to the
        // default.
        if (note.getNoteImage() != null) {
            if (note.getNoteImage().getImage() != null) {
                imagesBean.setImgUrl(note.getNoteImage().getImage().getImgUrl() + "?imageView2/1/w/150/h/150");
            }else if (note.getNoteImage().getLocalImage() != null) {
                imagesBean.setImgUrl(note.getNoteImage().getLocalImage().getImgUrl());
            }else {
                imagesBean.setImgUrl(SharedUtils.getDefalutImg(this));
            }
        }else {
            imagesBean.setImgUrl(SharedUtils.getDefalutImg(this));
        }
        bean.setCover(imagesBean);
        bean.setLocalId(note.getId());
        return bean;
    }

    @Override
    public void Up() {
        //Open the app market
        InstallUtils.goToMarket(this,"market://details?id=org.privevio");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the history screen's result is handled, and only when it also returns code 2009.
        if (requestCode == 2009 && resultCode == 2009 ){
            if (data == null){
                return;
            }
            historyLocalId = data.getLongExtra("historyLocalId",0);
            if (historyLocalId == 0){
                return;
            }
            // The restore runs in the handler's 2009 case, which uses hnote saved by
            // onNoteHistory.
            handler.sendEmptyMessage(2009);
        }
    }
}
