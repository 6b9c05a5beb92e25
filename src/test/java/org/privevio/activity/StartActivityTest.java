/*
 * Launches the manifest's launcher activity against the server from Backend.start, waits until it
 * has stored the config and login, then builds HomeActivity from the intent it started and checks
 * what Home loads or prompts. launch holds the common sequence; both tests depend on the static
 * UserContants fields it sets, which tearDown clears along with any Home left running, and on
 * HomeActivityTest's await to let replies arrive.
 */
package org.privevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.privevio.activity.HomeActivityTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.Backend;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dialog.UpNewDialog;
import org.privevio.lib.utils.QiniuUtils;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.server.StandInServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.org.privevio.wordone.R;

/**
 * Job 1: the app from its launcher to Home, and job 31's upgrade switch in the config. Also the README's
 * start command: with -Dprivevio.show=true it prints what Home shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Kept in a field rather than a local so tearDown can destroy a Home that a failed assertion
     * left open; set to null once destroyed by hand.
     */
    private ActivityController<HomeActivity> home;

    @After
    public void tearDown() {
        if (home != null) home.pause().stop().destroy();
        UserContants.userBean = null;
        UserContants.qiniuTokenBean = null;
        UserContants.upgrade = 0;
    }

    @Test
    public void launchStoresConfigReportsStartAndOpensHome() {
        StandInServer server = Backend.start();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        UserContants.userBean = null;
        // The launch is expected to rebuild userBean from this stored JSON; the token check below
        // proves it did.
        SharedUtils.setUserInfo(app, server.login("start-1")); // a new process: only the stored login is there
        StandInServer.User user = server.user("start-1");
        // Chapters are added under the server's lock; this one is the single user note that Home's
        // list shows.
        synchronized (server) {
            StandInServer.Chapter c = new StandInServer.Chapter();
            c.id = 500;
            c.userId = user.id;
            c.title = "第一篇笔记";
            c.createTime = c.updateTime = QiniuUtils.getTime();
            server.chapters.put(c.id, c);
        }

        // The wait ends only when both the local user row and the saved base URL exist, since
        // either can arrive last.
        Intent next = launch(app, () -> DaoManager.getInstance(app).findUser("start-1") != null
                && StandInServer.API_URL.equals(SharedUtils.getBaseUrl(app)));
        assertEquals(StandInServer.API_URL, SharedUtils.getBaseUrl(app));
        assertEquals(100, SharedUtils.getShareNum(app));
        assertEquals(StandInServer.VERSION_CODE, SharedUtils.getVersion(app));
        assertTrue(server.requests.contains("POST /v1/user/start"));
        assertEquals(user.token, UserContants.userBean.getToken());

        home = Robolectric.buildActivity(HomeActivity.class, next).setup();
        RecyclerView notes = home.get().findViewById(R.id.recyclerNotes);
        await(() -> notes.getAdapter().getItemCount() == 5);  // header, 2 system chapters, the note, footer
        assertEquals(3, ((TabLayout) home.get().findViewById(R.id.indicator)).getTabCount());
        // Boolean.getBoolean reads the system property; the extra second of idling lets delayed
        // main-thread posts settle before the view tree is printed.
        if (Boolean.getBoolean("privevio.show")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("==== Home shows ====");
            print(home.get().getWindow().getDecorView());
            System.out.println("====================");
        }
        home.pause().stop().destroy();
        home = null;

        // a login cached more than 8 hours ago is dropped: the start report goes without its token
        String old = SharedUtils.getUserInfo(app).replaceAll("\"timestamp\":\\d+",
                "\"timestamp\":" + (QiniuUtils.getTime() - 8 * 3600 - 60));
        // The stored timestamp was rewritten to 8 hours and 60 seconds before now; at a time of
        // 100000 that gives 100000 - 28860 = 71140, past the cut-off by a minute.
        SharedUtils.setUserInfo(app, old);
        UserContants.userBean = null;
        // This launch is done once the stored login has been cleared.
        launch(app, () -> SharedUtils.getUserInfo(app) == null);
        assertNull(SharedUtils.getUserInfo(app));
        assertNull(UserContants.userBean);
    }

    /** Job 31: the config's upgrade switch brings the move-to-the-new-app prompt over a full first page. */
    @Test
    public void upgradeInTheConfigPromptsTheMoveToTheNewApp() {
        StandInServer server = Backend.start();
        server.reset();
        // The server's config now carries the upgrade switch, which launch waits for in
        // UserContants.upgrade.
        server.upgrade = 1;
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.User user = HomeActivityTest.login(app, server, "start-up");
        synchronized (server) {
            for (int i = 0; i < 12; i++) {  // the prompt waits for a first page of 12
                StandInServer.Chapter c = new StandInServer.Chapter();
                c.id = 600 + i;
                c.userId = user.id;
                c.title = "note " + i;
                // Each chapter's times step back one second so the first page has a defined order.
                c.createTime = c.updateTime = QiniuUtils.getTime() - i;
                server.chapters.put(c.id, c);
            }
        }
        Intent next = launch(app, () -> UserContants.upgrade == 1);
        home = Robolectric.buildActivity(HomeActivity.class, next).setup();
        await(() -> ShadowDialog.getLatestDialog() instanceof UpNewDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The button both dismisses the prompt and starts a market intent for the package named in
        // its data.
        prompt.findViewById(R.id.btnUpNew).performClick();
        assertFalse(prompt.isShowing());
        assertEquals("market://details?id=org.privevio", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** Starts the manifest's launcher activity and waits for its replies; returns the Home intent it starts. */
    private static Intent launch(Application app, BooleanSupplier replied) {
        // The launch intent is resolved from the manifest, so this also checks that StartActivity
        // is the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, launcher).setup();
        await(replied);
        // Messages the activity posts with a delay of up to two seconds run here, before its
        // finish and the Home intent are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity activity = start.get();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The start screen is torn down here; only the Home intent leaves this method.
        start.pause().stop().destroy();
        return next;
    }

    private static void print(View view) {
        // An invisible view ends the walk for its whole subtree; visible text views print
        // non-empty text, and groups recurse over their children in order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
