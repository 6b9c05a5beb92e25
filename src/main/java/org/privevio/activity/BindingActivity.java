/*
 * Binds a mobile number or an email address to the signed-in account. The "bindingType" extra
 * picks the mode, 1 for mobile and any other value for email, and sets the title, icon, input type
 * and length limit to match. onClick validates the field and sends it through userBinding;
 * onSuccess passes the body to the handler. The handler shows the server message and, on state
 * code 0, copies the value into the cached UserContants.userBean and closes.
 */
package org.privevio.activity;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;

import java.util.HashMap;

import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.CommonBean;
import org.privevio.lib.bean.UserBean;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.lib.utils.ValidateUtils;
import org.privevio.lib.view.ClearEditText;

import retrofit2.Response;

public class BindingActivity extends BaseActivity {

    private ClearEditText etContent;
    private Button btnBinding;

    private int bindingType;

    /**
     * Starts true, but initDatas always overwrites it with the "jump" extra, which defaults to
     * false; when true, the menu offers a skip item that just finishes.
     */
    private boolean jump = true;
    private String mobile;
    private String email;

    private Message msg;
    private CommonBean commonBean;

    /**
     * Handles only what 1, a CommonBean body. The server message is always shown; a non-zero state
     * code keeps the screen open so the user can correct the input.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                commonBean = (CommonBean) msg.obj;
                if (commonBean != null) {
                    ToastUtils.show(BindingActivity.this, commonBean.getMsg());
                    if (commonBean.getStateCode() == 0) {
                        if (UserContants.userBean != null) {
                            // a login reply without a binding object (LoginActivity sends that user here)
                            if (UserContants.userBean.getUser_binding() == null) {
                                UserContants.userBean.setUser_binding(new UserBean.UserBindingBean());
                            }
                            if (bindingType == 1) {
                                // The value is read from the field when the reply arrives, not
                                // when the request was sent.
                                UserContants.userBean.getUser_binding().setMobile(etContent.getText().toString());
                            } else {
                                UserContants.userBean.getUser_binding().setEmail(etContent.getText().toString());
                            }
                        }
                        finish();
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBinding) {
            // The empty-field prompt depends on the mode: a mobile prompt for type 1, an email
            // prompt otherwise.
            if (StringUtils.isEmpty(etContent.getText().toString())) {
                ToastUtils.show(BindingActivity.this, bindingType == 1 ? "请输入手机号" : "请输入邮箱");
                return;
            }
            // params is rebuilt on every submit, so the request carries only the key for the
            // current mode.
            params = new HashMap<>();
            if (bindingType == 1) {
                if (!ValidateUtils.isMobile(etContent.getText().toString())) {
                    ToastUtils.show(BindingActivity.this, "手机格式错误");
                    return;
                }
                params.put("mobile", etContent.getText().toString());
            } else {
                if (!ValidateUtils.isEmail(etContent.getText().toString())) {
                    ToastUtils.show(BindingActivity.this, "邮箱格式错误");
                    return;
                }
                params.put("email", etContent.getText().toString());
            }
            sendParams(apiAskService.userBinding(params), LoadingUtils.SUBMITLOAD);
        }

    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_binding);
    }

    @Override
    public void initViews() {
        // The field id comes from com.luck.picture.lib.R, not from the app's own R class.
        etContent = (ClearEditText) findViewById(com.luck.picture.lib.R.id.etContent);
        btnBinding = (Button) findViewById(R.id.btnBinding);
    }

    @Override
    public void initDatas() {
        bindingType = getIntent().getIntExtra("bindingType", 1);
        jump = getIntent().getBooleanExtra("jump", false);
        mobile = getIntent().getStringExtra("mobile");
        email = getIntent().getStringExtra("email");
        // A "mobile" extra wins over an "email" extra when both are given, and the pre-fill is not
        // tied to bindingType.
        if (!StringUtils.isEmpty(mobile)) {
            etContent.setText(mobile);
            etContent.setSelection(mobile.length());
        } else {
            if (!StringUtils.isEmpty(email)) {
                etContent.setText(email);
                etContent.setSelection(email.length());
            }
        }

        Drawable drawable;
        if (bindingType == 1) {
            setTitle(getString(R.string.binding_mobile));
            drawable = ContextCompat.getDrawable(BindingActivity.this, org.privevio.lib.R.mipmap.icon_phone);
            etContent.setHint(getString(R.string.hint_mobile));
            // Mobile mode accepts digits only, up to 11 characters; email mode is capped at 20
            // characters.
            etContent.setInputType(InputType.TYPE_CLASS_NUMBER);
            etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        } else {
            setTitle(getString(R.string.binding_email));
            drawable = ContextCompat.getDrawable(BindingActivity.this, org.privevio.lib.R.mipmap.icon_email);
            etContent.setHint(getString(R.string.hint_email));
            etContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        }
        // setCompoundDrawables draws nothing unless bounds are set, so the icon gets its minimum
        // size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        etContent.setCompoundDrawables(drawable, null, null, null);

    }

    @Override
    public void setDatas() {

    }

    @Override
    public void setListener() {
        btnBinding.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (jump) {
            getMenuInflater().inflate(R.menu.menu_binding, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_jump:
                finish();
                break;
        }
        return true;
    }

    /**
     * Every reply goes to the handler; bodies that are not CommonBean get what 0 and are ignored.
     */
    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);
        msg = new Message();
        if (response.body() instanceof CommonBean) {
            msg.what = 1;
        }
        msg.obj = response.body();
        handler.sendMessage(msg);
    }
}
