/*
 * Lets the user choose which of their labels apply to one chapter, then saves that choice.
 * initDatas reuses the label list cached in UserContants or requests it, and then requests the
 * chapter's current label ids. onSuccess tags each network reply by its body type and routes it to
 * the handler, whose cases refresh the shared listUserLabels, mark selections through setSelected
 * and toggle the empty view. Taps flip a label's selected flag, and the done menu item posts the
 * comma-joined ids. A successful save may notify the label-notes screen over EventBus before the
 * screen finishes.
 */
package org.privevio.activity;

import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;
import com.lxj.xpopup.XPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.privevio.adapter.ChapterLabelAdapter;
import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.ChapterLabelListsBean;
import org.privevio.lib.bean.CommonBean;
import org.privevio.lib.bean.UserLabelBean;
import org.privevio.lib.bean.UserLabelListsBean;
import org.privevio.lib.bean.UserSaveLabelsBean;
import org.privevio.lib.dao.LabelNoteEnventMsg;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.NoteUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.lib.view.EmptyView;
import org.privevio.listener.OnLabelListener;
import org.privevio.view.LabelView;

import retrofit2.Response;

/**
 * @Description: 句子标签
 */
public class ChapterTagActivity extends BaseActivity implements OnLabelListener, AdapterView.OnItemClickListener{
    private ListView lvLabels;
    private EmptyView emptyView;
    private LabelView labelView;
    private ChapterLabelAdapter labelAdapter;
    /**
     * After loading this is the same list object as UserContants.listUserLabels, so selection
     * flags set here are visible there until onDestroy clears them.
     */
    private List<UserLabelBean> listUserLabels;
    private ChapterLabelListsBean chapterLabelListsBean ;
    private Message msg;
    private CommonBean commonBean;
    private UserLabelListsBean userLabelListsBean;
    private UserSaveLabelsBean userSaveLabelsBean;
    private long chapterId;
    /**
     * Holds the ids last sent by saveLabel, so the case 3 event can carry them after the reply.
     */
    private String labelIds = "";
    private static final int SETADAPTER = 1001;
    /**
     * Cases 1 to 4 match the what codes that onSuccess assigns by reply type; SETADAPTER only
     * toggles the empty view.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case 1:
                    userLabelListsBean = (UserLabelListsBean)msg.obj;
                    if (userLabelListsBean != null){
                        if (userLabelListsBean.getStateCode() == 0){
                            if (userLabelListsBean.getData() != null && userLabelListsBean.getData().size() > 0){
                                // The list is refilled in place rather than reassigned, so the
                                // adapter built around this same list sees the new labels.
                                listUserLabels.clear();
                                listUserLabels.addAll(userLabelListsBean.getData());
                                UserContants.listUserLabels = listUserLabels;
                            }
                        }
                    }
                    // The chapter's label ids are requested only after the user labels arrive, so
                    // setSelected in case 4 has labels to match against.
                    getChapterLabels();
                    labelAdapter.notifyDataSetChanged();
                    // Sending the message queues the empty-view check to run after this case has
                    // finished.
                    sendEmptyMessage(SETADAPTER);
                    break;
                case SETADAPTER:
                    if (listUserLabels.size() == 0){
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    // This is the reply to creating labels from the popup: the returned full label
                    // list replaces the local one, and the chapter's selections are then
                    // reapplied.
                    userSaveLabelsBean = (UserSaveLabelsBean)msg.obj;
                    if (userSaveLabelsBean != null){
                        ToastUtils.show(ChapterTagActivity.this, userSaveLabelsBean.getMsg());
                        if (userSaveLabelsBean.getStateCode() == 0){
                            if (userSaveLabelsBean.getData() != null
                                    && userSaveLabelsBean.getData().size() > 0) {
                                listUserLabels.clear();
                                listUserLabels.addAll(userSaveLabelsBean.getData());
                                UserContants.listUserLabels = listUserLabels;
                            }
                        }
                    }
                    setSelected();
                    labelAdapter.notifyDataSetChanged();
                    sendEmptyMessage(SETADAPTER);
                    break;
                case 3:
                    // This is the save reply. On stateCode 0 the label-notes screen is told the
                    // new ids only when its static isLabelNote flag is set, and then this screen
                    // closes. Otherwise it stays open after the toast.
                    commonBean = (CommonBean)msg.obj;
                    if (commonBean != null){
                        ToastUtils.show(ChapterTagActivity.this, commonBean.getMsg());
                        if (commonBean.getStateCode() == 0){
                            if(LabelNotesActivity.isLabelNote){
                                LabelNoteEnventMsg eventMsg = new LabelNoteEnventMsg();
                                eventMsg.type = NoteUtils.UPDATELABEL;
                                eventMsg.labelIds = labelIds;
                                eventMsg.chapterId = chapterId;
                                EventBus.getDefault().post(eventMsg);
                            }
                            finish();
                        }
                    }
                    break;
                case 4:
                    // Keeps the chapter's label ids for setSelected and for later case 2 replies,
                    // then hides the loading indicator.
                    chapterLabelListsBean = (ChapterLabelListsBean)msg.obj;
                    setSelected();
                    labelAdapter.notifyDataSetChanged();
                    disMissLoading();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sets selected on each user label whose id appears in the chapter's id list, stopping the
     * inner search at the first match. It only sets flags to true and never clears them. Example:
     * chapter ids 3 and 7 against user labels 1, 3 and 5 select only label 3.
     */
    private void setSelected(){
        if (chapterLabelListsBean != null){
            if (chapterLabelListsBean.getStateCode() == 0){
                if (chapterLabelListsBean.getData() != null
                        && chapterLabelListsBean.getData().size() > 0){
                    int sizes = chapterLabelListsBean.getData().size();
                    int sizesUser = listUserLabels.size();
                    for (int i = 0; i < sizes; i ++){
                        for (int j = 0; j < sizesUser; j ++){
                            if (listUserLabels.get(j).getLabelId() == chapterLabelListsBean.getData().get(i)){
                                listUserLabels.get(j).setSelected(true);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_label, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.action_new:
                // Refreshes the popup's content before each showing.
                labelView.setAdapter();
                new XPopup.Builder(this).asCustom(labelView).show();
                break;
            case R.id.action_done:
                saveLabel();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Sends the chapter id together with the selected ids; a CommonBean reply is handled as case
     * 3.
     */
    private void saveLabel(){
        params = new HashMap<>();
        params.put("chapterId", chapterId);
        labelIds = getLabelIds();
        params.put("labelIds", labelIds);
        sendParams(apiAskService.saveChapterLabel(params), LoadingUtils.SUBMITLOAD);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_chapter_tag);
    }

    @Override
    public void initViews() {
        lvLabels = findViewById(R.id.lvLabels);
        emptyView = findViewById(R.id.emptyView);
        labelView = new LabelView(this);
    }

    @Override
    public void initDatas() {
        // Falls back to 0 when the extra is missing.
        chapterId = getIntent().getLongExtra("chapterId", 0);
        setTitle(getString(R.string.chaper_tag_name));
        emptyView.setEmptyContent("您还没有标签，赶快添加吧！");
        emptyView.setVisibility(View.GONE);
        listUserLabels = new ArrayList<>();
        // A non-empty cached list is reused directly and only the chapter labels are requested.
        // Otherwise the user labels are fetched, and only when UserContants.userBean is set.
        if (UserContants.listUserLabels != null && UserContants.listUserLabels.size() != 0){
            listUserLabels = UserContants.listUserLabels;
            getChapterLabels();
        } else {
            if (UserContants.userBean != null){
                sendParams(apiAskService.userLabels(), LoadingUtils.NOLOAD);
            }
        }
        // The adapter wraps listUserLabels, so later updates must change this list in place.
        labelAdapter = new ChapterLabelAdapter(listUserLabels);
        lvLabels.setAdapter(labelAdapter);
        // Shows the empty view at once when no labels are cached yet.
        handler.sendEmptyMessage(SETADAPTER);
    }

    private void getChapterLabels(){
        sendParams(apiAskService.chapterLabels(chapterId), LoadingUtils.NOLOAD);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the selection flags because the list is shared through UserContants; since
        // setSelected never clears flags, the next opening would otherwise start with old ticks.
        int size = listUserLabels.size();
        for (int i = 0; i < size; i ++){
            listUserLabels.get(i).setSelected(false);
        }
    }

    @Override
    public void setDatas() {

    }

    @Override
    public void setListener() {
        labelView.setOnLabelListener(this);
        lvLabels.setOnItemClickListener(this);
    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);
        // A body of any other type leaves what at 0, which falls to the handler's default case.
        msg = new Message();
        if (response.body() instanceof UserLabelListsBean){
            msg.what = 1;
        } else if (response.body() instanceof UserSaveLabelsBean) {
            msg.what = 2;
        } else if (response.body() instanceof CommonBean) {
            msg.what = 3;
        } else if (response.body() instanceof ChapterLabelListsBean){
            msg.what = 4;
        }
        msg.obj = response.body();
        // The handler is called directly rather than posted, so the chosen case runs on whichever
        // thread calls onSuccess.
        handler.handleMessage(msg);
    }

    /**
     * 保存新建的标签
     * @param labels 标签
     */
    @Override
    public void onCompleteLabel(String labels) {
        // Posts the label text entered in the popup; the reply comes back as a UserSaveLabelsBean
        // and is handled in case 2.
        params = new HashMap<>();
        params.put("labelIds", labels);
        sendParams(apiAskService.saveLabels(params), LoadingUtils.SUBMITLOAD);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each tap flips one label's flag, and getLabelIds collects the flags when saving.
        listUserLabels.get(position).setSelected(!listUserLabels.get(position).isSelected());
        labelAdapter.notifyDataSetChanged();
    }

    /**
     * Joins the ids of the selected labels with commas and strips the trailing comma. Example:
     * selected ids 3 and 7 build "3,7," and return "3,7".
     */
    private String getLabelIds(){
        int sizes = listUserLabels.size();
        String labelIds = "";
        for (int i = 0; i < sizes; i ++){
            if (listUserLabels.get(i).isSelected()){
                labelIds += listUserLabels.get(i).getLabelId() + ",";
            }
        }
        if (!StringUtils.isEmpty(labelIds)){
            labelIds = labelIds.substring(0, labelIds.length() - 1);
        }
        return labelIds;
    }
}
