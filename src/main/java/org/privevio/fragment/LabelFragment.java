/*
 * Shows the signed-in user's labels in a list, loads them from the server, opens a label's notes
 * on tap and deletes a label through a contextual action mode. Each network reply reaches
 * onSuccess, which tags the body by its type and posts it to handler. handleMessage then rewrites
 * listUserLabels, refreshes the adapter and shows or hides the empty text. After each update,
 * UserContants.listUserLabels is set to this same list object. Selection is held in selectPos
 * together with the static HomeActivity.isActionMode flag: a long press starts action mode, delete
 * reads selectPos, and onDestroyActionMode resets both.
 */
package org.privevio.fragment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.ToastUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.privevio.activity.HomeActivity;
import org.privevio.activity.LabelNotesActivity;
import org.privevio.adapter.UserLabelAdapter;
import org.privevio.lib.bean.UserLabelBean;
import org.privevio.lib.bean.UserLabelDelBean;
import org.privevio.lib.bean.UserLabelListsBean;
import org.privevio.lib.bean.UserSaveLabelsBean;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.listener.OnLabelListener;

import retrofit2.Response;

/**
 * 标签
 */
public class LabelFragment extends HomeFragment implements OnLabelListener {
    private TextView tvEmptyLabel;

    private RecyclerView recyclerLabels;

    private UserLabelAdapter userLabelAdapter;
    //标签列表数据
    private List<UserLabelBean> listUserLabels;
    private UserLabelListsBean userLabelListsBean;//标签列表
    private UserSaveLabelsBean userSaveLabelsBean;//新增标签列表
    private UserLabelDelBean userLabelDelBean;//删除标签
    private Message msg;
    //选择的标签
    private int selectPos = -1;

    @Override
    public void setContentView() {
        layout = R.layout.fragment_label;
    }

    @Override
    public void initViews() {
        tvEmptyLabel = view.findViewById(R.id.tvEmptyLabel);
        recyclerLabels = view.findViewById(R.id.recyclerLabels);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
    }

    @Override
    public void initDatas() {
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerLabels.setLayoutManager(linearLayoutManager);
        recyclerLabels.setItemAnimator(new DefaultItemAnimator());
        listUserLabels = new ArrayList<>();
        // The adapter keeps a reference to listUserLabels, so later clear and addAll calls on that
        // list are what it displays.
        userLabelAdapter = new UserLabelAdapter(listUserLabels, getActivity(), this);
        recyclerLabels.setAdapter(userLabelAdapter);
        getLabels(false);
    }

