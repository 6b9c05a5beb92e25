/*
 * Shows the logged-in user's nickname and avatar, plus the bound phone number and email, all read
 * from the static UserContants.userBean. Each value is skipped when no user is loaded. setDatas
 * fills the name and avatar, and ResumeDatas refreshes the two binding rows each time it runs.
 * Tapping a binding row opens BindingActivity, with bindingType 1 for the phone or 2 for the
 * email, and passes the current value when one is bound.
 */
package org.privevio.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.org.privevio.wordone.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.longtu.base.util.StringUtils;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.utils.UserContants;

public class PersonalInfoActivity extends BaseActivity {
    private ImageView ivAvatar;
    private TextView tvName,tvMobile,tvEmail;
    private RelativeLayout rlMobile,rlEmail;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlMobile:
                intent = new Intent(this, BindingActivity.class);
                intent.putExtra("bindingType", 1);
                // The current number is passed only when one is bound. For an unbound user, or
                // when no user is loaded, BindingActivity gets no "mobile" extra.
                if(UserContants.userBean != null && UserContants.userBean.getUser_binding() != null && !StringUtils.isEmpty(UserContants.userBean.getUser_binding().getMobile())){
                    intent.putExtra("mobile", UserContants.userBean.getUser_binding().getMobile());
                }
                intent.putExtra("jump", false);
                Jump(intent);
                break;
            case R.id.rlEmail:
                intent = new Intent(this, BindingActivity.class);
                // As for the mobile row, the email is added only when one is bound, under the
                // "email" key. The type changes to 2.
                intent.putExtra("bindingType", 2);
                if(UserContants.userBean != null && UserContants.userBean.getUser_binding() != null && !StringUtils.isEmpty(UserContants.userBean.getUser_binding().getEmail())){
                    intent.putExtra("email", UserContants.userBean.getUser_binding().getEmail());
                }
                intent.putExtra("jump", false);
                Jump(intent);
                break;
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_personal_info);
    }

    @Override
    public void initViews() {
        ivAvatar = findViewById(R.id.ivAvatar);
        tvName = findViewById(R.id.tvName);
        tvMobile = findViewById(R.id.tvMobile);
        tvEmail = findViewById(R.id.tvEmail);
        rlMobile = findViewById(R.id.rlMobile);
        rlEmail = findViewById(R.id.rlEmail);

    }

    @Override
    public void initDatas() {
        setTitle(getString(R.string.personal_info));
    }

    @Override
    public void setDatas() {
        // With no user loaded, the name and avatar views keep their layout contents.
        if(UserContants.userBean != null){
            if(!StringUtils.isEmpty(UserContants.userBean.getNickname())){
                tvName.setText(UserContants.userBean.getNickname());
            }
            // The avatar is loaded only when a header with a non-empty URL exists. The default
            // avatar is used as both placeholder and error image, cropped to a circle.
            if (UserContants.userBean.getHeader() != null && !StringUtils.isEmpty(UserContants.userBean.getHeader().getImgUrl())) {
                RequestOptions requestOptions = new RequestOptions().error(com.luck.picture.lib.R.mipmap.default_user_avatar)
                        .placeholder(com.luck.picture.lib.R.mipmap.default_user_avatar)
                        .transform(new CropCircleTransformation());
                Glide.with(this)
                        .load(UserContants.userBean.getHeader().getImgUrl())
                        .apply(requestOptions)
                        .into(ivAvatar);
            }
        }
    }

    @Override
    public void setListener() {
        rlMobile.setOnClickListener(this);
        rlEmail.setOnClickListener(this);
    }

    @Override
    public void ResumeDatas() {
        setUser();
    }

    private void setUser(){
        if(UserContants.userBean != null){
            // A missing binding object and an empty number are treated the same: both show the
            // prompt text instead of a value.
            if(UserContants.userBean.getUser_binding() != null && !StringUtils.isEmpty(UserContants.userBean.getUser_binding().getMobile())){
                tvMobile.setText(UserContants.userBean.getUser_binding().getMobile());
            }else {
                tvMobile.setText("去绑定");
            }
            if(UserContants.userBean.getUser_binding() != null && !StringUtils.isEmpty(UserContants.userBean.getUser_binding().getEmail())){
                tvEmail.setText(UserContants.userBean.getUser_binding().getEmail());
            }else {
                tvEmail.setText("去绑定");
            }
        }
    }

}
