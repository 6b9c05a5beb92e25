/*
 * Exercises HomeActivity and its note, folder and label tabs under Robolectric against the
 * in-process StandInServer, along with the event-bus hub through which editor saves reach the
 * server. Each test logs in (or stays a guest), seeds server chapters or local notes, opens Home
 * through home(), and then polls with await until the adapters or the server's state settle. Row
 * views are reached through row() after a fixed layout, or read through text(), which binds a
 * detached holder. Static session state and every activity started are cleaned up in tearDown.
 */
package org.privevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.Backend;
import org.privevio.fragment.FileFragment;
import org.privevio.fragment.LabelFragment;
import org.privevio.fragment.NoteFragment;
import org.privevio.lib.bean.ChapterBean;
import org.privevio.lib.bean.LabelsBean;
import org.privevio.lib.bean.UserBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.Note;
import org.privevio.lib.dao.NoteEventModel;
import org.privevio.lib.dialog.NoticeDialog;
import org.privevio.lib.dialog.ServiceDialog;
import org.privevio.lib.dialog.UpDialog;
import org.privevio.lib.utils.QiniuUtils;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.server.StandInServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.org.privevio.wordone.R;
import retrofit2.Response;

/** Home and its tabs (jobs 4, 10, 13, 31, 32) and the event-hub half of jobs 5, 9 and 19. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private StandInServer server;
    private Application app;
    private DaoManager dao;
    /**
     * Every controller built by home() or a preview is kept here so tearDown can pause, stop and
     * destroy it.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test starts from a reset server and a logged-out session.
        server = Backend.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        dao = DaoManager.getInstance(app);
        UserContants.userBean = null;
        UserContants.qiniuTokenBean = null;
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        // isActionMode is static, so it is reset here or the next test would start inside an
        // action mode.
        HomeActivity.isActionMode = false;
        UserContants.userBean = null;
        UserContants.qiniuTokenBean = null;
    }

    /** Job 4: server notes and the user's unsynced local one, then the next page on scrolling. */
    @Test
    public void notesTabListsServerAndLocalNotesAndPages() throws Exception {
        StandInServer.User user = login(app, server, "home-notes");
        // Chapter 1 gets a cover image stored in the app's files directory.
        server.chapters.get(1L).imgUrl = EditorTestBase.picture(new File(app.getFilesDir(), "cover.png"));
        // Creates 31 server chapters; the first page holds 30 of them, so the scroll below has one
        // more to load.
        for (int i = 0; i < 31; i++) chapter(user, "server " + i, 1);
        long local = dao.createNote(1L);
        NoteEventModel typed = new NoteEventModel();
        typed.localNoteId = local;
        typed.html = "<div>local draft</div>";
        dao.updateNote(typed);
        typed.localNoteId = dao.createNote(1L);  // "server 0" edited here, not yet saved: merged into its row
        typed.html = "<div>edited here</div>";
        dao.updateNote(typed);
        // Giving the local edit the sync id of "server 0" merges the two into one row, which is
        // why the list counts 35 and not 36.
        dao.setNoteSyncId(dao.findNote(typed.localNoteId),
                server.chapters.values().stream().filter(c -> "server 0".equals(c.title)).findFirst().get().id);

        HomeActivity home = home();
        RecyclerView notes = home.findViewById(R.id.recyclerNotes);
        await(() -> notes.getAdapter().getItemCount() == 35); // header, 2 system + 30 + 1 local, footer
        assertEquals("1", text(notes, 0, R.id.tvMsgNum)); // the unread welcome message
        // Row 3 is the first row after the header and the two system chapters.
        assertEquals("local draft", text(notes, 3, R.id.tvTitle));
        assertEquals("edited here", text(notes, 4, R.id.tvTitle));
        assertEquals(R.mipmap.ico_default_chapter, EditorTestBase.cover(EditorTestBase.reboundWithoutCover(notes.getAdapter(), notes, 1, 2)));

        // Scrolling well past the end reaches the footer, which triggers loading the next page.
        notes.scrollBy(0, 100000);
        // Advances the clock 400 ms so that delayed scroll and paging callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        await(() -> notes.getAdapter().getItemCount() == 36);
        // Position 34 is the single chapter from the second page, just before the footer now at
        // 35.
        assertEquals("server 30", text(notes, 34, R.id.tvTitle));
    }

    /** Job 4: a user with only an unsynced note sees the system chapters, then the note; the note can
     *  be deleted, and a note restored from the recycle bin lands below the system chapters. */
    @Test
    public void systemChaptersLeadTheFirstPage() {
        StandInServer.User user = login(app, server, "home-system");
        NoteEventModel typed = new NoteEventModel();
        typed.localNoteId = dao.createNote(1L);
        typed.html = "<div>only here</div>";
        dao.updateNote(typed);
        HomeActivity home = home();
        NoteFragment notes = tab(home, 0, NoteFragment.class);
        RecyclerView list = home.findViewById(R.id.recyclerNotes);
        await(() -> list.getAdapter().getItemCount() == 5); // header, 2 system chapters, the note, footer
        assertEquals("欢迎使用", text(list, 1, R.id.tvTitle));
        assertEquals("使用指南", text(list, 2, R.id.tvTitle));
        assertEquals("only here", text(list, 3, R.id.tvTitle));

        // The long press opens the action mode that onActionItemClicked acts on.
        row(list, 3, R.id.rlNote).performLongClick();
        notes.onActionItemClicked(null, new RoboMenuItem(R.id.action_del));
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The delete is checked both by the row leaving the list and by the local note's
        // contentsId becoming 2.
        await(() -> list.getAdapter().getItemCount() == 4 && dao.findNote(typed.localNoteId).getContentsId() == 2);

        NoteEventModel restored = new NoteEventModel();  // Home's part once the recycle bin restored a note
        restored.type = 14;
        // The chapter JSON carries the current user's id, so Home treats it as one of this user's
        // notes.
        restored.chapter = new Gson().fromJson("{\"id\":900,\"title\":\"restored\",\"userId\":" + user.id
                + ",\"cover\":{}}", ChapterBean.class);
        EventBus.getDefault().post(restored);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the fragment inserts 100 ms later
            return list.getAdapter().getItemCount() == 5;
        });
        // Position 3 places the restored chapter right after the header and the two system
        // chapters.
        assertEquals("restored", text(list, 3, R.id.tvTitle));
    }

    /** Jobs 4 and 20 for a guest: the system chapters without a session, a tap opens the read-only preview. */
    @Test
    public void aGuestSeesTheSystemChaptersAndReadsOne() {
        HomeActivity home = home();
        RecyclerView list = home.findViewById(R.id.recyclerNotes);
        // With no session the list holds only the header, the two system chapters and the footer.
        await(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("使用指南", text(list, 2, R.id.tvTitle));
        row(list, 1, R.id.rlNote).performClick();
        // Row 1 is chapter 1, so the tap starts WebPreviewActivity with chapterId 1.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(WebPreviewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1L, open.getLongExtra("chapterId", 0));
        // The intent the tap produced is fed back into a real preview activity, so that its page
        // load can be watched.
        ActivityController<WebPreviewActivity> preview = Robolectric.buildActivity(WebPreviewActivity.class, open).setup();
        started.add(preview);
        WebView web = EditorTestBase.page(preview.get(), R.id.webPre, "file:///android_asset/preview.html");
        // Passes once the preview has evaluated JavaScript containing the chapter's text.
        await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("欢迎使用云端笔记"));
    }

    /** Jobs 5 and 19 through Home's hub: create with its .wl upload, save on a change, destroy when emptied. */
    @Test
    public void editorSavesReachServerThroughHomeHub() {
        StandInServer.User user = login(app, server, "home-hub");
        home();
        // The upload token arriving shows that Home's start requests are done; the .wl upload
        // depends on it.
        await(() -> UserContants.qiniuTokenBean != null);
        long id = dao.createNote(1L);

        post(1, id, "<div>hub first</div>", 0); // autosave while typing
        post(5, id, "<div>hub first</div>", 1); // leaving the editor
        // Both the note and its file must reach sync status 1 before the server-side checks run.
        await(() -> synced(id) && dao.findNote(id).getFiles().getSyncStatus() == 1);
        Note note = dao.findNote(id);
        StandInServer.Chapter c = server.chapters.get(note.getSyncId());
        assertEquals(user.id, c.userId);
        assertEquals("hub first", c.title);
        assertEquals(note.getFiles().getFileUrl(), c.fileUrl);
        // The uploaded file's bytes, stored on the server under the chapter's fileUrl, contain the
        // note's text.
        assertTrue(new String(server.files().get(c.fileUrl)).contains("hub first"));

        post(5, id, "<div>hub second</div>", 1);
        // c is the server's own object, so its title changes in place once the edit has been
        // handled.
        await(() -> "hub second".equals(c.title) && synced(id));
        assertTrue(server.requests.contains("POST /v1/chapter/save/edit"));

        // Saving empty html removes the note locally and the chapter on the server.
        post(5, id, "", 1);
        await(() -> dao.findNote(id) == null);
        assertFalse(server.chapters.containsKey(c.id));
    }

    /** Job 4: a listed note left with no text and no html yet (a .wl without html) leaves the list. */
    @Test
    public void aNoteWithoutHtmlLeavesTheList() {
        login(app, server, "home-no-html");
        NoteEventModel typed = new NoteEventModel();
        typed.localNoteId = dao.createNote(1L);
        typed.html = "<div>only here</div>";
        dao.updateNote(typed);
        HomeActivity home = home();
        RecyclerView list = home.findViewById(R.id.recyclerNotes);
        await(() -> list.getAdapter().getItemCount() == 5);
        Note note = dao.findNote(typed.localNoteId);
        // Clearing both desc and html leaves nothing to show, so the row is expected to drop out.
        note.setDesc("");
        note.setHtml(null);
        tab(home, 0, NoteFragment.class).updateNote(note);  // as Home relays the note's save
        await(() -> {
            // Advances the clock on each poll because the fragment applies the update after a
            // delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.getAdapter().getItemCount() == 4;
        });
    }

    /** Jobs 5 and 19: a create that fails after a start request's reply came in is reported, so the note is created later. */
    @Test
    public void aCreateFailingAfterAStartReplyIsRetried() {
        login(app, server, "home-create-fail");
        HomeActivity home = home();
        await(() -> UserContants.qiniuTokenBean != null);
        long id = dao.createNote(1L);
        post(1, id, "<div>to create</div>", 0);
        // While the test holds the server's monitor, the server cannot answer, so the create stays
        // in flight.
        synchronized (server) {  // the create waits for its reply
            post(5, id, "<div>to create</div>", 1);
            await(() -> dao.findNote(id).getSyncId() == -1);  // marked in flight
            home.onSuccess(Response.success(new LabelsBean()), 0);  // a start request's reply
            home.onFailure("timeout", 0);                            // then the create fails
            // The sync id is back to 0, not -1, so a later save will start a new create.
            assertEquals(0L, (long) dao.findNote(id).getSyncId());
        }
    }

    /** Job 9: a synced note renamed from the list's more sheet through the shared name dialog. */
    @Test
    public void noteRenamedFromTheListReachesServerAndLocalCopy() {
        StandInServer.User user = login(app, server, "home-rename");
        // Later chapters get earlier times, so "note 3" is the oldest of the four.
        for (int i = 0; i < 4; i++) chapter(user, "note " + i, 1);
        long renamed = server.chapters.values().stream().filter(c -> "note 3".equals(c.title)).findFirst().get().id;
        NoteEventModel copy = new NoteEventModel();  // a local copy of "note 3", the oldest: list index 5
        copy.localNoteId = dao.createNote(1L);
        copy.html = "<div>note 3</div>";
        dao.updateNote(copy);
        Note local = dao.findNote(copy.localNoteId);
        dao.setNoteSyncId(local, renamed);
        HomeActivity home = home();
        NoteFragment notes = tab(home, 0, NoteFragment.class);
        RecyclerView list = home.findViewById(R.id.recyclerNotes);
        // Eight rows: header, two system chapters, four server notes and the footer, with the
        // local copy merged into its chapter.
        await(() -> list.getAdapter().getItemCount() == 8);

        // Row 6 is the last note row, "note 3", the chapter with the local copy.
        row(list, 6, R.id.rlNote).performLongClick();
        notes.onActionItemClicked(null, new RoboMenuItem(R.id.action_more));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRename).performClick();
        // An empty name is rejected with a toast, and the dialog stays open for the next answer.
        answer("");
        assertEquals("请输入笔记名称", ShadowToast.getTextOfLatestToast());
        answer("旅行计划");
        // Waits for both the local title and the end of the action mode, so the server checks
        // below see the finished rename.
        await(() -> "旅行计划".equals(dao.findNote(local.getId()).getTitle()) && !HomeActivity.isActionMode);
        assertEquals(1, server.chapters.get(renamed).titleStatus);
        assertEquals("旅行计划", server.chapters.get(renamed).title);
        assertEquals(1, dao.findNote(local.getId()).getTitleStatus());
        assertEquals("旅行计划", text(list, 3, R.id.tvTitle));  // moved under the two system chapters
    }

    /** Job 10: a folder made from the header, renamed and deleted from the action mode. */
    @Test
    public void foldersMadeRenamedAndDeleted() {
        StandInServer.User user = login(app, server, "home-files");
        HomeActivity home = home();
        FileFragment files = tab(home, 1, FileFragment.class);
        RecyclerView list = files.getView().findViewById(R.id.recyclerFiles);
        await(() -> list.getAdapter().getItemCount() == 1); // the recycle bin, always last

        // On the folders tab the header's right button opens the shared name dialog.
        home.findViewById(R.id.ibtnHeaderRight).performClick();
        answer("旅行");
        await(() -> list.getAdapter().getItemCount() == 2);
        // The user has exactly one folder, so filtering by userId finds the new one.
        StandInServer.Contents made = server.contents.values().stream().filter(f -> f.userId == user.id).findFirst().get();
        assertEquals("旅行", made.name);

        row(list, 0, R.id.rlFile).performLongClick();
        files.onActionItemClicked(null, new RoboMenuItem(R.id.action_edit));
        // The edit dialog opens prefilled with the folder's current name.
        assertEquals("旅行", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etContent)).getText().toString());
        answer("远足");
        // made is the server's own object, so its name changes in place once the rename arrives.
        await(() -> "远足".equals(made.name) && !HomeActivity.isActionMode);

        row(list, 0, R.id.rlFile).performLongClick();
        files.onActionItemClicked(null, new RoboMenuItem(R.id.action_del));
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getItemCount() == 1);
        // The delete has to remove the folder on the server, not only its row.
        assertFalse(server.contents.containsKey(made.id));
    }

    /** Job 10: a rename's and a delete's reply still reach their row when the action mode was closed first. */
    @Test
    public void folderRepliesAfterTheActionModeClosed() {
        login(app, server, "home-files-late");
        HomeActivity home = home();
        FileFragment files = tab(home, 1, FileFragment.class);
        RecyclerView list = files.getView().findViewById(R.id.recyclerFiles);
        home.findViewById(R.id.ibtnHeaderRight).performClick();
        answer("旅行");
        await(() -> list.getAdapter().getItemCount() == 2);

        row(list, 0, R.id.rlFile).performLongClick();
        files.onActionItemClicked(null, new RoboMenuItem(R.id.action_edit));
        // Holding the server's monitor delays the rename's reply until onCancelEdit has closed the
        // action mode.
        synchronized (server) {  // the reply waits until a tab change has closed the action mode
            answer("远足");
            files.onCancelEdit();
        }
        // The row's name is read through text(), which binds a fresh holder and needs no layout.
        await(() -> "远足".equals(text(list, 0, R.id.tvName)));

        row(list, 0, R.id.rlFile).performLongClick();
        files.onActionItemClicked(null, new RoboMenuItem(R.id.action_del));
        synchronized (server) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
            // Runs the main looper so the delete started by the click is under way before the
            // action mode is closed.
            shadowOf(Looper.getMainLooper()).idle();
            files.onCancelEdit();
        }
        await(() -> list.getAdapter().getItemCount() == 1);
    }

    /** Job 13: labels ticked in the dictionary popup are saved, a long-pressed one deleted. */
    @Test
    public void labelsAddedFromDictionaryAndDeleted() {
        StandInServer.User user = login(app, server, "home-labels");
        HomeActivity home = home();
        // The label dictionary has six entries once Home's start requests have loaded it.
        await(() -> UserContants.listLabels != null && UserContants.listLabels.size() == 6);
        LabelFragment labels = tab(home, 2, LabelFragment.class);
        RecyclerView list = labels.getView().findViewById(R.id.recyclerLabels);
        // A new user has no labels, so the empty view shows first.
        await(() -> labels.getView().findViewById(R.id.tvEmptyLabel).getVisibility() == View.VISIBLE);

        home.findViewById(R.id.ibtnHeaderRight).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ListView dictionary = popup.findViewById(R.id.lvLabels);
        // Items 0 and 2 of the dictionary are label ids 1 and 3, as the check below shows.
        shadowOf(dictionary).performItemClick(0);
        shadowOf(dictionary).performItemClick(2);
        popup.findViewById(R.id.tvComplete).performClick();
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList(1, 3), user.labelIds);

        // Row 0 is label 1; deleting it leaves only label 3.
        row(list, 0, R.id.rlLabel).performLongClick();
        labels.onActionItemClicked(null, new RoboMenuItem(R.id.action_del));
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getItemCount() == 1 && !HomeActivity.isActionMode);
        assertEquals(Arrays.asList(3), user.labelIds);
    }

    /** Job 31: update dialog for a newer version (to the market), service notice, agreement notice. */
    @Test
    public void versionServiceAndAgreementNotices() {
        // One above the app's own version code, which makes Home offer an update.
        server.versionCode = StandInServer.VERSION_CODE + 1;
        server.versionDesc = "修复了一些问题";
        SharedUtils.setVersion(app, 0); // the config of the installed version is not stored yet
        home();
        NoticeDialog notice = shown(NoticeDialog.class);
        // The update dialog only comes after the notice has been agreed to.
        notice.findViewById(R.id.btnAgreeYes).performClick();
        assertTrue(SharedUtils.getNotice(app));
        UpDialog up = shown(UpDialog.class);
        assertEquals("修复了一些问题", ((TextView) up.findViewById(R.id.tvUpReason)).getText().toString());
        up.findViewById(R.id.btnUp).performClick();
        // The update button opens the market page for this package.
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());

        server.versionCode = StandInServer.VERSION_CODE;
        // With the version current and repair set to 0, the second Home shows the service dialog
        // with repairDesc.
        server.repair = 0;
        server.repairDesc = "服务已停止";
        home();
        ServiceDialog service = shown(ServiceDialog.class);
        assertEquals("服务已停止", ((TextView) service.findViewById(R.id.tvServiceContent)).getText().toString());
    }

    /** Job 31 for a signed-in user: the version and storage config host gets no user token. */
    @Test
    public void configServiceGetsNoUserToken() {
        login(app, server, "home-config");
        home();
        // The version request and the upload token together show that the config host has already
        // been called.
        await(() -> UserContants.qiniuTokenBean != null && server.requests.contains("GET /app/version"));
        assertFalse(server.tokenHosts.isEmpty()); // the app's api got it
        assertFalse(server.tokenHosts.toString(), server.tokenHosts.contains("api.service.example"));
    }

    /** Job 32: a reply with 80013 makes Home ask v1/user/session and store the new token. */
    @Test
    public void expiredTokenRefreshesSession() {
        String old = login(app, server, "home-expired").token;
        HomeActivity home = home();
        // Waits for Home's start requests to finish first, so the later token checks are not
        // confused by them.
        await(() -> UserContants.qiniuTokenBean != null // Home's start requests all answered first
                && server.requests.stream().filter("POST /v1/user/contents/lists"::equals).count() == 2);
        // Expiring the token gives the server a new one; fresh holds it for the later checks.
        server.expireToken("home-expired");
        String fresh = server.user("home-expired").token;
        tab(home, 0, NoteFragment.class).onRefresh(); // one request, answered 80013
        // Runs 600 ms of delayed main-thread work so the refresh's reply and the session call are
        // processed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        try {
            await(() -> server.requests.contains("POST /v1/user/session"));
        } catch (AssertionError e) {
            throw new AssertionError(server.requests.toString(), e);
        }
        await(() -> fresh.equals(UserContants.userBean.getToken()));
        assertFalse(fresh.equals(old));
        // The new token has to reach the stored user info as well as the in-memory session.
        assertTrue(SharedUtils.getUserInfo(app).contains(fresh));
    }

    // ------------------------------------------------------------------ helpers

    /** The stand-in's user, logged in as LoginActivity leaves it: prefs, memory and the local User row. */
    static StandInServer.User login(Context app, StandInServer server, String unionid) {
        // The same login as HistoryTestBase's, but the local user row uses the unionid as its name
        // and gets an empty image row.
        String json = server.login(unionid);
        SharedUtils.setUserInfo(app, json);
        UserContants.userBean = new Gson().fromJson(json, UserBean.class);
        DaoManager dao = DaoManager.getInstance(app);
        if (dao.findUser(unionid) == null) dao.addUser(unionid, unionid, 1, 1, dao.addImages("", 0));
        return server.user(unionid);
    }

    /** Polls (idling the main looper) until the condition holds. */
    static void await(BooleanSupplier condition) {
        // A 30 s deadline, checked every 20 ms; the main looper is idled before each check.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Wrapped as unchecked, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    private HomeActivity home() {
        // setup() runs the activity through create, start and resume; the controller is kept for
        // tearDown.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        started.add(c);
        return c.get();
    }

    /**
     * Seeds a chapter straight into the server's map under the server's monitor.
     */
    private void chapter(StandInServer.User user, String title, long contentsId) {
        synchronized (server) {
            StandInServer.Chapter c = new StandInServer.Chapter();
            // Ids and times follow the map size: with n chapters stored, the next gets id 1000 + n
            // and time getTime() − n, so each chapter added is older than the one before.
            c.id = 1000 + server.chapters.size();
            c.userId = user.id;
            c.title = title;
            c.contentsId = contentsId;
            c.createTime = c.updateTime = QiniuUtils.getTime() - server.chapters.size();
            server.chapters.put(c.id, c);
        }
    }

    /**
     * Builds and binds a detached holder, which reads any position, on screen or not, without a
     * layout.
     */
    private static String text(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /**
     * Only rows laid out within the 480×800 area have a holder; a row below that area returns
     * null.
     */
    private static View row(RecyclerView list, int position, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Selects the tab, then idles so the fragment is attached before the fragment manager is
     * searched; fails with the type name if none is found.
     */
    private static <T extends Fragment> T tab(HomeActivity home, int index, Class<T> type) {
        ((TabLayout) home.findViewById(R.id.indicator)).getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName());
    }

    /** Types into the shared name dialog and confirms it. */
    private static void answer(String text) {
        // Assumes the latest dialog is the shared name dialog with its etContent field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etContent)).setText(text);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    private static <T extends Dialog> T shown(Class<T> type) {
        // Waits until a dialog of the type is showing, then returns the first one found.
        await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> type.isInstance(d) && d.isShowing()));
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) return type.cast(d);
        throw new AssertionError();
    }

    /**
     * Posts the event an editor would send; goBack 1 marks leaving the editor, 0 an autosave.
     */
    private static void post(int type, long localNoteId, String html, int goBack) {
        NoteEventModel event = new NoteEventModel();
        event.type = type;
        event.localNoteId = localNoteId;
        event.html = html;
        event.goBack = goBack;
        EventBus.getDefault().post(event);
    }

    private boolean synced(long id) {
        Note n = dao.findNote(id);
        // Synced means a positive server id and sync status 1; a removed note counts as not
        // synced.
        return n != null && n.getSyncId() > 0 && n.getSyncStatus() == 1;
    }
}
