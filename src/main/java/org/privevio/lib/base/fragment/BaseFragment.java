/*
 * Base for fragments that call the server. onCreateView builds an ApiAskService with a token
 * header and optional logging. It then runs the subclass hooks in a fixed order: setContentView
 * sets layout, the view is inflated, initViews runs, the optional loading view is looked up, then
 * initDatas, setDatas and setListener. Requests go through sendParams, which shows a mask chosen
 * by loadingType before RequestPresenter sends the call. onSuccess and onFailure hide that mask
 * again, so subclasses that override them call super.
 */
package org.privevio.lib.base.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.longtu.base.notice.InitListener;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.privevio.lib.R;
import org.privevio.lib.api.ApiAskService;
import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.dialog.LoadingDialog;
import org.privevio.lib.http.ReceiveListener;
import org.privevio.lib.http.RequestPresenter;
import org.privevio.lib.listener.WifiListener;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.lib.view.LoadingView;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 说明：<Fragment的基类/>，请求与加载遮罩同 BaseActivity
 */
public abstract class BaseFragment<T> extends Fragment implements ReceiveListener, InitListener, View.OnClickListener, WifiListener {

    //布局，由 setContentView() 设置
    protected int layout;

    /**
     * Root view inflated from layout and returned by onCreateView; null before that.
     */
    protected View view;

    /**
     * Overwritten by every Jump(Class) call.
     */
    protected Intent intent;

    protected Map<String, String> params;

    /**
     * Created in onCreateView, so it is null until the fragment's view exists.
     */
    protected ApiAskService apiAskService;

    private RequestPresenter requestPresenter;

    private LoadingDialog loadingDialog;

    private LoadingView loadingView;

    /**
     * Reads UserContants.userBean on every request, so a token set after login applies without
     * rebuilding the client. With no user an empty token header is sent.
     */
    private Interceptor mTokenInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request orignalRequest = chain.request();
            // addHeader appends rather than replaces, so a call that already sets a token header
            // ends up with two.
            Request.Builder builder = orignalRequest.newBuilder().addHeader("token", UserContants.userBean != null ? UserContants.userBean.getToken() : "");
            return chain.proceed(builder.build());
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        requestPresenter = new RequestPresenter(this);
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.e("RetrofitLog", message);
            }
        });
        // Bodies are logged only when the RetrofitLog tag is enabled at DEBUG on the device;
        // otherwise the level is NONE.
        loggingInterceptor.setLevel(Log.isLoggable("RetrofitLog", Log.DEBUG)
                ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.NONE);
        // Application interceptors run in the order added, so the logger sees the request before
        // the token header is attached. Timeouts are 5 s to connect and 10 s to read.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(mTokenInterceptor)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(SharedUtils.getBaseUrl(getActivity()))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        apiAskService = retrofit.create(ApiAskService.class);
        loadingDialog = new LoadingDialog(getActivity());
        // Must assign layout before the inflate below, or inflation has no valid resource.
        setContentView();
        view = inflater.inflate(layout, container, false);
        initViews();
        // Looked up after initViews, so a subclass cannot reach loadingView from there. Layouts
        // without R.id.loadingView simply get no page mask.
        loadingView = view.findViewById(R.id.loadingView);
        if (loadingView != null) {
            loadingView.setWifiListener(this);
        }
        initDatas();
        setDatas();
        setListener();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // ResumeDatas runs on every resume, including the first one right after onCreateView.
        ResumeDatas();
    }

    public void Jump(Intent intent) {
        startActivity(intent);
    }

    public void Jump(Class cls) {
        intent = new Intent(getActivity(), cls);
        startActivity(intent);
    }

    /**
     * The fragment's own startActivityForResult, so its onActivityResult gets the reply.
     */
    public void Jump(Intent intent, int code) {
        startActivityForResult(intent, code);
    }

    /**
     * SUBMITLOAD shows the dialog unless it is already up, so parallel submits share one dialog
     * and the first reply hides it. PAGELOAD shows loadingView only from GONE. Any other type
     * shows no mask.
     */
    public void sendParams(Call<T> call, int loadingType) {
        if (loadingType == LoadingUtils.SUBMITLOAD) {//正常加载有遮罩
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else if (loadingType == LoadingUtils.PAGELOAD) {//加载时间长的 带wifi网络异常的
            if (loadingView != null && loadingView.getVisibility() == View.GONE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }
        requestPresenter.sendParams(call, loadingType);
    }

    @Override
    public void onSuccess(retrofit2.Response response, int loadingType) {
        if (loadingType == LoadingUtils.SUBMITLOAD) {
            disMiss();
        } else if (loadingType == LoadingUtils.PAGELOAD) {
            disMissLoading();
        }
        // The token-expiry check runs after the mask is hidden, on every reply.
        BaseActivity.isExpiredToken(response);
    }

    @Override
    public void onFailure(String message, int loadingType) {
        if (loadingType == LoadingUtils.SUBMITLOAD) {
            disMiss();
        } else if (loadingType == LoadingUtils.PAGELOAD && loadingView != null) {
            // The page mask is not hidden on failure; setLoadingVisible() is called on it instead.
            loadingView.setLoadingVisible();
        }
    }

    protected void disMiss() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    protected void disMissLoading() {
        // Hides only from VISIBLE; an INVISIBLE view is left as it is.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    //比较通用的自定义网络异常提醒弹窗
    public void showFail(String exception) {
        // The confirm button runs no code of its own.
        new XPopup.Builder(getActivity())
                .asConfirm("网络异常", exception, new OnConfirmListener() {
                    @Override
                    public void onConfirm() {

                    }
                })
                .show();
    }

    @Override
    public void Refresh() {

    }

    @Override
    public void ResumeDatas() {

    }
}
