/*
 * Shows the signed-in user's chapter messages as a paged list with pull-to-refresh and
 * load-on-scroll. getMsgs requests one page built from the current page, num and order. onSuccess
 * tags each reply and posts it to handler, where what 1 fills the list and what 2 handles a
 * mark-read reply. Paging is gated by page, the loading flag and the adapter's loading state
 * together. selectPos carries the tapped row from OnItemClick through the permission request to
 * the mark-read reply, and an opened message always ends in WebPreviewActivity.
 */
package org.privevio.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.ToastUtils;
import com.luck.picture.lib.permissions.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.privevio.adapter.MsgAdapter;
import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.CommonBean;
import org.privevio.lib.bean.UserChapterMsgsBean;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.lib.view.EmptyView;
import org.privevio.listener.onLoadMoreListener;
import org.privevio.utils.PreviewType;

import retrofit2.Call;
import retrofit2.Response;

public class MyMsgActivity extends BaseActivity implements OnRecyclerViewItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    //用户章节消息数据
    private UserChapterMsgsBean userChapterMsgsBean;
    /**
     * Backing list shared with msgAdapter; a page 1 reply replaces its contents and later pages
     * append to it.
     */
    private List<UserChapterMsgsBean.DataBean> listMsgs;
    //消息适配器
    private MsgAdapter msgAdapter;
    //消息
    private Message msg;
    //空状态页面
    private EmptyView emptyView;
    //下拉刷新
    private SwipeRefreshLayout swipeRefresh;
    //消息列表线性布局
    protected LinearLayoutManager linearLayoutManager;
    private RecyclerView recyclerMsgs;
    /**
     * Next page to request, starting at 1. Scroll loading increments it and pull-to-refresh resets
     * it.
     */
    private int page = 1;
    private String order = "updateTime";
    /**
     * Page size. A reply with at least this many items lets the adapter ask for another page.
     */
    private int num = 10;
    //是否加载中
    private boolean loading = false;
    //选中的消息位置
    private int selectPos = -1;
    /**
     * Set for 2000 ms after an item tap, so further taps are ignored until handler receives
     * ITEMNOTE.
     */
    private boolean itemOnCilck = false;
    /**
     * Goes through the same handler as reply codes 1 and 2, so its value must differ from them.
     */
    private static final int ITEMNOTE = 3006;
    private CommonBean commonBean;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_my_msg);
    }

    @Override
    public void initViews() {
        emptyView = findViewById(R.id.emptyView);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        recyclerMsgs = findViewById(R.id.recyclerMsgs);
    }

    @Override
    public void initDatas() {
        setTitle(getString(R.string.msg_name));
        emptyView.setVisibility(View.GONE);
        emptyView.setEmptyContent("暂无消息通知");
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerMsgs.setLayoutManager(linearLayoutManager);
        recyclerMsgs.setItemAnimator(new DefaultItemAnimator());
        listMsgs = new ArrayList<>();
        msgAdapter = new MsgAdapter(listMsgs, this, this);
        recyclerMsgs.setAdapter(msgAdapter);
        // The first load and Refresh use PAGELOAD, while paging and pull-to-refresh use NOLOAD.
        // The loading type is passed as-is to sendParams.
        getMsgs(LoadingUtils.PAGELOAD);
    }

    /**
     * 获取用户消息
     *
     * @param loadingType 加载提示类型
     */
    private void getMsgs(int loadingType) {
        // The map is rebuilt on every call from the current fields, so page must be set before
        // calling.
        params = new HashMap<>();
        params.put("num", "" + num);
        params.put("order", order);
        params.put("page", "" + page);
        Call<UserChapterMsgsBean> call = apiAskService.msgChapterLists(params);
        sendParams(call, loadingType);
    }

    @Override
    public void setDatas() {
        if (swipeRefresh != null) {
            // The refresh spinner takes the colour resource returned by SharedUtils.getThemeColor.
            swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, SharedUtils.getThemeColor(this)));
        }
    }

    @Override
    public void setListener() {
        swipeRefresh.setOnRefreshListener(this);
        recyclerMsgs.addOnScrollListener(new onLoadMoreListener() {
            @Override
            protected void onLoading(final int countItem, int lastItem) {
                // The loading flag and the adapter's loading state both block new requests, so
                // fast scrolling can't start a second page before the first reply arrives.
                // loading is set before the delay, so no second task is posted meanwhile.
                if (!loading && !msgAdapter.isLoading() && UserContants.userBean != null) {
                    loading = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // page advances only when the delayed task runs, just before the
                            // request is sent.
                            page++;
                            getMsgs(LoadingUtils.NOLOAD);
                        }
                    }, 300);

                }
            }
        });
    }

    @Override
    public void OnItemClick(View v, int pos) {
        // A second tap within the 2000 ms window is dropped, so a double tap opens at most one
        // screen.
        if (itemOnCilck) {
            return;
        }
        selectPos = pos;
        itemOnCilck = true;
        handler.sendEmptyMessageDelayed(ITEMNOTE, 2000);
        initPermissions();
    }

    @Override
    public void OnItemLongClick(View view, int position) {

    }

    /**
     * 自己的对应权限申请
     */
    protected void initPermissions() {
        new RxPermissions(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Observer<Boolean>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // selectPos is read only after the storage permissions are granted. An
                        // unread row is first marked read on the server and then opened from
                        // handler case 2; a row already read opens at once.
                        if (aBoolean) {
                            if (listMsgs.get(selectPos).getIsRead() == 0) {
                                Call<CommonBean> call = apiAskService.msgChpaterRead(listMsgs.get(selectPos).getId());
                                sendParams(call, LoadingUtils.SUBMITLOAD);
                            } else {
                                intent = new Intent(MyMsgActivity.this, WebPreviewActivity.class);
                                intent.putExtra("title", listMsgs.get(selectPos).getTitle());
                                intent.putExtra("type", PreviewType.EDIT);
                                intent.putExtra("msgContent", listMsgs.get(selectPos).getContent());
                                intent.putExtra("chapterId", listMsgs.get(selectPos).getChapterId());
                                Jump(intent);
                            }
                        } else {
                            ToastUtils.show(MyMsgActivity.this, "授权被拒绝");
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
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);
        msg = new Message();
        // Any other body type leaves what at 0, which no case handles.
        if (response.body() instanceof UserChapterMsgsBean) {
            msg.what = 1;
        } else if (response.body() instanceof CommonBean) {
            msg.what = 2;
        }
        msg.obj = response.body();
        handler.sendMessage(msg);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The list is cleared before the reply is checked, so on page 1 a failed reply
                    // leaves the list empty and shows the empty view.
                    if (page == 1) {
                        listMsgs.clear();
                    }
                    userChapterMsgsBean = (UserChapterMsgsBean) msg.obj;
                    loading = false;
                    // The adapter is first marked as loading, which blocks scroll loading, and is
                    // reopened only when a full page came back. With num at 10, a reply of 10
                    // items allows another page, while 7 items end paging.
                    msgAdapter.setLoading(true);
                    if (userChapterMsgsBean != null && userChapterMsgsBean.getStateCode() == 0) {
                        if (userChapterMsgsBean.getData() != null) {
                            listMsgs.addAll(userChapterMsgsBean.getData());
                            if (userChapterMsgsBean.getData().size() >= num) {
                                msgAdapter.setLoading(false);
                            }
                        }
                    }
                    msgAdapter.notifyDataSetChanged();
                    swipeRefresh.setRefreshing(false);
                    // The empty view is shown only when the list holds no items, and hidden again
                    // once any arrive.
                    if (listMsgs.size() > 0) {
                        if (emptyView.getVisibility() == View.VISIBLE) {
                            emptyView.setVisibility(View.GONE);
                        }
                    } else {
                        if (listMsgs.size() == 0 && emptyView.getVisibility() == View.GONE) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 2:
                    commonBean = (CommonBean) msg.obj;

                    if (commonBean != null) {
                        if (commonBean.getStateCode() == 0) {
                            // isRead is set locally so a later tap on the same row opens it
                            // without another mark-read call; the notify redraws the row's read
                            // state.
                            listMsgs.get(selectPos).setIsRead(1);
                            intent = new Intent(MyMsgActivity.this, WebPreviewActivity.class);
                            intent.putExtra("title", listMsgs.get(selectPos).getTitle());
                            intent.putExtra("type", PreviewType.EDIT);
                            intent.putExtra("msgContent", listMsgs.get(selectPos).getContent());
                            intent.putExtra("chapterId", listMsgs.get(selectPos).getChapterId());
                            Jump(intent);
                            msgAdapter.notifyDataSetChanged();
                        } else {
                            ToastUtils.show(MyMsgActivity.this, commonBean.getMsg());
                        }
                    }

                    break;
                case ITEMNOTE:
                    itemOnCilck = false;
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // page is reset inside the delayed task, just before the request, so the page 1
                // reply replaces the list.
                page = 1;
                getMsgs(LoadingUtils.NOLOAD);
            }
        }, 500);
    }

    @Override
    public void Refresh() {
        // Reloads whatever page is current, with the PAGELOAD indicator; page is not reset here.
        getMsgs(LoadingUtils.PAGELOAD);
    }

    @Override
    public void onClick(View view) {

    }
}
