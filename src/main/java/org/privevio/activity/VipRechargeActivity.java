/*
 * Lets the user buy a VIP plan: it shows the current VIP status and plan prices, then runs a
 * three-step network flow of price list, order creation and payment link. Each server reply
 * arrives in onSuccess, is tagged by its body type and posted to the handler, which moves on to
 * the next step. A created order triggers getPayUrl, and a successful payment reply opens
 * WebOrderActivity. A plan button stores selectId and opens the payment popup, and the popup
 * callback stores payWay before createOrder; getPayUrl later reads both payWay and the created
 * order, so these fields must be set in that order.
 */
package org.privevio.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

import java.util.HashMap;

import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.CreateOrderBean;
import org.privevio.lib.bean.OrderPyBean;
import org.privevio.lib.bean.VipsBean;
import org.privevio.lib.utils.EncodingUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.lib.utils.WxHandle;
import org.privevio.listener.OnPyListener;
import org.privevio.view.PyView;

import retrofit2.Response;

public class VipRechargeActivity extends BaseActivity implements OnPyListener {

    private TextView tvNickName;
    private TextView tvVipStatus;
    private Button btnMonth;
    private Button btnHalfYear;
    private Button btnYear;

    //支付弹框
    private BasePopupView pyPopup;
    private PyView pyView;
    /**
     * Payment channel, either "wx" or "ali". The popup callbacks set it before an order is
     * created, and getPayUrl and the handler read it again when building the payment request and
     * URL.
     */
    private String payWay = "wx";

    /**
     * Plan ids, sent as keyId when creating an order and matched against each price entry's id in
     * setVips.
     */
    private static final int MONTH = 1;
    private static final int HALFYEAR = 2;
    private static final int YEAR = 3;
    /**
     * Static, so a price list fetched once is kept across later openings of this screen in the
     * same process, and setDatas then skips the request.
     */
    private static VipsBean vipsBean;
    private int selectId;

    //创建的订单信息
    private CreateOrderBean createOrderBean;
    //下单信息
    private OrderPyBean orderPyBean;

    private String source;

    /**
     * Receives the replies posted by onSuccess: what 1, 2 and 3 carry the price list, the created
     * order and the payment info.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case 1://vip价格查询
                    vipsBean = (VipsBean) msg.obj;
                    // A reply counts only when it is non-null, has state code 0 and carries data;
                    // otherwise the cache is cleared so the next setDatas asks again.
                    if(vipsBean != null&&vipsBean.getStateCode()==0&&vipsBean.getData()!= null){
                        setVips();
                    }else{
                        vipsBean = null;
                    }
                    break;
                case 2://创建订单
                    createOrderBean = (CreateOrderBean) msg.obj;
                    if(createOrderBean!=null&&createOrderBean.getStateCode() == 0&&createOrderBean.getData()!=null){
                       // The progress dialog opened by createOrder stays up here and is closed
                       // only after the payment reply or on failure.
                       getPayUrl();
                    }else{
                        disMissProgress();
                        ToastUtils.show(VipRechargeActivity.this,"创建订单失败，请重试！");
                    }
                    break;
                case 3://获取支付信息
                    orderPyBean = (OrderPyBean) msg.obj;
                    // The payment URL is used only when the inner message is exactly "success".
                    if(orderPyBean!=null&&orderPyBean.getStateCode()==0&&orderPyBean.getData()!=null&&orderPyBean.getData().getMsg().equals("success")){

                        intent = new Intent(VipRechargeActivity.this,WebOrderActivity.class);
                        intent.putExtra("title",getString(R.string.order_name));
                        intent.putExtra("orderId",createOrderBean.getData().getId());
                        // Alipay URLs are opened as they are. The WeChat URL is percent-encoded
                        // and passed as a query parameter to a payment page, so its own query
                        // string survives intact.
                        if(payWay.equals("ali")){
                            intent.putExtra("url",orderPyBean.getData().getUrl());
                        }else {
                            intent.putExtra("url","http://pay.example/wx/py?wxUrl="+ EncodingUtils.encodeURIComponent(orderPyBean.getData().getUrl()));
                        }
                        Jump(intent);
                    }

                    // Runs whether or not the payment reply succeeded, ending the progress started
                    // in createOrder.
                    disMissProgress();

                    break;
            }
        }
    };

    private Message msg;


    /**
     * 2-2.获取支付链接
     */
    private void getPayUrl() {
        // Needs createOrderBean from a successful step 2, since the order id is read from it.
        params = new HashMap<>();
        params.put("id", ""+createOrderBean.getData().getId());
        params.put("type",payWay);
        if(payWay.equals("wx")){
            // Only WeChat requests carry tradeType MWEB; Alipay sends just id and type.
            params.put("tradeType","MWEB");
        }
        sendParams(apiAskService.orderPay(params),0);

    }

    @Override
    public void onClick(View v) {
        // Each plan button records its plan id before the popup opens, so the later createOrder
        // sends the plan that was tapped.
        switch (v.getId()){
            case R.id.btnMonth:
                selectId = MONTH;
                goPy();
                break;
            case R.id.btnHalfYear:
                selectId = HALFYEAR;
                goPy();
                break;
            case R.id.btnYear:
                selectId = YEAR;
                goPy();
                break;
        }
    }

