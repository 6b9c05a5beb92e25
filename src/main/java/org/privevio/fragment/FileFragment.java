/*
 * Shows the signed-in user's list of files and creates, renames and deletes them through
 * apiAskService. Requests go out through sendParams. onSuccess tags each reply by its body type (1
 * list, 2 add, 3 save, 4 delete) and posts it to handler, which updates listContents and the
 * adapter. A long press starts a support action mode with edit and delete items, and selectPos
 * follows the chosen row while that mode is open. The last row of the list can never be selected,
 * renamed or deleted.
 */
package org.privevio.fragment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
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
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.privevio.activity.FileNotesActivity;
import org.privevio.activity.HomeActivity;
import org.privevio.adapter.FileAdapter;
import org.privevio.lib.bean.AddContentsBean;
import org.privevio.lib.bean.ContentsBean;
import org.privevio.lib.bean.ContentsListsBean;
import org.privevio.lib.bean.DelContentsBean;
import org.privevio.lib.bean.SaveContentsBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.UserContants;

import retrofit2.Response;

public class FileFragment extends HomeFragment {

    private RecyclerView recyclerFiles;
    private ContentsListsBean contentsListsBean;
    private AddContentsBean addContentsBean;
    private SaveContentsBean saveContentsBean;
    private DelContentsBean delContentsBean;
    private List<ContentsBean> listContents;
    private FileAdapter fileAdapter;
    private Message msg;
    /**
     * -1 means no row is chosen. It is set by a long press, or by a tap during action mode, and
     * reset when the action mode is destroyed.
     */
    private int selectPos = -1;
    /**
     * The row of the last rename or delete sent. Its reply reads this, because ending the action
     * mode resets selectPos to -1 before the reply may arrive.
     */
    private int sendPos = -1;
    private DaoManager daoManager;

