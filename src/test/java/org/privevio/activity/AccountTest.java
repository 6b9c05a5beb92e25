/*
 * Robolectric tests that drive the login, binding, personal info and VIP screens against the
 * shared StandInServer. They then check the same session in the server's records, the static
 * UserContants, the JSON saved through SharedUtils and the local database. Every test starts from
 * setUp, which resets the server and each static the screens read, and registers the QQ and WeChat
 * packages as installed. Replies reach the app on the main looper, so await idles that looper in a
 * polling loop until a condition holds or 30 s pass; results can be asserted only after that.
 */
package org.privevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;


import com.google.gson.Gson;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import cn.org.privevio.wordone.R;
import cn.org.privevio.wordone.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.Backend;
import org.privevio.lib.bean.UserBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.User;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.server.StandInServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkView;

import java.util.function.BooleanSupplier;

/** Jobs 2, 3, 29 and the info part of 24: login, binding, personal info, VIP purchase. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The unionid under which the QQ login in these tests is recorded on the server; tests look
     * the server user up by it.
     */
    private static final String QQ_UNION = "UNIONQQSTUBOPENID0001";

    private Application app;
    private StandInServer s;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        s = Backend.start();
        // The server outlives each test in the JVM, so it is reset before every one.
        s.reset();
        // These statics also survive between tests; each is cleared to a logged-out state so a
        // leftover code, error or share listener cannot leak into the next test.
        UserContants.userBean = null;
        UserContants.wxCode = null;
        UserContants.wxErrCode = 0;
        WXEntryActivity.shareListener = null;
        // Clears the stored login as well, since screens read it on start.
        SharedUtils.setUserInfo(app, null);
        install("com.tencent.mobileqq");
        install("com.tencent.mm");
    }

    @Test
    public void qqLoginStoresUserAndOpensBinding() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The tap starts the login; await keeps idling the looper until LoginActivity finishes,
        // which happens once the reply has been handled.
        a.findViewById(R.id.rlQQ).performClick();
        await(a::isFinishing);

        // One login is checked in four places: the server's user, UserContants.userBean, the saved
        // JSON and the DAO's User row.
        StandInServer.User u = s.user(QQ_UNION);
        assertEquals("QQ用户", u.nickname);
        assertEquals(u.token, UserContants.userBean.getToken());
        assertEquals(QQ_UNION, new Gson().fromJson(SharedUtils.getUserInfo(a), UserBean.class).getUnionid());
        User row = DaoManager.getInstance(a).findUser(QQ_UNION);
        assertEquals("QQ用户", row.getNickname());

        // After this first login the screen moves on to BindingActivity with bindingType 1 and
        // jump true.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BindingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("bindingType", 0));
        assertTrue(next.getBooleanExtra("jump", false));
    }

    @Test
    public void weChatLoginAndShareThroughWXEntryActivity() {
        // WeChat login leaves the app. After the tap the activity is paused as if WeChat took
        // over, weChatReplies delivers the answer through WXEntryActivity, and resume lets
        // LoginActivity act on it.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        c.get().findViewById(R.id.rlWX).performClick();
        c.pause();
        weChatReplies(0, "code-1");
        c.resume();
        await(c.get()::isFinishing);
        // The server turns code-1 into unionid wx-code-1 with userType 2, and wxCode is cleared
        // after use so a later resume does not log in with it again.
        assertEquals("wx-code-1", UserContants.userBean.getUnionid());
        assertEquals(2, s.user("wx-code-1").userType);
        assertNull(UserContants.wxCode);

        ActivityController<LoginActivity> refused = Robolectric.buildActivity(LoginActivity.class).setup();
        refused.get().findViewById(R.id.rlWX).performClick();
        refused.pause();
        // A denied auth shows a toast and leaves the screen open.
        weChatReplies(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        refused.resume();
        assertEquals("授权被拒绝", ShadowToast.getTextOfLatestToast());
        assertFalse(refused.get().isFinishing());
        // A new LoginActivity then shows no toast, so the error does not carry over to the next
        // screen.
        ShadowToast.reset();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(0, ShadowToast.shownToastCount());

        // An array so the lambda can count; a SendMessageToWX reply goes to shareListener and not
        // to the login path.
        int[] shared = {0};
        WXEntryActivity.shareListener = () -> shared[0]++;
        weChatReplies(new SendMessageToWX.Resp());
        assertEquals(1, shared[0]);
    }

    @Test
    public void bannedAccountGetsDialog() {
        // Logs in once to create the server user, then sets its status to 0 so the next QQ login
        // is refused.
        s.login(QQ_UNION);
        s.user(QQ_UNION).status = 0;
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.rlQQ).performClick();
        // Waits for a dialog with this exact message, not merely for any dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "如有疑问联系客服QQ123456789".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // A refused login leaves nothing in memory or preferences and keeps the screen open.
        assertNull(UserContants.userBean);
        assertNull(SharedUtils.getUserInfo(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void bindingRefusesBadInputAndSavesMobileAndEmail() {
        PersonalInfoActivity none = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        none.findViewById(R.id.rlMobile).performClick(); // no user loaded: still opens the binding screen
        assertEquals(BindingActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
        loginAs("union-b");
        UserContants.userBean.setUser_binding(null); // a login reply without a binding object
        ActivityController<PersonalInfoActivity> info = Robolectric.buildActivity(PersonalInfoActivity.class).setup();
        TextView tvMobile = info.get().findViewById(R.id.tvMobile);
        // With no binding object the mobile row shows the unbound text.
        assertEquals("去绑定", tvMobile.getText().toString());

        info.get().findViewById(R.id.rlMobile).performClick();
        // bind opens the BindingActivity that the tap started; a refused entry keeps it open, so
        // the same instance is passed back for the next try.
        BindingActivity mobile = bind(info.get(), "", "请输入手机号");
        // Ten digits fail the format check; the eleven-digit number on the next line passes, so no
        // toast is expected for it.
        bind(mobile, "1381234567", "手机格式错误");
        bind(mobile, "13812345678", null);
        await(mobile::isFinishing);
        assertEquals("13812345678", s.user("union-b").mobile);

        info.get().findViewById(R.id.rlEmail).performClick();
        BindingActivity email = bind(info.get(), "a@b", "邮箱格式错误");
        bind(email, "a@b.cn", null);
        await(email::isFinishing);
        assertEquals("a@b.cn", s.user("union-b").email);

        // Pausing and resuming makes PersonalInfoActivity show the user again, now carrying both
        // bindings.
        info.pause().resume();
        assertEquals("13812345678", tvMobile.getText().toString());
        assertEquals("a@b.cn", ((TextView) info.get().findViewById(R.id.tvEmail)).getText().toString());
    }

    @Test
    public void vipPurchaseStaysUnpaidUntilTheBillingStandInSaysSo() throws InterruptedException {
        String unionid = "union-v";
        loginAs(unionid);
        VipRechargeActivity vip = Robolectric.buildActivity(VipRechargeActivity.class).setup().get();
        Button month = vip.findViewById(R.id.btnMonth);
        // Prices come from the server, so the button text is polled until it starts with the
        // currency sign.
        await(() -> month.getText().toString().startsWith("￥"));
        assertEquals("￥12/月", month.getText().toString());
        assertEquals("￥98/年", ((Button) vip.findViewById(R.id.btnYear)).getText().toString());

        // The month button opens a payment-choice dialog; choosing tvAli creates the order on the
        // server and starts a screen for it.
        month.performClick();
        Dialog py = ShadowDialog.getLatestDialog();
        py.findViewById(R.id.tvAli).performClick();
        await(() -> shadowOf(vip).peekNextStartedActivity() != null);
        Intent pay = shadowOf(vip).getNextStartedActivity();
        // reset left no other order, so the only value is this one; keyId 1 is what the month
        // button sends.
        StandInServer.Order order = s.orders.values().iterator().next();
        assertEquals(1, order.keyId);
        assertEquals(order.id, pay.getIntExtra("orderId", 0));
        // The pay screen gets the order id, and PAY_URL followed by that id.
        assertEquals(StandInServer.PAY_URL + order.id, pay.getStringExtra("url"));

        WebOrderActivity web = Robolectric.buildActivity(WebOrderActivity.class, pay).setup().get();
        // Under Robolectric the XWalkView's first child is a plain WebView, which shadowOf can
        // inspect.
        WebView page = (WebView) ((XWalkView) web.findViewById(R.id.webBrowse)).getChildAt(0);
        assertEquals(pay.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());
        EditorTestBase.assertProgressShows(web.findViewById(R.id.pbCash));
        // Finishing the page makes the screen ask the server for the VIP state. After that request
        // arrives, 300 ms and one more idle let a late reply land, and the user must still have no
        // VIP because the order is unpaid.
        web.goComplete();
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        await(() -> s.requests.contains("POST /v1/user/vip"));
        Thread.sleep(300);
        idle();
        assertNull(UserContants.userBean.getUser_vip());
        assertFalse(order.paid);

        // End time in epoch seconds, 30 days ahead: now + 30 * 86400 = now + 2,592,000.
        long end = System.currentTimeMillis() / 1000 + 30 * 86400;
        s.setVip(unionid, end);
        // getUserVip asks again; the saved JSON must now carry exactly this end time.
        web.getUserVip();
        await(() -> UserContants.userBean.getUser_vip() != null);
        assertEquals(end, new Gson().fromJson(SharedUtils.getUserInfo(web), UserBean.class).getUser_vip().getVipEndTime());
        // A new VipRechargeActivity reads the updated user and shows the member status text.
        VipRechargeActivity again = Robolectric.buildActivity(VipRechargeActivity.class).setup().get();
        assertTrue(((TextView) again.findViewById(R.id.tvVipStatus)).getText().toString().startsWith("您已是会员用户"));
    }

    /**
     * from is either a screen whose next started intent builds a new BindingActivity, or a
     * BindingActivity already open and reused for another try.
     */
    private BindingActivity bind(android.app.Activity from, String text, String toast) {
        BindingActivity b = from instanceof BindingActivity ? (BindingActivity) from
                : Robolectric.buildActivity(BindingActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        ((EditText) b.findViewById(R.id.etContent)).setText(text);
        b.findViewById(R.id.btnBinding).performClick();
        // A null toast means success is expected; the caller then awaits the screen finishing.
        if (toast != null) {
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
            assertFalse(b.isFinishing());
        }
        return b;
    }

    /** Plays the WeChat app's part: its reply to the auth request, sent through the SDK's channel. */
    private void weChatReplies(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        weChatReplies(resp);
    }

    private void weChatReplies(BaseResp resp) {
        // Packs the response as the SDK's channel expects: the response's own fields from
        // toBundle, the token key entry and the sendresp content, addressed to this app's package.
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(app, args));
        // Robolectric records the started activity without running it, so the test takes the
        // intent and builds WXEntryActivity from it.
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), reply.getComponent().getClassName());
        // WXEntryActivity handles the reply during setup and finishes straight away.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get().isFinishing());
    }

    /**
     * Logs the user in on the server and stores the reply as the app would, in preferences and in
     * UserContants, without going through the login screen.
     */
    private void loginAs(String unionid) {
        String json = s.login(unionid);
        SharedUtils.setUserInfo(app, json);
        UserContants.userBean = new Gson().fromJson(json, UserBean.class);
    }

    /**
     * Registers a package with one signature in Robolectric's package manager, so checks for that
     * app find it installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{new Signature("0a0b")};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Runs everything queued on the main looper, where the app receives its server replies.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls by idling the looper, testing the condition and sleeping 20 ms, and fails after 30 s;
     * the sleep gives the network threads time, and their replies run only at the next idle.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
