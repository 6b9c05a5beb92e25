/*
 * Signs a user in through QQ or WeChat and, once the server accepts the account, stores it and
 * closes the screen. A QQ tap starts a three-step chain in onComplete, tracked by qqType: first
 * the login reply, then the profile, then the union id. After the last step the gathered fields go
 * to userLogin. A WeChat tap leaves the app, and on return ResumeDatas either sends the shared
 * wxCode to the same endpoint or shows the shared wxErrCode. Either server reply reaches onSuccess
 * and is posted to handler, which saves the account to shared preferences, UserContants.userBean
 * and the database through addFindDb.
 */
package org.privevio.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import cn.org.privevio.wordone.R;

import com.google.gson.Gson;
import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.tencent.connect.UnionInfo;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.UserLoginBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.Images;
import org.privevio.lib.dao.User;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.QQUtils;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.lib.utils.WxHandle;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements IUiListener {

    //微信
    private RelativeLayout rlWX;
    //QQ
    private RelativeLayout rlQQ;
    //消息
    private Message msg;

    //用户登录数据
    private UserLoginBean userLoginBean;
    //数据库管理
    private DaoManager daoManager;

    /**
     * QQ登录 start
     **/
    private String openid;
    private String unionID;
    private String nickname;
    private String figureurl;
    private String sex;
    private String year;
    private String addr;
    /**
     * Step of the QQ chain that onComplete expects next: 0 for the login reply, 1 for the profile
     * reply, 2 for the union id reply. It is set back to 0 after the last step and when a new QQ
     * login starts.
     */
    private int qqType = 0;
    private UserInfo mInfo;
    private Tencent mTencent;
    /*** QQ登录End **/

    private boolean wxLogin = false;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_login);
    }

    @Override
    public void initViews() {
        rlWX = findViewById(R.id.rlWX);
        rlQQ = findViewById(R.id.rlQQ);
    }

    @Override
    public void initDatas() {
        setTitle(getString(R.string.login_name));
        initProgressDialog("登录中...");
        daoManager = DaoManager.getInstance(this);

        // onComplete compares the reply's client_id with this same app id string to accept the
        // union id reply, so the two must match.
        mTencent = Tencent.createInstance("QQ_APP_ID_PLACEHOLDER", getApplicationContext());
    }

    @Override
    public void setDatas() {

    }

    @Override
    public void setListener() {
        rlQQ.setOnClickListener(this);
        rlWX.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.rlWX:
                // wxLogin records that a WeChat round trip is pending, so ResumeDatas can hide the
                // progress if the user comes back with no code.
                if (WxHandle.isWeixinAvilible(this)) {
                    wxLogin = true;
                    showProgress();
                    WxHandle.Login(this);
                } else {
                    ToastUtils.show(this, "手机没有安装微信");
                }
                break;
            case R.id.rlQQ:
                if (QQUtils.isQQClientAvailable(this)) {
                    // The stored token and open id are cleared before the session check, and
                    // qqType is set to 0, so the next onComplete is read as the login step.
                    mTencent.setAccessToken(null, null);
                    mTencent.setOpenId(null);
                    if (!mTencent.isSessionValid()) {
                        showProgress();
                        qqType = 0;
                        mTencent.login(this, "all", this);
                    }
                } else {
                    ToastUtils.show(this, "手机没有安装QQ");
                }
                break;
        }
    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);
        // Only a UserLoginBean body gets what 1; any other body leaves what at 0, which handler
        // ignores.
        msg = new Message();
        if (response.body() instanceof UserLoginBean) {
            msg.what = 1;
        }
        msg.obj = response.body();
        handler.sendMessage(msg);

    }

    @Override
    public void onComplete(Object response) {
        try {
            // The login, profile and union id replies all arrive at this one listener, so qqType
            // and the reply's fields decide which step this reply belongs to.
            JSONObject json = new JSONObject(response.toString());
            if (json.has("ret") && json.getInt("ret") == 0) {
                // For a login reply that has an openid, the token and open id are stored on the
                // Tencent instance before UserInfo is built from its token, and then the profile
                // is requested with this activity as listener.
                if (qqType == 0 && json.has("openid")) {

                    openid = json.getString("openid");
                    String access_token = json.has("access_token") ? json.getString("access_token") : "";
                    String expires_in = json.has("expires_in") ? json.getString("expires_in") : "";
                    mTencent.setAccessToken(access_token, expires_in);
                    mTencent.setOpenId(openid);
                    qqType = 1;
                    mInfo = new UserInfo(this, mTencent.getQQToken());
                    mInfo.getUserInfo(this);
                } else if (qqType == 1) {
                    qqType = 2;
                    figureurl = json.has("figureurl_2") ? json.getString("figureurl_2") : "";
                    sex = json.has("gender") ? json.getString("gender") : "";
                    // A gender of "女" becomes "2"; any other value, including a missing field read
                    // as "", becomes "1".
                    sex = sex.equals("女") ? "2" : "1";
                    nickname = json.has("nickname") ? json.getString("nickname") : "";
                    year = json.has("year") ? json.getString("year") : "";
                    String province = json.has("province") ? json.getString("province") : "";
                    String city = json.has("city") ? json.getString("city") : "";
                    // Province and city are joined with no separator, so "A" and "B" give "AB".
                    addr = province + city;
                    UnionInfo unionInfo = new UnionInfo(this, mTencent.getQQToken());
                    unionInfo.getUnionId(this);
                }
            } else {
                // The union id reply is handled in this branch: it must lack ret 0, carry a
                // client_id equal to the app id, and arrive while qqType is 2. Any other reply
                // here is shown as a failed authorisation.
                if (json.has("client_id") && json.getString("client_id").equals("QQ_APP_ID_PLACEHOLDER") && qqType == 2) {
                    unionID = json.has("unionid") ? json.getString("unionid") : "";
                    //获取qq信息成功
                    params = new HashMap<>();
                    params.put("openid", openid);
                    params.put("unionid", unionID);
                    params.put("nickname", nickname);
                    params.put("imgUrl", figureurl);
                    params.put("brith", year);
                    params.put("sex", sex);
                    params.put("addr", addr);
                    params.put("userType", "qq");
                    params.put("source", getResources().getString(R.string.app_name) + UserContants.TAG);
                    Call<UserLoginBean> call = apiAskService.userLogin("wordone", params);
                    sendParams(call, LoadingUtils.NOLOAD);
                } else {
                    disMissProgress();
                    ToastUtils.show(this, "授权失败");
                }
                // qqType goes back to 0 after either outcome, so the next reply is not taken as
                // part of this chain.
                qqType = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(UiError uiError) {
        // An error or cancel from any QQ step only hides the progress; qqType is reset when the
        // next QQ login starts.
        disMissProgress();
    }

    @Override
    public void onCancel() {
        disMissProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these two request codes are handed to the QQ SDK, which passes the result on to
        // this activity's listener methods; every result still reaches the superclass.
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 账户被禁止登录提示
     */
    private void forbid() {

        OnConfirmListener confirmListener = new OnConfirmListener() {
            @Override
            public void onConfirm() {
            }
        };
        OnCancelListener cancelListener = new OnCancelListener() {
            @Override
            public void onCancel() {
            }
        };
        // Shown from handler when the returned account status is not 1; in that case the account
        // is neither saved nor is the screen finished.
        new XPopup.Builder(this)
                .asConfirm("账户已被禁止登录！", "如有疑问联系客服QQ123456789", "取消", "去联系", confirmListener, cancelListener, false)
                .show();

    }

    @Override
    public void ResumeDatas() {

        // ResumeDatas runs on every resume. When a WeChat login was started and no code is
        // present, the flag is cleared and the progress hidden.
        if (wxLogin && StringUtils.isEmpty(UserContants.wxCode)) {
            wxLogin = false;
            disMissProgress();
        }

        if (!StringUtils.isEmpty(UserContants.wxCode)) {
            params = new HashMap<>();
            params.put("code", UserContants.wxCode);
            // The code is cleared as soon as it is copied, so a later resume does not send it a
            // second time.
            UserContants.wxCode = null;
            params.put("source", getString(R.string.app_name) + UserContants.TAG);
            params.put("userType", "wx");
            Call<UserLoginBean> call = apiAskService.userLogin("wordone", params);
            sendParams(call, LoadingUtils.NOLOAD);
        }

        if (UserContants.wxErrCode != 0) {
            disMissProgress();
            wxMsg();
            // The error code is set back to 0 after the toast, so the same error is shown only
            // once.
            UserContants.wxErrCode = 0;
        }
    }

    /**
     * 微信登录返回的码
     */
    private void wxMsg() {
        String text;
        // ERR_UNSUPPORT and any code not listed both show the same unknown error text.
        switch (UserContants.wxErrCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                text = "授权被拒绝";
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                text = "未知错误";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                text = "授权取消";
                break;
            default:
                text = "未知错误";
                break;
        }
        ToastUtils.show(this, text);
    }


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Success needs state code 0, non-null data and status 1. The user is then saved to
            // shared preferences and UserContants.userBean before addFindDb reads it. A missing
            // binding or mobile also opens BindingActivity, and the screen still finishes. The
            // server message is toasted for every non-null reply, and the progress is hidden for
            // every what 1.
            if (msg.what == 1) {
                userLoginBean = (UserLoginBean) msg.obj;
                if (userLoginBean != null) {
                    ToastUtils.show(LoginActivity.this, userLoginBean.getMsg());
                    if (userLoginBean.getStateCode() == 0) {
                        if (userLoginBean.getData() != null) {

                            if (userLoginBean.getData().getStatus() == 1) {
                                SharedUtils.setUserInfo(LoginActivity.this, new Gson().toJson(userLoginBean.getData()));
                                UserContants.userBean = userLoginBean.getData();
                                if (userLoginBean.getData().getUser_binding() == null || StringUtils.isEmpty(userLoginBean.getData().getUser_binding().getMobile())) {
                                    intent = new Intent(LoginActivity.this, BindingActivity.class);
                                    intent.putExtra("bindingType", 1);
                                    intent.putExtra("jump", true);
                                    Jump(intent);
                                }
                                addFindDb();
                                finish();
                            } else {
                                forbid();
                            }

                        }
                    }
                }
                disMissProgress();
            }
        }
    };

    /**
     * Reads UserContants.userBean, so it must run after handler sets it. A user found by unionid
     * gets its image and fields updated in place; otherwise an image row is created first and
     * passed to the new user, which links the two.
     */
    private void addFindDb() {
        User user = daoManager.findUser(UserContants.userBean.getUnionid());
        if (user != null) {
            daoManager.updateImages(user.getImage(), UserContants.userBean.getHeader().getImgUrl(), 0L);
            daoManager.updateUser(user, UserContants.userBean.getNickname(), UserContants.userBean.getSex(), UserContants.userBean.getUserType());
        } else {
            Images images = daoManager.addImages(UserContants.userBean.getHeader().getImgUrl(), 0L);
            daoManager.addUser(UserContants.userBean.getUnionid(), UserContants.userBean.getNickname(), UserContants.userBean.getSex(), UserContants.userBean.getUserType(), images);
        }
    }
}