    @Override
    public void setContentView() {
        layout = R.layout.fragment_file;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // msg.what is the code onSuccess picked from the reply's body type. Code 0 comes from
            // an unmatched body and matches no case.
            switch (msg.what) {
                case 1:
                    contentsListsBean = (ContentsListsBean) msg.obj;
                    if (contentsListsBean != null) {
                        if (contentsListsBean.getData() != null) {
                            // The list is replaced only when the reply carries data. The refresh
                            // spinner stops either way.
                            listContents.clear();
                            listContents.addAll(contentsListsBean.getData());
                        }
                    }
                    fileAdapter.notifyDataSetChanged();
                    swipeRefresh.setRefreshing(false);
                    break;
                case 2:
                    addContentsBean = (AddContentsBean) msg.obj;
                    if (addContentsBean != null) {
                        ToastUtils.show(getActivity(), addContentsBean.getMsg());
                        if (addContentsBean.getStateCode() == 0) {
                            // The new file goes to the top. The range change then rebinds every
                            // row, since each one below it moved down by one.
                            listContents.add(0, addContentsBean.getData());
                            fileAdapter.notifyItemInserted(0);
                            recyclerFiles.scrollToPosition(0);
                            fileAdapter.notifyItemRangeChanged(0, listContents.size());
                        }
                    }
                    break;

                case 3:
                    saveContentsBean = (SaveContentsBean) msg.obj;
                    if (saveContentsBean != null) {
                        ToastUtils.show(getActivity(), saveContentsBean.getMsg());
                        if (saveContentsBean.getStateCode() == 0) {
                            // The renamed file moves to the top from sendPos, its position when the
                            // rename was sent.
                            listContents.remove(sendPos);
                            listContents.add(0, saveContentsBean.getData());
                            fileAdapter.notifyItemMoved(sendPos, 0);
                            recyclerFiles.scrollToPosition(0);
                            // Finishing the action mode runs onDestroyActionMode, which clears the
                            // selection and edit state.
                            onCancelEdit();
                        }
                    }
                    break;
                case 4:
                    delContentsBean = (DelContentsBean) msg.obj;
                    if (delContentsBean != null) {
                        ToastUtils.show(getActivity(), delContentsBean.getMsg());
                        if (delContentsBean.getStateCode() == 0) {
                            // The id is read before removal, because removal shifts the next row
                            // into sendPos.
                            daoManager.setHistoryNoteContentId(listContents.get(sendPos).getId(), 1L);
                            listContents.remove(sendPos);
                            fileAdapter.notifyItemRemoved(sendPos);
                            // Rebinds the rows after the removal, since the ones below it moved
                            // up.
                            fileAdapter.notifyItemRangeChanged(0, listContents.size());
                            onCancelEdit();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {

    }

    @Override
    public void initViews() {
        recyclerFiles = view.findViewById(R.id.recyclerFiles);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
    }

    @Override
    public void initDatas() {
        daoManager = DaoManager.getInstance(getActivity());
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerFiles.setLayoutManager(linearLayoutManager);
        recyclerFiles.setItemAnimator(new DefaultItemAnimator());
        listContents = new ArrayList<>();
        fileAdapter = new FileAdapter(listContents, getActivity(), this);
        recyclerFiles.setAdapter(fileAdapter);
        // The first load runs as soon as the views and adapter exist.
        getContents();
    }

    private void getContents() {
        // With no user, the list is emptied and loading is dismissed without a login prompt. The
        // int overload below prompts for login in that case.
        if (UserContants.userBean != null) {
            // PAGELOAD is used here. Pull-to-refresh uses NOLOAD and file edits SUBMITLOAD.
            getContents(LoadingUtils.PAGELOAD);
        } else {
            listContents.clear();
            fileAdapter.notifyDataSetChanged();
            disMissLoading();
        }
    }

    public void createFile(String name) {
        // On a successful reply, handler case 2 inserts the new file at the top.
        sendParams(apiAskService.addContents(name), LoadingUtils.SUBMITLOAD);
    }

    public void editFile(String name) {
        // Excludes the last row. For example, with 5 files only selectPos 0 to 3 sends a rename.
        if (selectPos > -1 && selectPos < listContents.size() - 1) {
            params = new HashMap<>();
            params.put("name", name);
            params.put("id", "" + listContents.get(selectPos).getId());
            // The position is copied now, because the reply arrives after the action mode may have
            // reset selectPos.
            sendPos = selectPos;
            sendParams(apiAskService.saveContents(params), LoadingUtils.SUBMITLOAD);
        }
    }

    private void getContents(int loadingType) {
        if (UserContants.userBean == null) {
            swipeRefresh.setRefreshing(false);
            login();
        } else {
            sendParams(apiAskService.contentsLists(1), loadingType);
        }
    }

    @Override
    public void setListener() {
        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void setDatas() {

    }

    @Override
    public void ResumeDatas() {
        // Reloads only if the signed-in user changed since the last check, including sign-in and
        // sign-out.
        if (isChangeUser()) {
            getContents();
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh uses NOLOAD. Handler case 1, or the missing-user branch, turns the swipe
        // indicator off.
        getContents(LoadingUtils.NOLOAD);
    }

    @Override
    public void OnItemClick(View view, int position) {
        // In action mode a tap moves the selection instead of opening the file. A tap on the last
        // row is ignored.
        if (HomeActivity.isActionMode) {
            if (position < listContents.size() - 1) {
                selectPos = position;
                fileAdapter.setSelectPos(selectPos);
                fileAdapter.setEdit(true);
            }
        } else {
            // Outside action mode any row opens FileNotesActivity, given the file's id and name.
            intent = new Intent(getActivity(), FileNotesActivity.class);
            intent.putExtra("contentsId", listContents.get(position).getId());
            intent.putExtra("title", listContents.get(position).getName());
            Jump(intent);
        }
    }

    @Override
    public void OnItemLongClick(View view, int position) {
        // A long press on the last row does nothing, not even a selection change.
        if (position == listContents.size() - 1) {
            return;
        }
        selectPos = position;
        fileAdapter.setSelectPos(selectPos);
        fileAdapter.setEdit(true);
        // If the mode is already open, only the selection changes. Otherwise this fragment becomes
        // the mode's callback.
        if (HomeActivity.isActionMode) return;
        HomeActivity.isActionMode = true;
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);
        // A new Message is made for each reply. Its body goes in obj for handler to cast by the
        // what code.
        msg = new Message();
        if (response.body() instanceof ContentsListsBean) {
            msg.what = 1;
        } else if (response.body() instanceof AddContentsBean) {
            msg.what = 2;
        } else if (response.body() instanceof SaveContentsBean) {
            msg.what = 3;
        } else if (response.body() instanceof DelContentsBean) {
            msg.what = 4;
        }
        msg.obj = response.body();
        handler.sendMessage(msg);
    }

    @Override
    public void Refresh() {
        getContents();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_action_edit_file, menu);
        menu.findItem(R.id.action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_del).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the action mode the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                // The current name of the selected file is passed to HomeActivity.editFile. An
                // empty name sends nothing.
                if (selectPos < listContents.size() - 1) {
                    if (!StringUtils.isEmpty(listContents.get(selectPos).getName())) {
                        ((HomeActivity) getActivity()).editFile(listContents.get(selectPos).getName());
                    }
                }
                break;
            case R.id.action_del:
                delDialog();
                break;

        }
        return false;
    }

    private void delDialog() {
        // delFile runs only if the user confirms the dialog.
        new XPopup.Builder(getActivity())
                .asConfirm("删除提醒", "确定要删除此文件吗？", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        delFile();
                    }
                })
                .show();
    }

    private void delFile() {
        // Deletion needs an open action mode and a selected row that is not the last one.
        if (HomeActivity.isActionMode && selectPos < listContents.size() - 1 && selectPos > -1) {
            // A file for which daoManager finds a local note is refused with a toast, and no
            // request is sent.
            if(daoManager.findContentsNote(listContents.get(selectPos).getId())!=null){
                ToastUtils.show(getActivity(), "无法删除含内容的文件");
                return;
            }
            sendPos = selectPos;
            sendParams(apiAskService.delContents(listContents.get(selectPos).getId()), LoadingUtils.SUBMITLOAD);
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears the shared action-mode flag and the selection, and takes the adapter out of edit
        // mode.
        HomeActivity.isActionMode = false;
        actionMode = null;
        selectPos = -1;
        fileAdapter.setSelectPos(selectPos);
        fileAdapter.setEdit(false);
    }
}
