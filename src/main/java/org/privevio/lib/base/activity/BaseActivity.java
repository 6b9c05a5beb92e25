/*
 * Base activity that sets up networking, loading indicators, dialogs and the action bar, then
 * drives subclasses through a fixed set of setup hooks in onCreate. onCreate builds two OkHttp
 * clients (one with and one without the user's token header) and a Retrofit service on the first.
 * Requests go out through sendParams, and the presenter's answers come back to onSuccess and
 * onFailure. The loadingType passed with a request picks which indicator is shown and later
 * hidden: the modal dialog for SUBMITLOAD, or the in-page loading view for PAGELOAD. The retrofit
 * and intent fields are reused, so each build or jump overwrites the last one.
 */
package org.privevio.lib.base.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.longtu.base.notice.InitListener;
import com.longtu.base.util.StringUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;
import org.privevio.lib.R;
import org.privevio.lib.api.ApiAskService;
import org.privevio.lib.bean.ExpiredEventMsg;
import org.privevio.lib.dialog.LoadingDialog;
import org.privevio.lib.flyn.Eyes;
import org.privevio.lib.http.ReceiveListener;
import org.privevio.lib.http.RequestPresenter;
import org.privevio.lib.listener.WifiListener;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.lib.view.LoadingView;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 说明：<Activity的基类/>
 */
public abstract class BaseActivity<T> extends AppCompatActivity implements ReceiveListener, InitListener, View.OnClickListener, WifiListener {

    //自定义返回码
    protected static final int EDITCODE = 0x00007D8;
    //从回收站回复笔记
    protected static final int RECOVERYNOTE = 0x00007D9;


    //默认Api请求
    protected ApiAskService apiAskService;

    //baoApi请求
    public ApiAskService baoApiService;

    //无界Api请求
    public ApiAskService wlApiService;

    /**
     * Set only by setBar(); stays null if the theme has no support action bar, and every
     * action-bar helper checks for that.
     */
    private ActionBar actionBar;

    /**
     * Null until initProgressDialog runs; the show and dismiss helpers do nothing while it is
     * null.
     */
    protected ProgressDialog progressDialog;

    /**
     * Built by initEditAlertdialog; the show and dismiss helpers check for null, but
     * setEditAlertDialogTitle does not, so it must only be called after that init.
     */
    private AlertDialog editAlertDialog;

    protected EditText etContent;

    private LoadingDialog loadingDialog;

    /**
     * Found in the subclass layout by id and may be absent, in which case the PAGELOAD indicator
     * calls do nothing.
     */
    private LoadingView loadingView;

    protected Map<String, String> params;

    private InputMethodManager inputMethodManager;

    protected Intent intent;

    private RequestPresenter requestPresenter;

    //vip会员提醒弹窗
    protected BasePopupView vipPopup;

    /**
     * Holds whichever Retrofit was built last; initBaoApi and initWlApi replace it, and only the
     * service interfaces built from it are kept.
     */
    private Retrofit retrofit;

    private OkHttpClient client;

    /**
     * Has logging and timeouts but no token interceptor; the secondary services use it so the
     * user's token is not sent to their hosts.
     */
    private OkHttpClient plainClient;

