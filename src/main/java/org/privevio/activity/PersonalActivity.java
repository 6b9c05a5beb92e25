/*
 * Shows the account screen for the logged-in user, filled from the static UserContants.userBean:
 * avatar, nickname, bound phone number and membership end time. onClick sends each row to its own
 * screen. The storage row first requests the storage permissions, and the quit row asks for
 * confirmation before calling the quit API. The network result comes back through onSuccess, which
 * hands the body to the handler. On a success code the handler clears the stored and in-memory
 * user and goes to login. ResumeDatas reapplies a changed theme color, and it closes the screen
 * whenever no user is loaded.
 */
package org.privevio.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.org.privevio.wordone.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;
import com.luck.picture.lib.permissions.RxPermissions;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.CommonBean;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.TimeUtils;
import org.privevio.lib.utils.UserContants;

import retrofit2.Response;

public class PersonalActivity extends BaseActivity {
    private ImageView ivAvatar;
    private TextView tvNickName, tvMobile, tvLocal, tvTheme, tvCustomer, tvAbout, tvQuit, tvFeedback,tvAgreement,tvVip,tvVipTime,tvPolicies;
    private RelativeLayout rlAccount,rlVip;
    /**
     * Theme color read in initDatas. ResumeDatas compares it with the stored value to tell when
     * the theme has changed.
     */
    private int themeColor;
    private CommonBean commonBean;
    private Message msg;
    /**
     * Handles replies posted by onSuccess. Only what == 1, which is set for CommonBean bodies, is
     * acted on.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                commonBean = (CommonBean) msg.obj;
                if (commonBean != null) {
                    // The server message is shown whatever the state code. Only state code 0 logs
                    // the user out.
                    ToastUtils.show(PersonalActivity.this, commonBean.getMsg());
                    if (commonBean.getStateCode() == 0) {
                        // Both the saved user info and the static userBean are cleared. The
                        // cleared userBean also makes ResumeDatas finish this screen if it comes
                        // back into view.
                        SharedUtils.setUserInfo(PersonalActivity.this, null);
                        UserContants.userBean = null;
                        Jump(LoginActivity.class);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvMobile:
                // bindingType 1 with jump false is the same pair PersonalInfoActivity sends for
                // its mobile row.
                intent = new Intent(this, BindingActivity.class);
                intent.putExtra("bindingType", 1);
                intent.putExtra("jump", false);
                Jump(intent);
                break;
            case R.id.rlAccount:
                Jump(PersonalInfoActivity.class);
                break;
            case R.id.rlVip:
                Jump(VipRechargeActivity.class);
                break;
            case R.id.tvFeedback:
                Jump(FeedbackActivity.class);
                break;
            case R.id.tvTheme:
                Jump(ThemeActivity.class);
                break;
            case R.id.tvLocal:
                initPermissions();
                break;
            case R.id.tvCustomer:
                Jump(CustomerActivity.class);
                break;
            case R.id.tvAbout:
                intent = new Intent(this, WebBrowseActivity.class);
                intent.putExtra("url", "http://mobile.notes.example/about");
                Jump(intent);
                break;
            case R.id.tvAgreement:
                intent = new Intent(this, WebPreviewActivity.class);
                intent.putExtra("title", getString(R.string.agreement_name));
                intent.putExtra("type", 3);
                intent.putExtra("chapterId", 3L);
                Jump(intent);
                break;
            case R.id.tvQuit:
                // goQuit runs only when the dialog is confirmed. Cancelling does nothing.
                new XPopup.Builder(this).asConfirm("确定要退出当前帐号吗？", "",
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                goQuit();
                            }
                        }).show();
                break;
            case R.id.tvPolicies:
                intent = new Intent(this, WebBrowseActivity.class);
                intent.putExtra("url", "http://m.policy.example/pages/policies/policies");
                Jump(intent);
                break;
        }
    }

    /**
     * Asks for both storage permissions and opens LocalManagerActivity only when the emitted
     * Boolean is true. Otherwise it shows a toast. Errors and completion are ignored.
     */
    protected void initPermissions() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (aBoolean) {
                            Jump(LocalManagerActivity.class);

                        } else {
                            ToastUtils.show(PersonalActivity.this, "授权被拒绝");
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

    private void goQuit() {
        // SUBMITLOAD shows the loading dialog while the request runs. Routing to the handler depends
        // on the body being a CommonBean, as decided in onSuccess.
        sendParams(apiAskService.userQuit(), LoadingUtils.SUBMITLOAD);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_personal);
    }

