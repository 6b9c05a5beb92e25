/*
 * Exercises the folder note list, the recycle bin, search history and results, the message list
 * and the personal centre against the server returned by Backend.start(). setUp resets the server,
 * clears DaoManager's static instance by reflection so this test builds a fresh one, points the
 * base URL at the server, logs in as UNION and registers this object on the default EventBus.
 * NoteEventModel posts then collect in events for lastEvent to read. Tests seed server chapters or
 * local notes, build an activity, and call await to pump the main looper until the adapter reaches
 * an expected count. tearDown unregisters and clears the static user so the next test starts
 * logged out.
 */
package org.privevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import cn.org.privevio.wordone.R;

import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.Backend;
import org.privevio.lib.bean.UserBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.FileNoteEnventMsg;
import org.privevio.lib.dao.Note;
import org.privevio.lib.dao.NoteEventModel;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.server.StandInServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11, 12, 16, 24, 25: a folder's notes, the recycle bin, search, messages, the personal centre. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * The user key used for server login and for the local user row.
     */
    private static final String UNION = "union-lists";
    private StandInServer s;
    private Application app;
    private DaoManager dao;
    /**
     * Filled by onNoteEvent and read by lastEvent. Both lock the list itself, because the bus
     * delivers on whichever thread posts.
     */
    private final List<NoteEventModel> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        s = Backend.start();
        // Clears server data so nothing from an earlier test shows in the lists.
        s.reset();
        app = RuntimeEnvironment.getApplication();
        // Setting the static daoManager field to null makes getInstance below build a new manager
        // bound to this test's application instead of reusing one from an earlier test.
        Field f = DaoManager.class.getDeclaredField("daoManager");
        f.setAccessible(true);
        f.set(null, null);
        SharedUtils.setBaseUrl(app, StandInServer.API_URL);
        login();
        dao = DaoManager.getInstance(app);
        dao.addUser(UNION, "lists", 1, 1, null);
        // Grants storage read and write, so the screens' permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        UserContants.userBean = null;
    }

    @Subscribe
    public void onNoteEvent(NoteEventModel e) {
        synchronized (events) {
            events.add(e);
        }
    }

    /**
     * Fetches the user's JSON from the server, stores it in shared preferences and parses it into
     * the static userBean. It is called again after setVip or a mobile change, so the screens read
     * the new state.
     */
    private void login() {
        String json = s.login(UNION);
        SharedUtils.setUserInfo(app, json);
        UserContants.userBean = new Gson().fromJson(json, UserBean.class);
    }

    /**
     * Polls for up to 30 seconds. Each round first advances the main looper's clock by 100 ms so
     * posted and delayed work runs, then checks the condition, then sleeps 20 ms of real time so
     * background network threads can progress.
     */
    private void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Ids are 1000 plus the current map size, so chapters get 1000, 1001 and so on in the order
     * they are created. The map is changed under the server's lock.
     */
    private StandInServer.Chapter chapter(long contentsId, String title, long updateTime) {
        synchronized (s) {
            StandInServer.Chapter c = new StandInServer.Chapter();
            c.id = 1000 + s.chapters.size();
            c.userId = s.user(UNION).id;
            c.contentsId = contentsId;
            c.title = title;
            c.createTime = c.updateTime = updateTime;
            s.chapters.put(c.id, c);
            return c;
        }
    }

    /**
     * Creates a local note in the given folder, puts the text in its title, description and HTML,
     * and persists it with update().
     */
    private Note localNote(String text, long contentsId) {
        Note n = dao.findNote(dao.createNote(contentsId));
        n.setTitle(text);
        n.setDesc(text);
        n.setHtml("<div>" + text + "</div>");
        n.update();
        return n;
    }

    /**
     * Only rows already laid out have a holder; a null holder fails with the position in the
     * message.
     */
    private static View row(RecyclerView rv, int pos) {
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        assertNotNull("row " + pos, h);
        return h.itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns the newest event, or null when none has arrived.
     */
    private NoteEventModel lastEvent() {
        synchronized (events) {
            return events.isEmpty() ? null : events.get(events.size() - 1);
        }
    }

    @Test
    public void folderNotesPagedWithLocalNoteMergedAndSynced() throws Exception {
        // Thirty older chapters plus "server 30" make 31 server rows. Page 1 holds 30 of them,
        // newest first, with the local note and the footer: 32.
        for (int i = 0; i < 30; i++) {
            chapter(1, "server " + i, 1600000000L + i);
        }
        chapter(1, "server 30", 1600000030L).imgUrl = EditorTestBase.picture(new File(app.getFilesDir(), "cover.png"));
        localNote("本地笔记", 1);
        FileNotesActivity a = Robolectric.buildActivity(FileNotesActivity.class,
                new Intent(app, FileNotesActivity.class).putExtra("contentsId", 1L).putExtra("title", "笔记")).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerNotes);
        await(() -> rv.getAdapter().getItemCount() == 32);      // 30 server rows + the local one + footer
        View first = row(rv, 0);
        assertEquals("本地笔记", text(first, R.id.tvTitle));
        // The local note is marked as not yet synced; server rows hide that marker.
        assertEquals(View.VISIBLE, first.findViewById(R.id.tvSync).getVisibility());
        assertEquals("server 30", text(row(rv, 1), R.id.tvTitle));
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.tvSync).getVisibility());
        // Binding row 1's holder again to row 2, which has no cover, must fall back to the default
        // image rather than keep the old one.
        assertEquals(R.mipmap.ico_default_chapter, EditorTestBase.cover(EditorTestBase.reboundWithoutCover(rv.getAdapter(), rv, 1, 2)));

        rv.scrollBy(0, 100000);
        rv.scrollBy(0, -10);
        rv.scrollBy(0, 10);                                     // the end reached again within the delay
        await(() -> rv.getAdapter().getItemCount() == 33);      // page 2: the oldest server row
        // Two getChapters calls: the first page and one more, despite the end being reached twice.
        assertTrue(s.requests.stream().filter(r -> r.endsWith("/v1/chapter/getChapters")).count() == 2);

        // The event is checked without waiting, so the sync post is delivered during the click
        // itself.
        shadowOf(a).clickMenuItem(R.id.action_sync);
        NoteEventModel e = lastEvent();
        assertEquals(17, e.type);
        assertEquals(1L, e.contentsId);
        assertEquals("数据同步中...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void folderListChangesOnlyOnTheMainThread() throws Exception {
        // Two chapters in folder 1; the deleted one is newer, so the removal must pick it out by
        // sync id.
        StandInServer.Chapter gone = chapter(1, "删除的笔记", 1600000100L);
        chapter(1, "另一条", 1600000000L);
        FileNotesActivity a = Robolectric.buildActivity(FileNotesActivity.class,
                new Intent(app, FileNotesActivity.class).putExtra("contentsId", 1L)).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerNotes);
        await(() -> rv.getAdapter().getItemCount() == 3);
        FileNoteEnventMsg deleted = new FileNoteEnventMsg();    // Home relays a delete from its background thread
        deleted.type = 9;
        deleted.noteEvent = new NoteEventModel();
        deleted.noteEvent.syncId = gone.id;
        Thread home = new Thread(() -> EventBus.getDefault().post(deleted));
        home.start();
        home.join();
        assertEquals(3, rv.getAdapter().getItemCount());        // the list the screen shows is changed on its thread
        await(() -> rv.getAdapter().getItemCount() == 2);
    }

    @Test
    public void recycleBinRestoreBehindVipGate() {
        // Folder 2 acts as the bin here: its create button is hidden, and restoring moves a note
        // to folder 1. The local note is tied to the deleted chapter through its sync id.
        StandInServer.Chapter gone = chapter(2, "删除的笔记", 1600000100L);
        chapter(2, "另一条", 1600000000L);
        Note local = localNote("删除的笔记", 2);
        local.setSyncId(gone.id);
        local.update();
        FileNotesActivity a = Robolectric.buildActivity(FileNotesActivity.class,
                new Intent(app, FileNotesActivity.class).putExtra("contentsId", 2L)).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerNotes);
        // Two server rows plus the footer make 3, so the linked local note adds no row of its own.
        await(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, a.findViewById(R.id.fatCreateNote).getVisibility());
        assertEquals("删除的笔记", text(row(rv, 0), R.id.tvTitle));

        // not a VIP: the VIP dialog, nothing restored
        row(rv, 0).findViewById(R.id.rlNote).performClick();
        AlertDialog vip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("此功能VIP用户独享", shadowOf(vip).getMessage().toString());
        vip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent recharge = shadowOf(a).getNextStartedActivity();
        assertEquals(VipRechargeActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals("D", recharge.getStringExtra("source"));
        // The folder id is unchanged, so nothing was restored.
        assertEquals(2L, s.chapters.get(gone.id).contentsId);

        // VIP until one day from now, in seconds; login re-reads the user so the gate sees it.
        s.setVip(UNION, System.currentTimeMillis() / 1000 + 86400);
        login();
        row(rv, 0).findViewById(R.id.rlNote).performClick();
        AlertDialog restore = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除的笔记需恢复才可使用", shadowOf(restore).getMessage().toString());
        restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The restored row leaves the bin; both the server chapter and the local note move to
        // folder 1, and event 14 carries the chapter.
        await(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals(1L, s.chapters.get(gone.id).contentsId);
        assertEquals(1L, dao.findNote(local.getId()).getContentsId());
        assertEquals(14, lastEvent().type);
        assertEquals(gone.id, lastEvent().chapter.getId());
    }

    /**
     * Types the keyword, presses the keyboard's search key, runs the looper, and checks that the
     * results screen was started with the keyword and folder 1.
     */
    private void search(SearchActivity a, String keyWord) {
        EditText et = a.findViewById(R.id.etSearch);
        et.setText(keyWord);
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);     // the soft keyboard's search key
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchNotesActivity.class.getName(), found.getComponent().getClassName());
        assertEquals(keyWord, found.getStringExtra("keyWord"));
        assertEquals(1L, found.getLongExtra("contentsId", 0));
    }

    /**
     * Subtracts footer views so only history rows are counted.
     */
    private static int records(SearchActivity a) {
        ListView lv = a.findViewById(R.id.lvSearchs);
        return lv.getAdapter().getCount() - lv.getFooterViewsCount();
    }

    @Test
    public void searchKeepsKeywordHistoryAndFindsLocalNotes() {
        Intent in = new Intent(app, SearchActivity.class).putExtra("contentsId", 1L);
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, in).setup().get();
        search(a, "苹果");
        search(a, "橘子");
        search(a, "苹果");
        EditText et = a.findViewById(R.id.etSearch);
        et.setText("");
        // Three searches with a repeated keyword leave 2 records, so a repeat is not stored twice.
        assertEquals(2, records(a));
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("搜索关键字不能为空！", ShadowToast.getTextOfLatestToast());
        // An empty keyword shows a toast and starts no screen.
        assertNull(shadowOf(a).getNextStartedActivity());

        // history kept: a new screen lists it, newest first; one deleted, then all
        SearchActivity b = Robolectric.buildActivity(SearchActivity.class, in).setup().get();
        ListView lv = b.findViewById(R.id.lvSearchs);
        assertEquals(2, records(b));
        // Creates the list's child views so getChildAt can reach the first row.
        shadowOf(lv).populateItems();
        assertEquals("苹果", text(lv.getChildAt(0), R.id.tvHistory));
        lv.getChildAt(0).findViewById(R.id.ivClose).performClick();
        assertEquals(1, records(b));
        // After the newest keyword is removed, the other one is all that remains.
        assertEquals("橘子", dao.getSearchRecord().get(0).getKeyWord());
        b.findViewById(R.id.rlClear).performClick();
        assertEquals(0, records(b));
        assertTrue(dao.getSearchRecord().isEmpty());

        // Searching folder 1 for the keyword: the first note matches; the second is in the folder
        // but lacks the word; the third has it but sits in folder 5.
        localNote("红苹果和香蕉", 1);
        localNote("橘子", 1);
        localNote("青苹果", 5);
        SearchNotesActivity r = Robolectric.buildActivity(SearchNotesActivity.class,
                new Intent(app, SearchNotesActivity.class).putExtra("keyWord", "苹果").putExtra("contentsId", 1L)).setup().get();
        RecyclerView rv = r.findViewById(R.id.recyclerNotes);
        // No wait is needed, so this local search completes while the screen is set up.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("红苹果和香蕉", text(row(rv, 0), R.id.tvTitle));
    }

    @Test
    public void messagesPagedMarkedReadAndOpened() throws Exception {
        // Ten messages, the newest with a picture. Page 1 holds those 10 plus a footer, and page 2
        // adds one more row.
        for (int i = 1; i <= 9; i++) {
            s.addMessage(UNION, "消息 " + i, "内容 " + i, 3);
        }
        s.addMessage(UNION, "消息 10", "内容 10", 3).imgUrl = EditorTestBase.picture(new File(app.getFilesDir(), "cover.png"));
        MyMsgActivity a = Robolectric.buildActivity(MyMsgActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerMsgs);
        await(() -> rv.getAdapter().getItemCount() == 11);      // page 1 of 10 + footer
        View first = row(rv, 0);
        assertEquals("消息 10", text(first, R.id.tvTitle));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ivMsg).getVisibility());
        assertEquals(R.mipmap.ico_default_chapter, EditorTestBase.cover(EditorTestBase.reboundWithoutCover(rv.getAdapter(), rv, 0, 1)));
        rv.scrollBy(0, 100000);
        rv.scrollBy(0, -10);
        rv.scrollBy(0, 10);                                     // the end reached again within the delay
        await(() -> rv.getAdapter().getItemCount() == 12);      // the user's welcome message on page 2
        assertEquals(2, s.requests.stream().filter(r -> r.endsWith("/v1/user/chapter/msgs")).count());
        // Scrolls back and waits until row 0 has a holder again before clicking it.
        rv.scrollToPosition(0);
        await(() -> rv.findViewHolderForAdapterPosition(0) != null);

        row(rv, 0).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(WebPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview gets type 4, the message content, and chapter id 3 from the last argument of
        // addMessage.
        assertEquals(4, preview.getIntExtra("type", 0));
        assertEquals("内容 10", preview.getStringExtra("msgContent"));
        assertEquals(3L, preview.getLongExtra("chapterId", 0));
        StandInServer.Message m = s.messages.values().stream().filter(x -> "消息 10".equals(x.title)).findFirst().get();
        // Opening marks the message read on the server and hides its unread marker.
        assertEquals(1, m.isRead);
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.ivMsg).getVisibility());
    }

    @Test
    public void personalCentreShowsUserAndVipAndQuitLogsOut() {
        s.user(UNION).mobile = "13800138000";
        login();
        ActivityController<PersonalActivity> c = Robolectric.buildActivity(PersonalActivity.class).setup();
        PersonalActivity a = c.get();
        assertEquals(UserContants.userBean.getNickname(), text(a.findViewById(android.R.id.content), R.id.tvNickName));
        assertEquals("13800138000", text(a.findViewById(android.R.id.content), R.id.tvMobile));
        // The mobile number is shown but not editable.
        assertFalse(a.findViewById(R.id.tvMobile).isEnabled());
        // A user without VIP gets an empty expiry line.
        assertEquals("", text(a.findViewById(android.R.id.content), R.id.tvVipTime));

        s.setVip(UNION, 4103697600L);           // 2100-01-15 12:00 UTC
        login();
        // Pausing and resuming makes the screen read the refreshed userBean again.
        c.pause().resume();
        assertEquals("会员到期：2100-01-15", text(a.findViewById(android.R.id.content), R.id.tvVipTime));

        a.findViewById(R.id.tvQuit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the quit dialog clears the static user and the stored user info, starts the
        // login screen, finishes this one on its next resume and sends POST /v1/user/quit.
        await(() -> UserContants.userBean == null);
        assertNull(SharedUtils.getUserInfo(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        c.pause().resume();
        assertTrue(a.isFinishing());
        assertTrue(s.requests.contains("POST /v1/user/quit"));
    }
}
