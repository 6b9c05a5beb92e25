/*
 * Base class for the home tab fragments. It holds the swipe refresh view, layout manager, sort
 * order, start index, open action mode and a snapshot of the signed-in user. Empty defaults cover
 * the BaseFragment hooks. Subclasses act as the row-click listener, the refresh listener and the
 * action-mode callback. Shared helpers end the action mode, color the refresh spinner from the
 * theme, detect a user change and prompt for login.
 */
package org.privevio.fragment;

import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import org.privevio.activity.LoginActivity;
import org.privevio.lib.base.fragment.BaseFragment;
import org.privevio.lib.bean.UserBean;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.utils.OrderType;

public abstract class HomeFragment extends BaseFragment implements OnRecyclerViewItemClickListener, SwipeRefreshLayout.OnRefreshListener, ActionMode.Callback {

    protected SwipeRefreshLayout swipeRefresh;
    protected LinearLayoutManager linearLayoutManager;
    protected String order = OrderType.UPDATETIME;
    protected int start = 0;
    protected ActionMode actionMode;
    protected UserBean userBean;

    /**
     * Finishing the mode calls the callback's onDestroyActionMode. The null check makes extra
     * calls do nothing.
     */
    public void onCancelEdit() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    public void setSwipeSchemeColors() {
        if (swipeRefresh != null) {
            // The stored theme value is used as a color resource id for the spinner colors.
            swipeRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(), SharedUtils.getThemeColor(getActivity())));
        }
    }

    @Override
    public void setContentView() {

    }

    @Override
    public void initViews() {

    }

    @Override
    public void initDatas() {
        // Snapshot of the signed-in user that isChangeUser compares against.
        userBean = UserContants.userBean;
    }

    @Override
    public void setListener() {

    }

    @Override
    public void setDatas() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void ResumeDatas() {

    }

    /**
     * Returns true on sign-in, sign-out or a different unionid, and updates the snapshot. For
     * example, after user A signs out the first call returns true, and the next returns false
     * until another change.
     */
    protected boolean isChangeUser() {
        if (userBean == null) {
            if (UserContants.userBean != null) {
                userBean = UserContants.userBean;
                return true;
            }
        } else if (UserContants.userBean == null) {
            userBean = UserContants.userBean;
            return true;
        } else if (!userBean.getUnionid().equals(UserContants.userBean.getUnionid())) {
            userBean = UserContants.userBean;
            return true;
        }

        return false;
    }

    protected void login() {
        new XPopup.Builder(getActivity())
                .asConfirm("登录提示", "您未登录，请先进行登录", "取消", "去登录", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Jump(LoginActivity.class);
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel() {

                    }
                }, false)
                .show();
    }

}
