/*
 * Each test resets the shared server from Backend.start, logs in as "union-ui" with the token that
 * server issues, and drives one screen by clicks or simulated page callbacks. Replies come back on
 * OkHttp's thread, so await polls a condition while idling the main looper until the screen has
 * reacted. The test object is itself an EventBus subscriber counting expiry events; tearDown
 * unregisters it and clears the global user, so a later test neither feeds this counter nor starts
 * logged in.
 */
package org.privevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.org.privevio.wordone.R;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.Backend;
import org.privevio.lib.bean.ExpiredEventMsg;
import org.privevio.lib.bean.UserBean;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.server.StandInServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkView;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Feedback, customer service, theme and web page screens, and the request rules of BaseActivity
 * (token header, session expiry), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceScreensTest {

    private StandInServer server;
    private final AtomicInteger expired = new AtomicInteger();

    /**
     * EventBus's default mode delivers on whatever thread posts the event, which may be the reply
     * thread, hence the atomic counter that await reads on the test thread.
     */
    @Subscribe
    public void onExpired(ExpiredEventMsg msg) {
        expired.incrementAndGet();
    }

    @Before
    public void setUp() {
        server = Backend.start();
        // The tests count server.feedback from zero and expire tokens per test, so state from an
        // earlier test must not carry over.
        server.reset();
        SharedUtils.setBaseUrl(RuntimeEnvironment.getApplication(), StandInServer.API_URL);
        // server.login returns the user JSON whose token the screens then send in their request
        // header.
        UserContants.userBean = new Gson().fromJson(server.login("union-ui"), UserBean.class);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        UserContants.userBean = null;
    }

    /**
     * Polls every 20 ms for up to 30 s and fails with "timed out" past the deadline; a condition
     * already true returns at once without idling the looper.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Replies arrive on OkHttp's thread; what they hand to the main thread runs on idle.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int feedbackCount() {
        synchronized (server) {
            return server.feedback.size();
        }
    }

    private FeedbackActivity submit(String content, String contact) {
        // A fresh activity per call, so the returned one is the screen that sent this submission;
        // the click only starts the request, and callers await its effect.
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etContent)).setText(content);
        ((EditText) activity.findViewById(R.id.etContact)).setText(contact);
        activity.findViewById(R.id.btnSubmit).performClick();
        return activity;
    }

    @Test
    public void feedbackIsRefusedWithoutContentOrContactThenSentAndTheScreenCloses() throws Exception {
        submit("", "qq 10001");
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        submit("字太小了", "");
        assertEquals("请输入微信/QQ", ShadowToast.getTextOfLatestToast());
        // Both refusals are local toasts; the pause gives any request that did go out time to
        // reach the server before the count is checked.
        Thread.sleep(300);
        assertEquals(0, feedbackCount());

        FeedbackActivity activity = submit("字太小了", "qq 10001");
        await(() -> activity.isFinishing());
        synchronized (server) {
            String[] kept = server.feedback.get(0);
            assertEquals("union-ui", kept[0]);
            assertEquals("字太小了", kept[1]);
            assertEquals("qq 10001", kept[2]);
        }
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        assertEquals(0, expired.get());
    }

    @Test
    public void aRequestWithoutAValidTokenPostsExpiredAndIsNotKept() throws Exception {
        server.expireToken("union-ui");
        FeedbackActivity activity = submit("字太小了", "qq 10001");
        // An expired token makes the reply post ExpiredEventMsg once; the screen stays open and
        // the server keeps nothing.
        await(() -> expired.get() == 1);
        assertEquals(0, feedbackCount());
        assertFalse(activity.isFinishing());

        // Logged out, the header is sent empty and answered the same way.
        UserContants.userBean = null;
        submit("字太小了", "qq 10001");
        await(() -> expired.get() == 2);
        assertEquals(0, feedbackCount());
    }

    @Test
    public void customerServiceShowsTheServersQqAndNeedsTheQqApp() throws Exception {
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        TextView tvCustomer = activity.findViewById(R.id.tvCustomer);
        await(() -> tvCustomer.getText().toString().contains("800012345"));
        assertEquals("在线QQ客服：800012345", tvCustomer.getText().toString());

        // Without the package installed the click only toasts and starts nothing; once
        // ShadowPackageManager lists it, the same click opens a chat intent carrying the server's
        // number as uin.
        tvCustomer.performClick();
        assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(activity.getPackageManager()).installPackage(qq);
        tvCustomer.performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=800012345", chat.getDataString());
    }

    @Test
    public void aThemeChoiceIsStoredAndRecoloursTheBars() {
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        ListView lvThemes = activity.findViewById(R.id.lvThemes);
        int blue = ContextCompat.getColor(activity, R.color.color_control_activated);

        // Clicking row 1 stores the colour resource id, not the resolved colour, and recolours the
        // status bar at once; the switches are checked only after the looper has run.
        lvThemes.performItemClick(lvThemes.getChildAt(1), 1, 1);
        assertEquals(R.color.color_control_activated, SharedUtils.getThemeColor(activity));
        assertEquals(blue, activity.getWindow().getStatusBarColor());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lvThemes.getChildAt(1).findViewById(R.id.switchTheme).isEnabled());
        assertTrue(lvThemes.getChildAt(0).findViewById(R.id.switchTheme).isEnabled());
        // Building row 0 and then reusing it for row 1 runs the adapter's convertView path; the
        // stored theme must come out unchanged, so drawing rows never writes it.
        View row = lvThemes.getAdapter().getView(0, null, lvThemes);
        lvThemes.getAdapter().getView(1, row, lvThemes);  // row 0 recycled for the current theme
        assertEquals(R.color.color_control_activated, SharedUtils.getThemeColor(activity));

        // A screen opened afterwards takes the stored colour for both bars.
        FeedbackActivity next = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals(blue, next.getWindow().getStatusBarColor());
        // mBackground is a private field of the action bar container read by reflection, so this
        // lookup depends on that field's name in the appcompat library in use.
        ColorDrawable bar = ReflectionHelpers.getField(
                next.findViewById(androidx.appcompat.R.id.action_bar_container), "mBackground");
        assertEquals(blue, bar.getColor());
    }

    @Test
    public void aWebPageIsLoadedAndItsTitleShown() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebBrowseActivity.class)
                .putExtra("url", "http://mobile.notes.example/about");
        WebBrowseActivity activity = Robolectric.buildActivity(WebBrowseActivity.class, intent).setup().get();
        XWalkView view = activity.findViewById(R.id.webBrowse);
        // The first child of the XWalkView is taken as an Android WebView, whose shadow records
        // loaded URLs and the clients the activity set.
        WebView web = (WebView) view.getChildAt(0);
        assertEquals("http://mobile.notes.example/about", shadowOf(web).getLastLoadedUrl());

        // The page's part: it starts, names itself and finishes.
        ProgressBar pbCash = activity.findViewById(R.id.pbCash);
        // The callbacks are invoked by hand in page order: start shows the progress bar, the
        // received title goes to the action bar, finish hides the bar.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://mobile.notes.example/about", null);
        assertEquals(View.VISIBLE, pbCash.getVisibility());
        EditorTestBase.assertProgressShows(pbCash);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "关于简签");
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://mobile.notes.example/about");
        assertEquals("关于简签", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, pbCash.getVisibility());
    }
}
