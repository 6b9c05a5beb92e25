/*
 * Shows a customer-service QQ contact and opens a chat with it in the QQ client when tapped.
 * initDatas displays the default onlineQQ and requests the server's contact. onSuccess posts the
 * CustomerBean reply to the handler, which on stateCode 0 replaces onlineQQ and the text with the
 * pre-sale contact, so later taps use it.
 */
package org.privevio.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.ToastUtils;

import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.CustomerBean;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.QQUtils;

import retrofit2.Response;

/**
 * @Description: 客服界面
 */

public class CustomerActivity extends BaseActivity{
    private CustomerBean customerBean;
    private Message msg;
    private TextView tvCustomer;
    /**
     * This value is shown and dialled until a successful server reply replaces it.
     */
    private String onlineQQ = "123456789";
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1){
                customerBean = (CustomerBean)msg.obj;
                if (customerBean != null){
                    if (customerBean.getStateCode() == 0){
                        if (customerBean.getData() != null){
                            onlineQQ = customerBean.getData().getPre_sale();
                            tvCustomer.setText("在线QQ客服："+customerBean.getData().getPre_sale());
                        }
                    }
                }
            }
        }
    };
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvCustomer:
                // Any exception from starting the chat is caught and dropped, so the tap then does
                // nothing.
                try {
                    if (QQUtils.isQQClientAvailable(this)) {
                        // The chat URI is built from the current onlineQQ, so the result depends
                        // on whether the server reply has arrived yet.
                        String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + onlineQQ;
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }else {
                        ToastUtils.show(this, "未安装QQ");
                    }
                } catch (Exception e) {

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_customer);
    }

    @Override
    public void initViews() {
        tvCustomer = findViewById(R.id.tvCustomer);
    }

    @Override
    public void initDatas() {
        setTitle(getString(R.string.customer_name));
        tvCustomer.setText("在线QQ客服："+onlineQQ);
        sendParams(apiAskService.customer(), LoadingUtils.NOLOAD);
    }

    @Override
    public void setDatas() {

    }

    @Override
    public void setListener() {
        tvCustomer.setOnClickListener(this);
    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);

        // A body of any other type leaves what at 0, and the handler ignores it.
        msg = new Message();
        if (response.body() instanceof CustomerBean){
            msg.what = 1;
        }
        msg.obj = response.body();
        // Posting through the handler runs the text update on the handler's thread, which is the
        // one the activity was created on.
        handler.sendMessage(msg);
    }
}
