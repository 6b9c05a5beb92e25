/*
 * Robolectric tests for SyncService, run against the local StandInServer that Backend.start
 * returns. Each test builds notes through DaoManager the way the editor leaves them (note, image,
 * login). It then starts the service, either with startCommand or through the binder's goSync, and
 * polls with await until the note and file rows show sync status 1 and a sync id. Last, it reads
 * the server's chapters, files, images and recorded requests. State is shared through the static
 * UserContants.userBean and qiniuTokenBean, which setUp and tearDown reset, and through the
 * EventBus subscription that collects note ids into synced. Order matters: a note created before
 * login has no owner, and the first test relies on that.
 */
package org.privevio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.Backend;
import org.privevio.lib.bean.QiniuTokenBean;
import org.privevio.lib.bean.UserBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.HistoryNote;
import org.privevio.lib.dao.Note;
import org.privevio.lib.dao.NoteEventModel;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.server.StandInServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private StandInServer server;
    private Application app;
    private DaoManager dao;
    /**
     * EventBus calls onNoteEvent on the posting thread, which can be the service's worker, while
     * await reads the list on the test thread, hence the copy-on-write list; tests clear it
     * between two runs so a later contains() reflects only the later run.
     */
    private final List<Long> synced = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // Reset before every test because the assertions read the server's chapters, files, images
        // and requests as if only this test had written them, for example the count of exactly one
        // chapter in folder 5.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        dao = DaoManager.getInstance(app);
        // what HomeActivity stores from qiniu/cinfo; the service reads it back and decrypts the key pair
        try (InputStream in = new URL(StandInServer.API_URL + "qiniu/cinfo?bucket=privevioHtml&imgBucket=privevioImg")
                .openStream()) {
            // The response body is stored as raw text; getQiniuAsKey on the next line reads it
            // back as a QiniuTokenBean.
            SharedUtils.setQiniuAsKey(app, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Set on the test thread so DaoManager calls made directly by a test find a key pair;
        // tests that set it to null before starting the service make the service load it from
        // SharedUtils itself.
        UserContants.qiniuTokenBean = SharedUtils.getQiniuAsKey(app);
        // No user until a test calls login().
        UserContants.userBean = null;
        // The default EventBus is process-wide, so each test instance registers here and
        // unregisters in tearDown; without that, events from later tests would reach finished
        // instances.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Cleared so the next test starts with no user and no key pair, whatever this test set.
        UserContants.userBean = null;
        UserContants.qiniuTokenBean = null;
    }

    @Subscribe
    public void onNoteEvent(NoteEventModel event) {
        // Only type-18 events are recorded; tests use the note id showing up here as a second sign
        // of a finished sync, next to isSynced.
        if (event.type == 18) synced.add(event.localNoteId);
    }

    /** Job 19: the run at process start syncs the user's notes and drops the unowned one to history. */
    @Test
    public void startUploadsFilesAndImagesCreatesNotesAndDropsUnowned() throws Exception {
        // Created before login, so it has no owner; the run is expected to take it out of the
        // notes and keep it in history, as the last asserts check.
        long unowned = note(1, "<div>nobody's</div>");
        StandInServer.User user = login("sync-1");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // The img src is the local path that image() wrote, and note() links "k1" to the note with
        // the same path.
        long withImage = note(1, "<div>hello</div><img id=\"img-k1\" src=\"" + image("k1", png) + "\">", "k1");
        long text = note(1, "<div>just text</div>");

        UserContants.qiniuTokenBean = null; // a fresh process: the service loads the key pair itself
        // create() runs onCreate, and startCommand(0, 1) runs onStartCommand with flags 0 and
        // start id 1, as at process start.
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        // Waiting for both the row state and the type-18 event means neither sign alone ends the
        // wait.
        await(() -> isSynced(withImage) && isSynced(text) && synced.contains(withImage) && synced.contains(text));

        assertTrue(server.images().containsKey("k1"));
        for (long id : new long[]{withImage, text}) {
            Note n = dao.findNote(id);
            // The server keeps chapters keyed by the sync id that the service wrote back to the
            // note.
            StandInServer.Chapter c = server.chapters.get(n.getSyncId());
            assertEquals(user.id, c.userId);
            // The chapter must point at the same file URL as the note's file row, and the server
            // must hold bytes under it.
            assertEquals(n.getFiles().getFileUrl(), c.fileUrl);
            assertTrue(server.files().containsKey(c.fileUrl));
        }
        String wl = new String(server.files().get(dao.findNote(withImage).getFiles().getFileUrl()), StandardCharsets.UTF_8);
        // The uploaded text must name the image by IMG_URL plus its key, here IMG_URL + "k1".
        assertTrue(wl, wl.contains(StandInServer.IMG_URL + "k1"));
        // imgUrls lists the note's image keys; with one image it is just "k1", while the next test
        // shows two as "a1,b1".
        assertEquals("k1", server.chapters.get(dao.findNote(withImage).getSyncId()).imgUrls);

        assertNull(dao.findNote(unowned));
        boolean kept = false;
        // The |= means one history row with this local id anywhere in the list is enough.
        for (HistoryNote h : dao.getHistoryNotes()) kept |= h.getLocalId() == unowned;
        assertTrue(kept);
    }

    /** Job 19 for notes the server has: an edited one is saved (save/edits), an emptied one destroyed. */
    @Test
    public void nextStartSavesEditedAndDestroysEmptiedNotes() throws Exception {
        login("sync-3");
        long edited = note(1, "<div>first words</div>");
        long emptied = note(1, "<div>soon gone</div>");
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        await(() -> isSynced(edited) && isSynced(emptied));
        // Sync ids are read before the second run, because the emptied note is gone afterwards and
        // its id is needed to check the server.
        long editedId = dao.findNote(edited).getSyncId(), emptiedId = dao.findNote(emptied).getSyncId();
        // Cleared so the asserts after the second run see only its events.
        synced.clear();

        NoteEventModel edit = new NoteEventModel();
        edit.localNoteId = edited;
        edit.html = "<div>second words</div>";
        dao.updateNote(edit);
        NoteEventModel empty = new NoteEventModel();
        empty.localNoteId = emptied;
        empty.html = "";
        empty.goUserLeave = 1; // the editor left with nothing in the note
        // Saving empty html with goUserLeave set is what the second run should turn into a delete
        // on the server and locally.
        dao.saveNote(empty, app);
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        // findNote gives null once the emptied note is gone, which is the local side of the
        // destroy.
        await(() -> isSynced(edited) && dao.findNote(emptied) == null);

        assertTrue(synced.contains(edited));
        // The title comes from the html text: "<div>second words</div>" gives "second words".
        assertEquals("second words", server.chapters.get(editedId).title);
        assertTrue(new String(server.files().get(server.chapters.get(editedId).fileUrl), StandardCharsets.UTF_8)
                .contains("second words"));
        // The emptied note's chapter is gone from the server.
        assertFalse(server.chapters.containsKey(emptiedId));
    }

    /** Job 19 after an autosave dropped one of two images: the next sync's save names only the kept one. */
    @Test
    public void syncAfterAnAutosaveThatDroppedAnImageSendsOnlyTheKeptKey() throws Exception {
        login("sync-5");
        String kept = "<div>two</div><img id=\"img-a1\" src=\"" + image("a1", new byte[]{1}) + "\">";
        // Both keys are linked to the note, but the html shown to the server on the second run
        // will carry only a1.
        long id = note(1, kept + "<img id=\"img-b1\" src=\"" + image("b1", new byte[]{2}) + "\">", "a1", "b1");
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        await(() -> isSynced(id) && synced.contains(id));
        StandInServer.Chapter chapter = server.chapters.get(dao.findNote(id).getSyncId());
        // Two linked keys are sent joined by a comma, in link order here.
        assertEquals("a1,b1", chapter.imgUrls);
        synced.clear();

        NoteEventModel autosave = new NoteEventModel(); // HomeActivity's event type 1 while editing
        autosave.localNoteId = id;
        // The autosave keeps only the a1 img; the b1 link stays in the database, so only the html
        // tells the sync that b1 was dropped.
        autosave.html = kept;
        dao.updateNote(autosave);
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        await(() -> isSynced(id) && synced.contains(id));
        // The Chapter read before the second run is asserted on, so the test expects the server to
        // update that object in place.
        assertEquals("a1", chapter.imgUrls);
    }

    /** Job 19 from a folder's sync button: only the notes of that folder are synced. */
    @Test
    public void binderSyncsOnlyTheGivenFolder() throws Exception {
        login("sync-2");
        long inRoot = note(1, "<div>root note</div>");
        long inFolder = note(5, "<div>folder note</div>");

        // get() without startCommand leaves the service idle, so only the goSync call below starts
        // work.
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        ((SyncService.SyncBinder) service.onBind(new Intent())).goSync(5);
        await(() -> isSynced(inFolder));

        assertEquals(1, server.chapters.values().stream().filter(c -> c.contentsId == 5).count());
        assertEquals(0, server.chapters.values().stream().filter(c -> c.contentsId == 1 && c.userId != 0).count()); // the system chapters are no user's
        // A sync id and status of 0 show that the root note was never sent.
        assertEquals(0, dao.findNote(inRoot).getSyncId());
        assertEquals(0, dao.findNote(inRoot).getSyncStatus());
    }

    /**
     * Housekeeping: a storage delete that failed is kept as QiniuFail and done at the next run; keys of
     * images deleted from a note but still used by its history are reported and then marked reported.
     */
    @Test
    public void nextStartRetriesFailedDeletesAndReportsDeletedImageKeys() throws Exception {
        // The image is put straight into the server's store, under the server's monitor, so it
        // exists before the failing delete is tried.
        synchronized (server) {
            server.images().put("old-key", new byte[]{1});
        }
        // A Gson round trip makes a separate copy, so changing its secret key leaves the bean
        // stored in SharedUtils unchanged for the later restore.
        QiniuTokenBean wrong = new Gson().fromJson(new Gson().toJson(UserContants.qiniuTokenBean), QiniuTokenBean.class);
        wrong.getData().getAsKey().setSecretKey("not-the-key");
        UserContants.qiniuTokenBean = wrong;
        // With the wrong secret key this delete is expected to fail and leave a QiniuFail row
        // whose files value is the key.
        dao.delQiniuImgs("old-key");
        await(() -> dao.getQiniuFails(1).stream().anyMatch(f -> "old-key".equals(f.getFiles())));
        // The image still being on the server shows that the failed delete did not go through.
        assertTrue(server.images().containsKey("old-key"));

        UserContants.qiniuTokenBean = SharedUtils.getQiniuAsKey(app);
        login("sync-4");
        long id = note(1, "<div>pic</div><img id=\"img-k2\" src=\"" + image("k2", new byte[]{7}) + "\">", "k2");
        // The history snapshot still contains the k2 image, which is the case in which a removed
        // key is reported instead of deleted.
        dao.saveHistoryNote(dao.findNote(id));
        NoteEventModel removed = new NoteEventModel(); // the editor left the note without the image
        removed.localNoteId = id;
        removed.html = "<div>pic</div>";
        removed.goBack = 1;
        // Leaving with html that lacks the img drops k2 from the note.
        dao.saveNote(removed, app);

        UserContants.qiniuTokenBean = null;
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        // One run must do three things: retry the stored delete, report k2 to the server, and mark
        // k2's record as reported.
        await(() -> !server.images().containsKey("old-key") && server.deletedImageKeys.contains("k2")
                && dao.getNoSyncRecordImages().stream().noneMatch(r -> "k2".equals(r.getKey())));
        // The wait does not check the QiniuFail row, so a short pause lets the run remove it
        // before the assert.
        Thread.sleep(200);
        assertTrue(dao.getQiniuFails(1).isEmpty());
    }

    /** Job 19 for a note restored from a snapshot that had no file row: it is created, the service runs on. */
    @Test
    public void noteWithoutFileRowIsCreated() throws Exception {
        login("sync-6");
        long id = note(1, "<div>no file</div>");
        Note n = dao.findNote(id);
        // A file id of 0 gives a note with no file row, as after a restore from such a snapshot.
        n.setFile(0L);
        n.update();
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        await(() -> dao.findNote(id).getSyncId() > 0);
        // The title is derived from the html: "<div>no file</div>" gives "no file".
        assertEquals("no file", server.chapters.get(dao.findNote(id).getSyncId()).title);
    }

    /** Housekeeping: image edits the server turned down stay for the next run, which sends them. */
    @Test
    public void imageEditsStayUntilTheServerTakesThem() throws Exception {
        // One image edit record, a JSON array with the single key "e1".
        dao.addEditRecord("[\"e1\"]");
        // A user the server does not know, so the first run's request is turned down.
        UserContants.userBean = new Gson().fromJson("{\"unionid\":\"not-on-server\",\"userType\":1}", UserBean.class);
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        await(() -> server.requests.contains("POST /v1/user/edit/images"));
        // The pause and a further idle let the service handle the refused reply before the count
        // is checked; without them the record could still be there only because no reply had
        // arrived yet.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dao.getEditImages().size());

        login("sync-7");
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        // Once the server knows the user, the record is sent and then removed.
        await(() -> dao.getEditImages().isEmpty());
        assertTrue(server.editImages.get(0).contains("e1"));
    }

    /**
     * Logs in on the server, stores its JSON reply as the app's user info and as the static
     * userBean, and adds a local user row; the server's User is returned so tests can compare
     * chapter owners.
     */
    private StandInServer.User login(String unionid) {
        String json = server.login(unionid);
        SharedUtils.setUserInfo(app, json);
        UserContants.userBean = new Gson().fromJson(json, UserBean.class);
        dao.addUser(unionid, "user", 1, 1, null);
        return server.user(unionid);
    }

    /** A note as the editor leaves it: created, its images linked, its html saved (which writes the .wl file). */
    private long note(long contentsId, String html, String... imgKeys) {
        long id = dao.createNote(contentsId);
        NoteEventModel event = new NoteEventModel();
        event.localNoteId = id;
        // Each key is linked with the path <external storage>/<key>.png, the same path image()
        // writes, so a link and its file match.
        for (String imgKey : imgKeys) {
            event.imgKey = imgKey;
            event.localPath = new File(Environment.getExternalStorageDirectory(), imgKey + ".png").getPath();
            dao.addNoteImg(event);
        }
        event.html = html;
        dao.saveNote(event, app);
        return id;
    }

    /**
     * Writes the bytes to <external storage>/<key>.png, creating or truncating the file, and
     * returns the path for use as an img src.
     */
    private static String image(String key, byte[] bytes) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), key + ".png");
        Files.write(f.toPath(), bytes);
        return f.getPath();
    }

    /**
     * A note counts as synced only when the note row has status 1 and a positive sync id and its
     * file row also has status 1; findNote gives null for a removed note, so this is called only
     * for notes that stay.
     */
    private boolean isSynced(long id) {
        Note n = dao.findNote(id);
        return n.getSyncStatus() == 1 && n.getSyncId() > 0 && n.getFiles().getSyncStatus() == 1;
    }

    /**
     * Polls every 50 ms for at most 20 s, idling the main looper first on each pass so work posted
     * there runs before the check; the loop ends either by returning or by the "timed out"
     * assertion failing.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertFalse("timed out", System.currentTimeMillis() > end);
            Thread.sleep(50);
        }
    }
}
