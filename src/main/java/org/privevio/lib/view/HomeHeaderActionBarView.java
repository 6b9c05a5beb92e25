/*
 * A header bar that inflates home_header_action_bar into itself, keeps the avatar, title and three
 * buttons, and forwards taps on them to one HomeHeaderActionBarListener. The avatar comes from the
 * shared UserContants.userBean only when setUserData is called, so it changes after a login or
 * logout only if that is called again. The listener may be set at any time after construction, and
 * taps before then are dropped. startAnimation spins only the sync button, whose visibility
 * callers set through setSyncVisible.
 */
package org.privevio.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.longtu.base.util.StringUtils;

import org.privevio.lib.R;
import org.privevio.lib.listener.HomeHeaderActionBarListener;
import org.privevio.lib.utils.UserContants;

/**
 * 说明：首页标题栏：头像（个人中心）、标题、搜索、同步和右侧操作按钮
 */
public class HomeHeaderActionBarView extends RelativeLayout implements View.OnClickListener {

    private ImageView ivAvatar;
    private TextView tvTitle;
    private ImageButton ibtnSearch;
    private ImageButton ibtnSync;
    private ImageButton ibtnRight;
    private HomeHeaderActionBarListener barListener;

    public HomeHeaderActionBarView(Context context) {
        this(context, null);
    }

    public HomeHeaderActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with a null parent, which drops the layout root's own params; the next line
        // gives it MATCH_PARENT params of this RelativeLayout before addView.
        View view = LayoutInflater.from(context).inflate(R.layout.home_header_action_bar, null);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ivAvatar = view.findViewById(R.id.ivHeaderAvatar);
        tvTitle = view.findViewById(R.id.tvHeaderTitle);
        ibtnSearch = view.findViewById(R.id.ibtnHeaderSearch);
        ibtnSync = view.findViewById(R.id.ibtnHeaderSync);
        ibtnRight = view.findViewById(R.id.ibtnHeaderRight);
        // One listener, this view, serves all four tappable children; onClick tells them apart by
        // id.
        ivAvatar.setOnClickListener(this);
        ibtnSearch.setOnClickListener(this);
        ibtnSync.setOnClickListener(this);
        ibtnRight.setOnClickListener(this);
        addView(view);
    }

    public void setBarListener(HomeHeaderActionBarListener barListener) {
        this.barListener = barListener;
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    /**
     * The signed-in user's avatar, or the default one when logged out or without an image.
     */
    public void setUserData() {
        // Reads the shared userBean at call time; a null user, a null header, or a null or empty
        // URL all take the else branch.
        if (UserContants.userBean != null && UserContants.userBean.getHeader() != null
                && !StringUtils.isEmpty(UserContants.userBean.getHeader().getImgUrl())) {
            // Glide shows the default avatar while loading and again if the load fails, and crops
            // the picture to a circle.
            Glide.with(getContext())
                    .load(UserContants.userBean.getHeader().getImgUrl())
                    .apply(RequestOptions.circleCropTransform()
                            .placeholder(R.mipmap.default_user_avatar)
                            .error(R.mipmap.default_user_avatar))
                    .into(ivAvatar);
        } else {
            ivAvatar.setImageResource(R.mipmap.default_user_avatar);
        }
    }

    public void setRightRes(int res) {
        ibtnRight.setImageResource(res);
    }

    public void setSyncVisible(int visibility) {
        ibtnSync.setVisibility(visibility);
    }

    /**
     * Turns the sync button twice round while a sync starts.
     */
    public void startAnimation() {
        // Pivots on the button's own centre (0.5 of its width and height); a 1000 ms turn with one
        // repeat lasts 2 s, and the linear interpolator keeps the speed even across both turns.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(1);
        rotate.setInterpolator(new LinearInterpolator());
        ibtnSync.startAnimation(rotate);
    }

    @Override
    public void onClick(View v) {
        // Taps before setBarListener, or after it is set to null, do nothing.
        if (barListener == null) {
            return;
        }
        if (v.getId() == R.id.ivHeaderAvatar) {
            barListener.onPersonal();
        } else if (v.getId() == R.id.ibtnHeaderSearch) {
            barListener.onActionSearch();
        } else if (v.getId() == R.id.ibtnHeaderSync) {
            barListener.onSyncRefresh();
        } else if (v.getId() == R.id.ibtnHeaderRight) {
            // Only onRight receives the tapped view; an id not matched above is ignored.
            barListener.onRight(v);
        }
    }
}
