/*
 * Common fixture for activity tests. Before each test it starts and resets the server, rebuilds
 * the DAO singleton, clears the signed-in user and subscribes to the default EventBus, so every
 * NoteEventModel posted during the test is kept in events. Helpers then log a user in, save notes
 * and server chapters, and drive the main looper. await polls a condition while the looper runs,
 * and clickRow lays a RecyclerView out before tapping one of its rows.
 */
package org.privevio.activity;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.privevio.Backend;
import org.privevio.lib.bean.UserBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.Note;
import org.privevio.lib.dao.NoteEventModel;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.server.StandInServer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared set-up of the history, export and move tests: backend stand-in, a fresh database, a user. */
public abstract class HistoryTestBase {

    protected StandInServer server;
    protected Application app;
    protected DaoManager dao;
    /**
     * Filled by onNoteEvent in posting order, so events.get(0) is the first event of the test; the
     * copy-on-write list lets events arrive from another thread while the test reads it.
     */
    protected final List<NoteEventModel> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUpApp() throws Exception {
        server = Backend.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Clearing the static singleton makes the next getInstance build a new manager for this
        // test's application, instead of reusing the previous test's.
        Field instance = DaoManager.class.getDeclaredField("daoManager");
        instance.setAccessible(true);
        instance.set(null, null);
        dao = DaoManager.getInstance(app);
        // Static session state outlives a test, so it is cleared here before any screen reads it.
        UserContants.userBean = null;
        UserContants.qiniuTokenBean = null;
        // Without this registration onNoteEvent never runs and events stays empty.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDownApp() {
        // Unregistering keeps an old test object from collecting events posted in later tests.
        EventBus.getDefault().unregister(this);
        UserContants.userBean = null;
    }

    @Subscribe
    public void onNoteEvent(NoteEventModel event) {
        events.add(event);
    }

    /** Logs the user in as LoginActivity leaves it; VIP only through the billing stand-in's own call. */
    protected StandInServer.User login(String unionid, boolean vip) {
        // The first login creates the user on the server, so setVip has someone to update.
        server.login(unionid);
        if (vip) {
            // The VIP expiry is in seconds: one day (86400 s) after now.
            server.setVip(unionid, System.currentTimeMillis() / 1000 + 86400);
        }
        // Logging in again returns JSON that already carries any VIP state set above.
        String json = server.login(unionid);
        SharedUtils.setUserInfo(app, json);
        UserContants.userBean = new Gson().fromJson(json, UserBean.class);
        // The local user row is added only once, so logging in twice with one unionid leaves a
        // single row.
        if (dao.findUser(unionid) == null) {
            dao.addUser(unionid, "user", 1, 1, null);
        }
        return server.user(unionid);
    }

    /** A note as the editor saves it, in folder contentsId, with a server id when syncId > 0. */
    protected Note note(long contentsId, String html, long syncId) {
        // createNote returns the new local id; saveNote then stores the html through the same
        // event the editor posts.
        long id = dao.createNote(contentsId);
        NoteEventModel event = new NoteEventModel();
        event.localNoteId = id;
        event.html = html;
        dao.saveNote(event, app);
        Note note = dao.findNote(id);
        // A syncId of 0 or less leaves the note unsynced, which is how the local-only tests call
        // this.
        if (syncId > 0) {
            dao.setNoteSyncId(note, syncId);
        }
        return note;
    }

    protected StandInServer.Chapter chapter(long id, StandInServer.User user) {
        StandInServer.Chapter c = new StandInServer.Chapter();
        c.id = id;
        c.userId = user.id;
        c.title = "chapter " + id;
        // The lock is taken to match the tests that hold the server's monitor while the server is
        // busy with replies.
        synchronized (server) {
            server.chapters.put(id, c);
        }
        return c;
    }

    /** Taps the positive button of the latest confirm popup. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for a reply that arrives on OkHttp's thread, running the main looper meanwhile. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Deadline of 20 s; the looper is idled on every pass so reply callbacks posted from the
        // network thread are run.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // Fails with "timed out" once the deadline has passed, instead of looping forever.
            assertFalse("timed out", System.currentTimeMillis() > end);
            // A 50 ms pause between checks gives the network thread time to deliver.
            Thread.sleep(50);
        }
    }

    /** Lays a list out on a phone-sized screen and taps the given view of one row. */
    protected static void clickRow(RecyclerView list, int position, int viewId) {
        // findViewHolderForAdapterPosition finds only rows that have been laid out, so layout has
        // to come first.
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
    }

    protected static void layout(View view) {
        // Exact 1080×1920 measure specs give the list a fixed size, so a predictable number of
        // rows is bound.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