    @Override
    public void initViews() {
        ivAvatar = findViewById(R.id.ivAvatar);
        tvNickName = findViewById(R.id.tvNickName);
        tvMobile = findViewById(R.id.tvMobile);
        tvLocal = findViewById(R.id.tvLocal);
        tvTheme = findViewById(R.id.tvTheme);
        tvCustomer = findViewById(R.id.tvCustomer);
        tvAbout = findViewById(R.id.tvAbout);
        tvAgreement = findViewById(R.id.tvAgreement);
        tvQuit = findViewById(R.id.tvQuit);
        tvFeedback = findViewById(R.id.tvFeedback);
        tvVip = findViewById(R.id.tvVip);
        tvVipTime = findViewById(R.id.tvVipTime);
        tvPolicies = findViewById(R.id.tvPolicies);
        rlAccount = findViewById(R.id.rlAccount);
        rlVip = findViewById(R.id.rlVip);

    }

    @Override
    public void initDatas() {
        setTitle(getString(R.string.personal));
        themeColor = SharedUtils.getThemeColor(PersonalActivity.this);
        // If the stored version is below UserContants.verCode, the membership and about rows are
        // hidden. tvVip and tvVipTime still get filled in setUser.
        if (SharedUtils.getVersion(this) < UserContants.verCode) {
            rlVip.setVisibility(View.GONE);
            tvAbout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setDatas() {

    }

    @Override
    public void setListener() {
        tvMobile.setOnClickListener(this);
        tvLocal.setOnClickListener(this);
        tvTheme.setOnClickListener(this);
        tvCustomer.setOnClickListener(this);
        tvAbout.setOnClickListener(this);
        tvAgreement.setOnClickListener(this);
        tvQuit.setOnClickListener(this);
        rlAccount.setOnClickListener(this);
        tvFeedback.setOnClickListener(this);
        tvVip.setOnClickListener(this);
        tvPolicies.setOnClickListener(this);
        rlVip.setOnClickListener(this);
    }

    @Override
    public void ResumeDatas() {
        // The theme color is only re-read and the status bar repainted when the stored color
        // differs from the one this screen last applied.
        if (themeColor != SharedUtils.getThemeColor(this)) {
            themeColor = SharedUtils.getThemeColor(this);
            setStatusBackgroundColor();
        }
        if (UserContants.userBean == null) {
            this.finish();
        } else {
            setUser();
        }
    }

    private void setUser() {
        // With no header or an empty image URL, Glide is not called and ivAvatar keeps its layout
        // image. Otherwise the default avatar is shown while loading and on error, and the image
        // is cropped to a circle.
        if (UserContants.userBean.getHeader() != null && !StringUtils.isEmpty(UserContants.userBean.getHeader().getImgUrl())) {
            RequestOptions requestOptions = new RequestOptions().error(com.luck.picture.lib.R.mipmap.default_user_avatar)
                    .placeholder(com.luck.picture.lib.R.mipmap.default_user_avatar)
                    .transform(new CropCircleTransformation());
            Glide.with(this)
                    .load(UserContants.userBean.getHeader().getImgUrl())
                    .apply(requestOptions)
                    .into(ivAvatar);
        }

        if (UserContants.userBean.getUser_binding() != null && !StringUtils.isEmpty(UserContants.userBean.getUser_binding().getMobile())) {
            // A bound number disables the row, so onClick can only open BindingActivity while no
            // number is bound.
            tvMobile.setEnabled(false);
            tvMobile.setText(UserContants.userBean.getUser_binding().getMobile());
        } else {
            tvMobile.setEnabled(true);
            tvMobile.setText("绑定手机号");
        }
        // An empty nickname leaves whatever text tvNickName already shows.
        if (!StringUtils.isEmpty(UserContants.userBean.getNickname())) {
            tvNickName.setText(UserContants.userBean.getNickname());
        }

        if (UserContants.userBean.getUser_vip() != null) {
            // getVipEndTime is compared against the current time in seconds. For example, an end
            // of 1,700,000,000 against now = 1,700,000,500,000 ms / 1000 = 1,700,000,500 gives the
            // expired text.
            if (UserContants.userBean.getUser_vip().getVipEndTime() > System.currentTimeMillis()/1000) {
                tvVipTime.setText("会员到期：" + TimeUtils.timeToDate(UserContants.userBean.getUser_vip().getVipEndTime()));
            } else {
                tvVipTime.setText("会员已到期");
            }
        }else {
            tvVipTime.setText("");
        }
    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);
        // A new Message is built for each reply. Bodies that are not a CommonBean leave what at 0,
        // so the handler drops them.
        msg = new Message();
        if (response.body() instanceof CommonBean) {
            msg.what = 1;
        }
        msg.obj = response.body();
        handler.sendMessage(msg);
    }
}
