/*
 * Lists the user's folders from the server so that one note can be moved into a folder, and lets
 * the user create new folders. initDatas reads the intent extras, finds the note in the local
 * database, and then requests the folder list. onSuccess turns each network response into a
 * Message whose code depends on the body type: 1 is the list, 2 is the move result and 3 is a new
 * folder. The handler applies these on the main thread. A move ends in the same way on both the
 * server path and the local-only path: it updates the note and its history rows, posts a MOVENOTE
 * event and finishes.
 */
package org.privevio.activity;

import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.privevio.adapter.FileAdapter;
import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.AddContentsBean;
import org.privevio.lib.bean.ChapterMoveBean;
import org.privevio.lib.bean.ContentsBean;
import org.privevio.lib.bean.ContentsListsBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.Note;
import org.privevio.lib.dao.NoteEventModel;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.NoteUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.lib.view.EmptyView;

import retrofit2.Response;

public class FileListsActivity extends BaseActivity implements OnRecyclerViewItemClickListener {
    private RecyclerView recyclerFiles;
    private LinearLayoutManager linearLayoutManager;
    private FileAdapter fileAdapter;
    private Message msg;
    /**
     * Stays -1 until an item is clicked; handler case 2 and sendMoveNote index listContents with
     * it, so they rely on OnItemClick having run first.
     */
    private int selectPos = -1;
    /**
     * Both default to 0 when the extra is absent, and 0 is treated as "not known"; chapterId may
     * later be filled in from the note's sync id.
     */
    private long localNoteId, chapterId;
    private ChapterMoveBean chapterMoveBean;
    private List<ContentsBean> listContents;
    private ContentsListsBean contentsListsBean;
    private AddContentsBean addContentsBean;
    private DaoManager daoManager;
    private Note note;
    private EmptyView emptyView;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_file_lists);
    }

    @Override
    public void initViews() {
        recyclerFiles = findViewById(R.id.recyclerFiles);
        emptyView = findViewById(R.id.emptyView);
        initEditAlertdialog();
    }

    @Override
    public void setListener() {

    }

    @Override
    public void initDatas() {
        setTitle(getString(R.string.move_file_name));
        localNoteId = getIntent().getLongExtra("localNoteId", 0);
        chapterId = getIntent().getLongExtra("chapterId", 0);
        daoManager = DaoManager.getInstance(this);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerFiles.setLayoutManager(linearLayoutManager);
        listContents = new ArrayList<>();
        fileAdapter = new FileAdapter(listContents, this, this);
        recyclerFiles.setAdapter(fileAdapter);
        emptyView.setEmptyContent("您还没有文件，赶快创建吧！");
        emptyView.setVisibility(View.GONE);

        // A local id takes priority; the note is looked up by its sync id only when no local id
        // was passed.
        if (localNoteId > 0) {
            note = daoManager.findNote(localNoteId);
        } else {
            note = daoManager.findSyncNote(chapterId);
        }

        setEditAlertDialogTitle("新建文件", "输入文件名", 1);
        getContents();
    }

    @Override
    public void setDatas() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home button finishes the activity and the new-file item opens the name dialog; every
        // item returns true, so all selections are consumed here.
        if (itemId != android.R.id.home) {
            if (itemId == R.id.action_new_file) {
                showEditAlertDialog();
            }
        } else {
            finish();
        }
        return true;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    contentsListsBean = (ContentsListsBean) msg.obj;
                    // A null body or null data leaves the old list in place, but the empty view is
                    // still recomputed from whatever the list holds.
                    if (contentsListsBean != null && contentsListsBean.getData() != null) {
                        listContents.clear();
                        listContents.addAll(contentsListsBean.getData());
                    }
                    fileAdapter.notifyDataSetChanged();
                    if (listContents.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    break;

                case 2:
                    chapterMoveBean = (ChapterMoveBean) msg.obj;
                    if (chapterMoveBean != null) {
                        ToastUtils.show(FileListsActivity.this, chapterMoveBean.getMsg());
                        // The folder is applied locally only when the state code is 0; any other
                        // code just shows the server message and leaves the screen open.
                        if (chapterMoveBean.getStateCode() == 0) {
                            if (note != null) {
                                // The note keeps its existing update time, so moving it does not
                                // count as an edit.
                                daoManager.setNoteContents(note, listContents.get(selectPos).getId(), note.getUpdateTime());
                                daoManager.setHistoryNoteContentIdbyLocalId(note.getId(), listContents.get(selectPos).getId());
                            }
                            sendMoveNote();
                            finish();
                        }
                    }

                    break;
                case 3:
                    addContentsBean = (AddContentsBean) msg.obj;
                    if (addContentsBean != null) {
                        ToastUtils.show(FileListsActivity.this, addContentsBean.getMsg());
                        if (addContentsBean.getStateCode() == 0) {
                            // The new folder goes to the top. The range refresh rebinds every row,
                            // because each older row's position has shifted by one.
                            listContents.add(0, addContentsBean.getData());
                            fileAdapter.notifyItemInserted(0);
                            recyclerFiles.scrollToPosition(0);
                            fileAdapter.notifyItemRangeChanged(0, listContents.size());
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };


    private void getContents() {
        // Without a logged-in user nothing is requested, and the empty view stays hidden as set in
        // initDatas.
        if (UserContants.userBean != null) {
            sendParams(apiAskService.contentsLists(2), LoadingUtils.PAGELOAD);
        }
    }

    @Override
    protected void onOk() {
        // The check runs before the dialog is dismissed, so an empty name keeps the dialog open.
        if (StringUtils.isEmpty(etContent.getText().toString())) {
            ToastUtils.show(FileListsActivity.this, "请输入文件名");
            return;
        }

        dissEditAlertdialog();
        // The name is read before the field is cleared on the next line, and clearing leaves the
        // dialog empty the next time it opens.
        sendParams(apiAskService.addContents(etContent.getText().toString()), LoadingUtils.SUBMITLOAD);
        etContent.setText("");
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void OnItemClick(View view, int position) {
        selectPos = position;
        // Example: opened with localNoteId=5 and chapterId=0 for a note whose syncId is 42,
        // chapterId becomes 42 and the move goes to the server (result in handler case 2); if
        // syncId is 0, only local rows are updated below.
        if (note != null && note.getSyncId() > 0 && chapterId == 0) {
            chapterId = note.getSyncId();
        }
        if (chapterId > 0) {
            sendParams(apiAskService.moveChapter(chapterId, listContents.get(selectPos).getId()), LoadingUtils.SUBMITLOAD);
        } else {
            if (note != null) {
                daoManager.setNoteContents(note, listContents.get(selectPos).getId(), note.getUpdateTime());
                daoManager.setHistoryNoteContentIdbyLocalId(note.getId(), listContents.get(selectPos).getId());
                ToastUtils.show(FileListsActivity.this, "转移成功");
                sendMoveNote();
                finish();
            }

        }
    }

    private void sendMoveNote() {
        NoteEventModel noteEventModel = new NoteEventModel();
        // note moved to another file
        noteEventModel.type = NoteUtils.MOVENOTE;
        noteEventModel.contentsId = listContents.get(selectPos).getId();
        noteEventModel.localNoteId = localNoteId;
        // This carries chapterId, including a value filled in from the note's sync id in
        // OnItemClick.
        noteEventModel.syncId = chapterId;
        EventBus.getDefault().post(noteEventModel);
    }

    @Override
    public void OnItemLongClick(View view, int positiong) {

    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);
        // A fresh Message is built for each response; a body of any other type leaves what at 0,
        // which the handler's default branch ignores.
        msg = new Message();
        if (response.body() instanceof ContentsListsBean) {
            msg.what = 1;
        } else if (response.body() instanceof ChapterMoveBean) {
            msg.what = 2;
        } else if (response.body() instanceof AddContentsBean) {
            msg.what = 3;
        }

        msg.obj = response.body();
        handler.sendMessage(msg);
    }

    @Override
    public void Refresh() {
        // A refresh reloads the whole folder list through the same response path.
        getContents();
    }
}