    private void goPy(){
        // A new popup is built on each tap, but it reuses the single pyView created in initDatas,
        // whose listener is set once in setListener.
        pyPopup = new XPopup.Builder(this)
                .asCustom(pyView)
                .show();
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_vip_recharge);
    }

    @Override
    public void initViews() {
        tvNickName = findViewById(R.id.tvNickName);
        tvVipStatus = findViewById(R.id.tvVipStatus);
        btnMonth = findViewById(R.id.btnMonth);
        btnHalfYear = findViewById(R.id.btnHalfYear);
        btnYear = findViewById(R.id.btnYear);
    }

    @Override
    public void initDatas() {
        setTitle(getString(R.string.vip_recharge_name));
        source = getIntent().getStringExtra("source");
        initProgressDialog("请求数据中...");
        pyView = new PyView(this);
        if(UserContants.userBean!=null&&UserContants.userBean.getUser_vip()!=null){
            // vipEndTime is treated as epoch seconds, so the millisecond clock is divided by 1000
            // before comparing; an end time equal to now counts as expired.
            if(UserContants.userBean.getUser_vip().getVipEndTime()>System.currentTimeMillis()/1000){
                tvVipStatus.setText("您已是会员用户，续费VIP使用更多高级功能\n点击下方按钮，马上充值！");
            }else{
                tvVipStatus.setText("VIP已到期无法使用高级功能，升级VIP解锁更多高级功能\n点击下方按钮，马上充值！");
            }
        }else{
            tvVipStatus.setText("非VIP用户无法使用高级功能，升级VIP解锁更多高级功能\n点击下方按钮，马上充值！");
        }
    }

    @Override
    public void setDatas() {
        if(UserContants.userBean!=null&&!StringUtils.isEmpty(UserContants.userBean.getNickname())){
            tvNickName.setText(UserContants.userBean.getNickname());
        }
        // The price list is fetched only when the static cache is empty; a cached list is shown at
        // once.
        if(vipsBean == null){
            getVipLists();
        }else{
            disMissLoading();
            setVips();
        }
    }

    private void setVips(){
        if(vipsBean !=null&&vipsBean.getData()!=null){
            int size = vipsBean.getData().size();
            for (int i = 0; i < size; i++) {
                String price = vipsBean.getData().get(i).getPrice()+"";
                // Drops a zero decimal. For 30.0, 300 % 10 == 0 and the button shows "30", while
                // 29.9 gives 299 and keeps "29.9". Only the first decimal is checked, so 30.05
                // becomes 300 and also shows "30".
                if((int)(vipsBean.getData().get(i).getPrice()*10)%10==0){
                    price = ((int)(vipsBean.getData().get(i).getPrice()*10)/10)+"";
                }
                // Entries whose id is not 1, 2 or 3 are ignored, and a button with no matching
                // entry keeps its layout text.
                if(vipsBean.getData().get(i).getId()==MONTH){
                    btnMonth.setText("￥"+price+"/"+vipsBean.getData().get(i).getUnit());
                }else if(vipsBean.getData().get(i).getId()==HALFYEAR){
                    btnHalfYear.setText("￥"+price+"/"+vipsBean.getData().get(i).getUnit());
                }else if(vipsBean.getData().get(i).getId()==YEAR){
                    btnYear.setText("￥"+price+"/"+vipsBean.getData().get(i).getUnit());
                }

            }

        }
    }

    /**
     * 2-1.获取vip价格数据
     */
    private void getVipLists() {
            sendParams(apiAskService.vipLists(),2);
    }

    /**
     * 2-3.创建订单
     */
    private void createOrder() {
        // selectId and payWay must already be set; the handler closes the progress shown here.
        showProgress();
        params = new HashMap<>();
        params.put("type", "1");
        params.put("keyId", ""+selectId);
        // source is the app name followed by UserContants.TAG and, when given, the "source" extra
        // from the launching intent; a missing extra adds nothing.
        params.put("source",getString(R.string.app_name)+UserContants.TAG+(!StringUtils.isEmpty(source)?source:""));

        sendParams(apiAskService.createOrder(params),0);
    }

    @Override
    public void setListener() {
        btnMonth.setOnClickListener(this);
        btnHalfYear.setOnClickListener(this);
        btnYear.setOnClickListener(this);

        pyView.setOnPyListener(this);
    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);
        msg = new Message();
        // The body's class decides the step. A body of any other type leaves what at 0, which no
        // handler case matches.
        if(response.body() instanceof VipsBean){
            msg.what = 1;
        }else if(response.body() instanceof CreateOrderBean){
            msg.what = 2;
        }else if(response.body() instanceof OrderPyBean){
            msg.what = 3;
        }

        msg.obj = response.body();
        handler.sendMessage(msg);
    }

    @Override
    public void onPyAli() {
        // The popup is dismissed after createOrder has sent the request.
        payWay = "ali";
        createOrder();
        dissPopup(pyPopup);
    }

    @Override
    public void onPyWx() {
        // WeChat is chosen only when the WeChat app is installed; otherwise a toast is shown and
        // the popup stays open.
        if(WxHandle.isWeixinAvilible(this)){
            payWay = "wx";
            createOrder();
            dissPopup(pyPopup);
        }else{
            ToastUtils.show(this,"手机未安装微信");
        }
    }
}