    /**
     * Reads UserContants.userBean on every request, so a login or logout takes effect without
     * rebuilding the client; with no user, an empty "token" header is still added.
     */
    private Interceptor mTokenInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request orignalRequest = chain.request();
            Request.Builder builder = orignalRequest.newBuilder().addHeader("token", UserContants.userBean != null ? UserContants.userBean.getToken() : "");
            Request request = builder.build();
            return chain.proceed(request);
        }
    };

    /**
     * Everything it logs goes out at error level under the "RetrofitLog" tag; onCreate sets its
     * level.
     */
    private HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
            Log.e("RetrofitLog", message);
        }
    });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreate, the whole restored fragment back stack is popped so that subclasses
        // start from an empty stack.
        if (savedInstanceState != null) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Handed this activity, which implements the onSuccess and onFailure callbacks below that
        // end each request's loading state.
        requestPresenter = new RequestPresenter(this);
        // Full request and response bodies are logged only when the "RetrofitLog" tag is loggable
        // at DEBUG; otherwise nothing is logged.
        loggingInterceptor.setLevel(Log.isLoggable("RetrofitLog", Log.DEBUG)
                ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.NONE);
        // Timeouts are 5 seconds to connect and 10 seconds to read; the token client below
        // inherits them because it is derived with newBuilder.
        plainClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        // only the app's own api gets the user's token header
        client = plainClient.newBuilder().addInterceptor(mTokenInterceptor).build();
        // The base URL is read from SharedUtils once here, so a changed base URL only applies to
        // activities created afterwards.
        retrofit = new Retrofit.Builder()
                .baseUrl(SharedUtils.getBaseUrl(this))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        // Built before the subclass hooks run, so initViews, initDatas and the later hooks can
        // already send requests.
        apiAskService = retrofit.create(ApiAskService.class);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        loadingDialog = new LoadingDialog(this);
        // The subclass layout must be set before the hooks below, because initViews and
        // initLoading look up views in it.
        setContentView();
        Eyes.setStatusBarColor(this, ContextCompat.getColor(this, SharedUtils.getThemeColor(this)));
        initViews();
        setBar();
        // Runs after setContentView so that the loading view can be found in the subclass layout.
        initLoading();
        initDatas();
        setDatas();
        setListener();
    }

    private void initLoading() {
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        if (loadingView != null) {
            loadingView.setWifiListener(this);
        }
    }

    //初始化baoApiService
    protected void initBaoApi() {
        // baoApiService stays null until a subclass calls this method.
        retrofit = new Retrofit.Builder()
                .baseUrl("http://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(plainClient)
                .build();
        baoApiService = retrofit.create(ApiAskService.class);
    }

    //初始化无界的
    public void initWlApi(String baseurl) {
        // baseurl must be a valid Retrofit base URL (normally ending in "/") or the builder
        // throws; wlApiService stays null until this succeeds.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseurl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(plainClient)
                .build();
        wlApiService = retrofit.create(ApiAskService.class);
    }

    /**
     * Reapplies the current theme color to both the status bar and the action bar, for example
     * after SharedUtils returns a different theme color.
     */
    protected void setStatusBackgroundColor() {
        Eyes.setStatusBarColor(this, ContextCompat.getColor(this, SharedUtils.getThemeColor(this)));
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, SharedUtils.getThemeColor(this))));
        }
    }

    /**
     * Shows an up arrow, which onSupportNavigateUp turns into finish(), and clears the title; on
     * Lollipop and later the elevation is set to 0 so the bar has no shadow.
     */
    protected void setBar() {
        actionBar = getSupportActionBar();//获得ActionBar对象
        if (actionBar != null) {//如果ActionBar存在,设置背景色、返回按钮和标题
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, SharedUtils.getThemeColor(this))));
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                actionBar.setElevation(0);
            }
            actionBar.setTitle("");
        }
    }

    /**
     * Replaces the whole bar content with a centered view that fills it; setDisplayOptions with
     * only DISPLAY_SHOW_CUSTOM also turns off home-as-up and the title.
     */
    protected void setBar(View view) {
        if (actionBar != null) {
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            actionBar.setCustomView(view, layoutParams);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }


    /**
     * Each call makes a new non-cancelable dialog; the back key cannot close it, so
     * disMissProgress must be called.
     */
    protected void initProgressDialog(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
    }

    protected void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void disMissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected boolean isProgressDialog() {
        if (progressDialog != null) {
            return progressDialog.isShowing();
        }
        return false;
    }

    /**
     * A null or empty title is ignored, which leaves the blank title set in setBar.
     */
    protected void setTitle(String title) {
        if (!StringUtils.isEmpty(title)) {
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The activity is finished first, so the up arrow behaves like back whatever the parent
        // returns.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on the first resume right after onCreate, so subclasses get it once at start
        // as well as on each return.
        ResumeDatas();
    }

    /**
     * activity无返回值跳转，直接传Intent
     *
     * @param intent
     */
    public void Jump(Intent intent) {
        startActivity(intent);
    }

    /**
     * activity无返回值跳转，直接传Class
     *
     * @param cls
     */
    public void Jump(Class cls) {
        // Stores the intent in the shared field, which vipDialog also overwrites.
        intent = new Intent(this, cls);
        startActivity(intent);
    }

    /**
     * activity需要返回值跳转，直接传Intent
     *
     * @param intent
     */
    public void Jump(Intent intent, int code) {
        startActivityForResult(intent, code);
    }

    /**
     * Example: SUBMITLOAD shows the modal loading dialog, PAGELOAD shows the in-page view; any
     * other value sends the request with no indicator. The same loadingType is passed through so
     * the callbacks hide the matching indicator.
     */
    public void sendParams(Call<T> call, int loadingType) {
        if (loadingType == LoadingUtils.SUBMITLOAD) {//正常加载有遮罩
            show();
        } else if (loadingType == LoadingUtils.PAGELOAD) {//加载时间长的 带wifi网络异常的
            showLoading();
        }
        requestPresenter.sendParams(call, loadingType);
    }


    /**
     * Only a GONE view is shown; a view left INVISIBLE stays hidden.
     */
    private void showLoading() {
        if (loadingView != null && loadingView.getVisibility() == View.GONE) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    protected void show() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Any other loadingType hides nothing; the token check runs for every successful response.
     */
    @Override
    public void onSuccess(retrofit2.Response response, int loadingType) {
        if (loadingType == LoadingUtils.SUBMITLOAD) {
            disMiss();
        } else if (loadingType == LoadingUtils.PAGELOAD) {
            disMissLoading();
        }
        isExpiredToken(response);
    }

    /**
     * 判断token是否过期
     */
    public static void isExpiredToken(retrofit2.Response response) {
        try {
            Gson gson = new Gson();
            JSONObject jsonObject = new JSONObject(gson.toJson(response.body()));
            if (jsonObject.has("stateCode")) {
                int stateCode = jsonObject.getInt("stateCode");
                if (stateCode == 80013) {
                    ExpiredEventMsg expiredEventMsg = new ExpiredEventMsg();
                    EventBus.getDefault().post(expiredEventMsg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    protected void disMissLoading() {
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    protected void disMiss() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * For PAGELOAD the loading view is not hidden; NoLoading switches it with setLoadingVisible
     * instead.
     */
    @Override
    public void onFailure(String message, int loadingType) {
        if (loadingType == LoadingUtils.SUBMITLOAD) {
            disMiss();
        } else if (loadingType == LoadingUtils.PAGELOAD) {
            NoLoading();
        }

    }

    private void NoLoading() {
        if (loadingView != null) {
            loadingView.setLoadingVisible();
        }
    }

    /**
     * Any exception, such as when no view has focus and getCurrentFocus returns null, is
     * swallowed, and the call then does nothing.
     */
    protected void hideInput() {
        if (inputMethodManager != null && inputMethodManager.isActive()) {
            try {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
            }
        }
    }

    protected void showInput(View view) {
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(view, 0);
        }
    }

    //切换软键盘的显示与隐藏
    protected void toggleInput() {
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(0, 0);
        }
    }

    //使弹窗消失
    protected void dissPopup(BasePopupView popupView) {
        if (popupView != null) {
            popupView.dismiss();
        }
    }

    //比较通用的自定义网络异常提醒弹窗
    public void showFail(String exception) {
        // Fixed title, with the given text as the body; confirm only closes the popup.
        new XPopup.Builder(BaseActivity.this)
                .asConfirm("网络异常", exception, new OnConfirmListener() {
                    @Override
                    public void onConfirm() {

                    }
                })
                .show();

    }


    /**
     * Must run before showEditAlertDialog or setEditAlertDialogTitle. The null button listeners
     * are replaced in showEditAlertDialog.
     */
    protected void initEditAlertdialog() {
        View inflate = LayoutInflater.from(this).inflate(R.layout.new_file, null);
        etContent = inflate.findViewById(R.id.etContent);
        editAlertDialog = new AlertDialog.Builder(this).setView(inflate)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();
    }


    //使编辑弹窗消失
    protected void dissEditAlertdialog() {
        if (editAlertDialog != null) {
            editAlertDialog.dismiss();
        }
    }

    /**
     * Buttons exist only once the dialog is shown, so getButton must follow show(). Setting our
     * own listeners stops the default auto-dismiss: OK only calls onOk, which must dismiss the
     * dialog itself, while cancel clears the text and dismisses.
     */
    public void showEditAlertDialog() {
        if (editAlertDialog != null) {
            editAlertDialog.show();
            Button btnOk = editAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnOk.setTextColor(ContextCompat.getColor(this, R.color.color_333));
            Button btnCancel = editAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnCancel.setTextColor(ContextCompat.getColor(this, R.color.color_888));
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOk();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    etContent.setText("");
                    dissEditAlertdialog();
                }
            });
        }
    }

    /**
     * Hook for the edit dialog's OK button; the dialog stays open unless the override calls
     * dissEditAlertdialog.
     */
    protected void onOk() {

    }


    /**
     * tag 0 limits input to 50 characters; any other tag limits it to 15. Null or empty title and
     * hint leave the current ones unchanged.
     */
    public void setEditAlertDialogTitle(String title, String hint, int tag) {
        if (!StringUtils.isEmpty(title)) {
            editAlertDialog.setTitle(title);
        }
        if (!StringUtils.isEmpty(hint)) {
            etContent.setHint(hint);
        }

        if (tag == 0) {
            etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        } else {
            etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        }

    }


    //比较通用的普通用户提示升级弹窗
    protected void vipDialog(Class cls, String source) {
        // Confirm opens cls with the given "source" extra; cancel only closes the popup. The popup
        // is kept in vipPopup so it can be passed to dissPopup.
        vipPopup = new XPopup.Builder(BaseActivity.this)
                .asConfirm("会员提醒", "此功能VIP用户独享", "取消", "升级VIP",
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                intent = new Intent(BaseActivity.this, cls);
                                intent.putExtra("source", source);
                                Jump(intent);
                            }
                        }, new OnCancelListener() {
                            @Override
                            public void onCancel() {

                            }
                        }, false)
                .show();
    }

    //比较通用的普通用户提示升级弹窗
    protected void vipDialog(Class cls, String message, String source) {
        // Same as the two-argument form but with a caller-supplied message.
        vipPopup = new XPopup.Builder(BaseActivity.this)
                .asConfirm("会员提醒", message, "取消", "升级VIP",
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                intent = new Intent(BaseActivity.this, cls);
                                intent.putExtra("source", source);
                                Jump(intent);
                            }
                        }, new OnCancelListener() {
                            @Override
                            public void onCancel() {

                            }
                        }, false)
                .show();
    }


    /**
     * Empty default; subclasses override it to reload.
     */
    @Override
    public void Refresh() {

    }

    /**
     * Empty default called from onResume; subclasses override it to refresh data each time the
     * activity comes to the front.
     */
    @Override
    public void ResumeDatas() {

    }

}
