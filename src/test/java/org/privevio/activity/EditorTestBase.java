/*
 * Prepares the Android test environment each editor, preview and label test starts from, and gives
 * them helpers to drive and inspect the screens. Before each test it resets the StandInServer and
 * writes its URLs into the app's stored settings. It then clears the DaoManager and EventBus
 * singletons, logs "u1" in, and subscribes to record posted NoteEventModel events. After each test
 * it unsubscribes and clears the static user state. The static helpers run Robolectric's main
 * looper, report Crosswalk pages as loaded, and read a list row's cover resource or a progress
 * bar's layer colours.
 */
package org.privevio.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import cn.org.privevio.wordone.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.privevio.Backend;
import org.privevio.lib.bean.UserBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.NoteEventModel;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.server.StandInServer;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Shared set-up of the editor, preview and label screen tests: the backend stand-in, the stored config
 * the start would leave, a logged-in user, a fresh DaoManager, and the note events the screens post; also
 * the cover check of a recycled list row that the list tests share.
 */
public abstract class EditorTestBase {

    protected StandInServer server;
    protected Context context;
    protected DaoManager dao;
    /**
     * Synchronized because subscriber delivery runs on whichever thread posts, which may not be
     * the test thread.
     */
    protected final List<NoteEventModel> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUpBase() throws Exception {
        server = Backend.start();
        // Reset on every run, so a test never sees requests or data an earlier test left on the
        // server.
        server.reset();
        context = RuntimeEnvironment.getApplication();
        // App code reads these stored values rather than constants, so pointing them at
        // StandInServer routes its requests there.
        SharedUtils.setBaseUrl(context, StandInServer.API_URL);
        SharedUtils.setShareUrl(context, StandInServer.SHARE_URL);
        SharedUtils.setShareNum(context, 100);
        // Nulling the static singleton by reflection makes getInstance build a new manager on this
        // test's application context instead of reusing one bound to an earlier test's.
        Field instance = DaoManager.class.getDeclaredField("daoManager");
        instance.setAccessible(true);
        instance.set(null, null);
        dao = DaoManager.getInstance(context);
        // a fresh event bus: screens other test classes left open hear none of these tests' events
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // Registration must follow the bus reset; registering first would subscribe to the
        // discarded bus and record nothing.
        login();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDownBase() {
        EventBus.getDefault().unregister(this);
        // Static user state outlives the test, so it is cleared here to keep the next test from
        // starting logged in or with stale labels.
        UserContants.userBean = null;
        UserContants.listUserLabels = new ArrayList<>();
    }

    @Subscribe
    public void onNoteEvent(NoteEventModel event) {
        events.add(event);
    }

    /** Logs "u1" in as the login screen leaves it: the user bean and its local row. */
    protected void login() {
        // The server's login reply is JSON parsed straight into the bean, as the app would hold
        // it.
        UserContants.userBean = new Gson().fromJson(server.login("u1"), UserBean.class);
        // The local row is added only when missing, so a second login in one test creates no
        // duplicate user.
        if (dao.findUser("u1") == null) {
            dao.addUser("u1", "u1", 1, 1, null);
        }
    }

    /**
     * Returns the first recorded event of that type, or null; iterating a synchronized list needs
     * the explicit lock.
     */
    protected NoteEventModel event(int type) {
        synchronized (events) {
            for (NoteEventModel e : events) {
                if (e.type == type) return e;
            }
        }
        return null;
    }

    protected static void idle(long millis) {
        // Advances the main looper's virtual clock, running every task that falls due within that
        // many milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for replies that arrive on OkHttp's threads, running the main looper meanwhile. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A real 30-second deadline, since the awaited replies come from real threads, not the
        // virtual clock.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The failure message includes the user, the server's requests and the last toast, to
            // show how far the flow got.
            if (System.currentTimeMillis() > end) fail("timed out; user " + (UserContants.userBean == null ? null
                    : UserContants.userBean.getUnionid()) + ", requests " + Backend.start().requests
                    + ", toast " + ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs callbacks posted by the reply that satisfied the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The WebView behind a Crosswalk view, its page reported loaded. */
    protected static WebView page(Activity activity, int id, String url) {
        WebView web = (WebView) ((XWalkView) activity.findViewById(id)).getChildAt(0);
        // Robolectric loads no pages, so the finish callback is invoked by hand; the 200 ms idle
        // then runs work the screen posts in response.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        idle(200);
        return web;
    }

    /** A 4 by 4 PNG picture in the given file, for a cover; returns its path. */
    static String picture(File file) throws IOException {
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    /** A list row bound to a note whose cover has loaded, then bound again to one without. */
    static View reboundWithoutCover(RecyclerView.Adapter adapter, ViewGroup list, int withCover, int without) throws InterruptedException {
        // One holder is bound twice, as a recycled row would be.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(withCover));
        adapter.bindViewHolder(row, withCover);
        // The cover loads asynchronously; once it stops showing the default mipmap, the picture
        // has arrived before the rebind.
        waitFor(() -> cover(row.itemView) != R.mipmap.ico_default_chapter);
        adapter.bindViewHolder(row, without);
        return row.itemView;
    }

    /** The resource a row's cover shows, -1 for a loaded picture. */
    static int cover(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.ivCover)).getDrawable()).getCreatedFromResId();
    }

    /** The test build is not debuggable: no remote debugging, and the file page reaches no other file by script. */
    static void assertClosedPage(WebView web) {
        assertFalse(XWalkPreferences.getBooleanValue(XWalkPreferences.REMOTE_DEBUGGING));
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
    }

    /** The progress layer differs from the track behind it, so its clip shows. */
    static void assertProgressShows(ProgressBar bar) {
        LayerDrawable layers = (LayerDrawable) bar.getProgressDrawable();
        // Each cast fails the test with a ClassCastException if the progress drawable is not built
        // as a layer list with a clipped gradient progress layer.
        GradientDrawable progress = (GradientDrawable) ((ClipDrawable) layers.findDrawableByLayerId(android.R.id.progress)).getDrawable();
        assertNotEquals(((GradientDrawable) layers.findDrawableByLayerId(android.R.id.background)).getColor().getDefaultColor(),
                progress.getColor().getDefaultColor());
    }

    protected static String lastJs(WebView web) {
        return shadowOf(web).getLastEvaluatedJavascript();
    }
}
