/*
 * Splash screen that loads app configuration, reports the device and user to the server, then
 * opens HomeActivity. initDatas sends two requests: the base-config call, and userStart with app
 * version, device details and, if stored, the user's type and unionid. It also posts message 66
 * for two seconds later. onSuccess turns each reply into handler message 1 (config) or 2 (user).
 * The handler saves config values in SharedUtils, saves or clears the stored user and syncs that
 * user into the local database. Message 66 opens Home; the start flag makes only the first 66 act.
 */
package org.privevio.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.org.privevio.wordone.R;

import com.google.gson.Gson;
import com.longtu.base.util.StringUtils;

import java.util.HashMap;

import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.AppBaseBean;
import org.privevio.lib.bean.UserBean;
import org.privevio.lib.bean.UserLoginBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.Images;
import org.privevio.lib.dao.User;
import org.privevio.lib.flyn.Eyes;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.QiniuUtils;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class StartActivity extends BaseActivity {

    private AppBaseBean appBaseBean;
    /**
     * Value passed to appBaseUrl when requesting the app configuration.
     */
    private String page = "org.privevio";
    private DaoManager daoManager;
    private Message msg;
    private UserLoginBean userLoginBean;
    /**
     * Becomes true once Home has been started or the activity is destroyed; later 66 messages then
     * return at once.
     */
    private boolean start = false;
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    appBaseBean = (AppBaseBean) msg.obj;
                    // Only a reply with state code 0 and data is applied, and each string is
                    // stored only when non-empty, so an empty value keeps whatever was stored
                    // before.
                    if (appBaseBean != null && appBaseBean.getStateCode()==0 && appBaseBean.getData() != null) {
                        if (!StringUtils.isEmpty(appBaseBean.getData().getBaseUrl())) {
                            SharedUtils.setBaseUrl(StartActivity.this, appBaseBean.getData().getBaseUrl());
                        }
                        if (!StringUtils.isEmpty(appBaseBean.getData().getAsKey())) {
                            SharedUtils.setAsKey(StartActivity.this, appBaseBean.getData().getAsKey());
                        }
                        if (!StringUtils.isEmpty(appBaseBean.getData().getDefalutImgUrl())) {
                            SharedUtils.setDefalutImg(StartActivity.this, appBaseBean.getData().getDefalutImgUrl());
                        }
                        if (!StringUtils.isEmpty(appBaseBean.getData().getShareBaseUrl())) {
                            SharedUtils.setShareUrl(StartActivity.this, appBaseBean.getData().getShareBaseUrl());
                        }
                        // Share count, upgrade flag and version are set in order, and an exception
                        // in any of them silently skips the ones after it.
                        try {
                            SharedUtils.setShareNum(StartActivity.this,appBaseBean.getData().getShareNum());
                            UserContants.upgrade = appBaseBean.getData().getUpgrade();
                            if (appBaseBean.getData().getApp() != null)
                                SharedUtils.setVersion(StartActivity.this,appBaseBean.getData().getApp().getQqone());
                        } catch (Exception e) {

                        }
                    }
                    break;
                case 2:
                    userLoginBean = (UserLoginBean) msg.obj;
                    if (userLoginBean != null && userLoginBean.getStateCode() == 0) {
                        if (userLoginBean.getData() != null) {
                            // Only status 1 persists the user as JSON, makes it current and syncs
                            // it into the database; any other status, missing data or non-zero
                            // state code clears the stored copy, while UserContants.userBean keeps
                            // whatever initDatas loaded.
                            if (userLoginBean.getData().getStatus() == 1) {
                                SharedUtils.setUserInfo(StartActivity.this, new Gson().toJson(userLoginBean.getData()));
                                UserContants.userBean = userLoginBean.getData();
                                addFindDb();
                            } else {
                                SharedUtils.setUserInfo(StartActivity.this, null);
                            }
                        } else {
                            SharedUtils.setUserInfo(StartActivity.this, null);
                        }
                    } else {
                        SharedUtils.setUserInfo(StartActivity.this, null);
                    }
                    // Opens Home one second after a user reply; whichever message 66 arrives first
                    // wins.
                    handler.sendEmptyMessageDelayed(66,1000);
                    break;
                case 66:
                    if (start)
                        return;
                    start = true;
                    // Finishing before Home starts keeps the splash off the back stack.
                    finish();
                    intent = new Intent(StartActivity.this, HomeActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Looks the current user up by unionid: an existing row gets its avatar image and profile
     * fields updated, otherwise an image row is created first and the new user row is linked to
     * it. It needs UserContants.userBean and its header to be set.
     */
    private void addFindDb() {
        User user = daoManager.findUser(UserContants.userBean.getUnionid());
        if (user != null) {
            daoManager.updateImages(user.getImage(),UserContants.userBean.getHeader().getImgUrl(), 0);
            daoManager.updateUser(user,UserContants.userBean.getNickname(), UserContants.userBean.getSex(), UserContants.userBean.getUserType());
        } else {
            Images images = daoManager.addImages(UserContants.userBean.getHeader().getImgUrl(), 0);
            daoManager.addUser(UserContants.userBean.getUnionid(),UserContants.userBean.getNickname(), UserContants.userBean.getSex(), UserContants.userBean.getUserType(), images);
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_start);
    }

    @Override
    public void initViews() {
        Eyes.setStatusBarLightMode(this, Color.WHITE);
    }

    @Override
    public void initDatas() {
        daoManager=DaoManager.getInstance(this);
        // Must run before baoApiService is used on the next line.
        initBaoApi();
        sendParams(baoApiService.appBaseUrl(page),LoadingUtils.NOLOAD);
        if (UserContants.userBean == null) {
            // Restores the saved user, then discards it when QiniuUtils.getTime() is more than
            // 60*60*8 = 28800 past its timestamp.
            UserContants.userBean = new Gson().fromJson(SharedUtils.getUserInfo(getApplicationContext()), UserBean.class);
            if (UserContants.userBean != null && QiniuUtils.getTime() - UserContants.userBean.getTimestamp() > 60*60*8) {
                UserContants.userBean = null;
            }
        }
        // A fresh map, so no keys from an earlier request are carried into userStart.
        params = new HashMap<>();
        PackageManager manager = this.getPackageManager();//获取包管理器
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);//通过包名获取版本信息
            params.put("appVer",info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        params.put("appName",getResources().getString(R.string.app_name)+ UserContants.TAG);
        params.put("mobileVer", android.os.Build.VERSION.RELEASE);
        params.put("mobileModel",android.os.Build.MODEL);
        params.put("type","1");
        // userType and unionid come from the stored user JSON, as empty strings when a key is
        // absent; a parse error sends neither.
        if (SharedUtils.getUserInfo(this) != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(SharedUtils.getUserInfo(this));
                params.put("userType",jsonObject.has("userType")?jsonObject.getString("userType"):"");
                params.put("unionid",jsonObject.has("unionid")?jsonObject.getString("unionid"):"");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Both requests use LoadingUtils.NOLOAD, so onSuccess tells the replies apart by body type.
        sendParams(apiAskService.userStart(params),LoadingUtils.NOLOAD);
        // Fallback: Home opens after two seconds even if neither reply ever arrives.
        handler.sendEmptyMessageDelayed(66,2000);
    }

    @Override
    public void setDatas() {

    }

    @Override
    public void setListener() {

    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        // A new Message is needed each time because a sent Message belongs to the queue. A body of
        // any other type leaves what at 0, which no case handles.
        msg = new Message();
        if (response.body() instanceof AppBaseBean) {
            msg.what = 1;
        } else if (response.body() instanceof UserLoginBean) {
            msg.what = 2;
        }
        msg.obj = response.body();
        handler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left by back before Home opened: a pending or later message 66 opens nothing.
        start = true;
    }
}
