/*
 * Collects feedback text and a contact, requires both to be non-empty, and submits them. The
 * response comes back through onSuccess to the main-thread handler, which shows the server's
 * message and closes the screen on success.
 */
package org.privevio.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;

import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.CommonBean;

import retrofit2.Response;
import org.privevio.lib.utils.LoadingUtils;

public class FeedbackActivity extends BaseActivity {
    private Button btnSubmit;

    private EditText etContent;
    private EditText etContact;
    private Message msg;
    private CommonBean commonBean;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // The server message is shown whatever the result, but the screen closes only on
                // stateCode 0, so a failed submission can be retried.
                case 1:
                    commonBean = (CommonBean) message.obj;
                    if (commonBean != null) {
                        ToastUtils.show(FeedbackActivity.this, commonBean.getMsg());
                        if (commonBean.getStateCode() == 0) {
                            finish();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit:
                // Content is checked before the contact, so only the first empty field is
                // reported.
                if (StringUtils.isEmpty(etContent.getText().toString())) {
                    ToastUtils.show(FeedbackActivity.this, "请输入反馈内容");
                } else if (StringUtils.isEmpty(etContact.getText().toString())) {
                    ToastUtils.show(FeedbackActivity.this, "请输入微信/QQ");
                } else {
                    // SUBMITLOAD selects the loading style used while the request is pending.
                    sendParams(apiAskService.userFeedback(etContent.getText().toString(), etContact.getText().toString()), LoadingUtils.SUBMITLOAD);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_feedback);
    }

    @Override
    public void initViews() {
        etContent = (EditText) findViewById(com.luck.picture.lib.R.id.etContent);
        etContact = (EditText) findViewById(R.id.etContact);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
    }

    @Override
    public void initDatas() {
        setTitle(getString(R.string.feedback_name));
    }

    @Override
    public void setDatas() {

    }

    @Override
    public void setListener() {
        btnSubmit.setOnClickListener(this);
    }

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