    /**
     * With refresh false, both lists are emptied before the request, so the user sees a blank list
     * until the reply arrives. A pull-to-refresh keeps the old rows. The loading type passed to
     * sendParams also depends on refresh.
     */
    private void getLabels(boolean refresh) {
        if (!refresh){
            //清空标签列表
            UserContants.listUserLabels.clear();
            listUserLabels.clear();
            userLabelAdapter.notifyDataSetChanged();
        }
        if (UserContants.userBean != null) {
            sendParams(apiAskService.userLabels(), refresh ? 0 : 2);
        } else {
            swipeRefresh.setRefreshing(false);
            if (refresh){
                login();
            }
            disMissLoading();
            tvEmptyLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void setListener() {
        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void setDatas() {}

    @Override
    public void ResumeDatas() {
        // Reloads only when isChangeUser reports a different account, so plain resumes keep the
        // current list.
        if (isChangeUser()){
            getLabels(false);
        }
    }

    @Override
    public void onRefresh() {
        getLabels(true);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void OnItemClick(View view, int position) {
        // While action mode is open, a tap moves the selection to another label instead of opening
        // it. For example, tapping row 3 sets selectPos to 3, so a later delete targets row 3.
        if (HomeActivity.isActionMode) {
            //已展现actionMode
            selectPos = position;
            userLabelAdapter.setSelectPos(selectPos);
            userLabelAdapter.setEdit(true);
        } else {
            intent = new Intent(getActivity(), LabelNotesActivity.class);
            intent.putExtra("title", listUserLabels.get(position).getName());
            intent.putExtra("labelId", listUserLabels.get(position).getLabelId());
            Jump(intent);
        }
    }

    /**
     * A long press always selects the row. Action mode is started only once, with this fragment as
     * its callback, and the static flag blocks a second start until onDestroyActionMode clears it.
     */
    @Override
    public void OnItemLongClick(View view, int position) {
        selectPos = position;
        userLabelAdapter.setSelectPos(selectPos);
        userLabelAdapter.setEdit(true);
        if (HomeActivity.isActionMode) {
            return;
        } else {
            HomeActivity.isActionMode = true;
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        }
    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);
        // A new Message is built for every reply because a sent Message belongs to the queue. A
        // body of any other type leaves what at 0, which handleMessage ignores.
        msg = new Message();
        if (response.body() instanceof UserLabelListsBean){
            msg.what = 1;
        } else if (response.body() instanceof UserSaveLabelsBean){
            msg.what = 2;
        }else if (response.body() instanceof UserLabelDelBean){
            msg.what = 3;
        }
        msg.obj = response.body();
        handler.sendMessage(msg);
    }

    /**
     * Removes the first row whose id matches the id returned by the delete call. It then rebinds
     * every remaining row so positions held by their views match the shortened list.
     */
    private void setUserLabelLists(){
        int size = listUserLabels.size();
        for (int i = 0; i< size; i++){
            if (listUserLabels.get(i).getLabelId() == userLabelDelBean.getData().getLabelId()){
                listUserLabels.remove(i);
                userLabelAdapter.notifyItemRemoved(i);
                break;
            }
        }
        userLabelAdapter.notifyItemRangeChanged(0, listUserLabels.size());
        UserContants.listUserLabels = listUserLabels;
    }

    @Override
    public void onCompleteLabel(String labelIds) {
        if (UserContants.userBean == null) {
            login();
        } else {
            // labelIds is passed through unchanged as the single "labelIds" parameter of the save
            // request.
            params=new HashMap<>();
            params.put("labelIds",labelIds);
            sendParams(apiAskService.saveLabels(params), LoadingUtils.SUBMITLOAD);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    // A successful list reply replaces the rows completely. A failed or empty
                    // reply still clears them, so the empty text shows.
                    userLabelListsBean = (UserLabelListsBean) msg.obj;
                    listUserLabels.clear();
                    if (userLabelListsBean != null && userLabelListsBean.getStateCode() == 0 && userLabelListsBean.getData() != null && userLabelListsBean.getData().size() > 0) {
                        listUserLabels.addAll(userLabelListsBean.getData());
                    }
                    UserContants.listUserLabels = listUserLabels;
                    if (listUserLabels.size() == 0) {
                        tvEmptyLabel.setVisibility(View.VISIBLE);
                    } else {
                        tvEmptyLabel.setVisibility(View.GONE);
                    }
                    swipeRefresh.setRefreshing(false);
                    userLabelAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    userSaveLabelsBean = (UserSaveLabelsBean) msg.obj;
                    // The server message is shown whether or not the save succeeded. The rows are
                    // replaced only when the reply carries labels, and the adapter is refreshed in
                    // every case.
                    if (userSaveLabelsBean != null) {
                        ToastUtils.show(getActivity(), userSaveLabelsBean.getMsg());
                        if (userSaveLabelsBean.getStateCode() == 0 && userSaveLabelsBean.getData() != null && userSaveLabelsBean.getData().size() > 0) {
                            tvEmptyLabel.setVisibility(View.GONE);
                            listUserLabels.clear();
                            listUserLabels.addAll(userSaveLabelsBean.getData());
                            UserContants.listUserLabels=listUserLabels;
                        }
                    }
                    userLabelAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    userLabelDelBean = (UserLabelDelBean)msg.obj;
                    if (userLabelDelBean != null){
                        ToastUtils.show(getActivity(), userLabelDelBean.getMsg());
                        // The row is removed and onCancelEdit is called only on a success code
                        // with data. The empty text is checked afterwards, so deleting the last
                        // label reveals it.
                        if (userLabelDelBean.getStateCode() == 0 && userLabelDelBean.getData() != null){
                            setUserLabelLists();
                            onCancelEdit();
                        }
                    }
                    if (listUserLabels.size() == 0){
                        tvEmptyLabel.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater menuInflater = mode.getMenuInflater();
        menuInflater.inflate(R.menu.menu_action_edit_label, menu);
        // Forces the delete item onto the bar instead of the overflow menu, whatever the menu
        // resource declares.
        menu.findItem(R.id.action_del).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    //ActionModeItem点击
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_del://删除
                delDialog();
                break;
        }
        return false;
    }

    private void delDialog() {
        //弹出确认框
        new XPopup.Builder(getActivity())
                .asConfirm("删除提醒", "确定要删除此标签吗？",
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                delLabel();
                            }
                        })
                .show();
    }

    private void delLabel() {
        // Requires action mode to still be open and a row to be selected. Confirming after the
        // mode has closed sends nothing, because onDestroyActionMode resets selectPos to -1.
        if (HomeActivity.isActionMode && selectPos > -1) {
            sendParams(apiAskService.delLabel(listUserLabels.get(selectPos).getLabelId()), LoadingUtils.SUBMITLOAD);
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        //还原
        HomeActivity.isActionMode = false;
        actionMode = null;
        selectPos = -1;
        userLabelAdapter.setSelectPos(selectPos);
        userLabelAdapter.setEdit(false);
    }

    @Override
    public void Refresh() {
        getLabels(false);
    }
}
