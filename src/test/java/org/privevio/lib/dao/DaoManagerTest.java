/*
 * Each test gets a new DaoManager singleton over Robolectric's SQLite, logs in by setting
 * UserContants.userBean and a local User row, and feeds notes through the same NoteEventModel the
 * editor sends. Saving derives a note's title, description, cover and .wl file; snapshots,
 * folders, search records and images are then driven through DaoManager and read back. The clock
 * session opens the same database file separately, so rows can be back-dated and counted without
 * going through DaoManager's methods.
 */
package org.privevio.lib.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.lib.bean.QiniuTokenBean;
import org.privevio.lib.bean.UserBean;
import org.privevio.lib.utils.EditUtils;
import org.privevio.lib.utils.QiniuUtils;
import org.privevio.lib.utils.UserContants;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local store as the app drives it: DaoManager on Robolectric's SQLite (jobs 5, 9, 16-19). */
@RunWith(RobolectricTestRunner.class)
public class DaoManagerTest {

    private Context context;
    private DaoManager dm;
    /** A second session on the same file, only to back-date rows the way time would. */
    private DaoSession clock;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Field instance = DaoManager.class.getDeclaredField("daoManager");
        instance.setAccessible(true);
        // Without clearing the static singleton a test would reuse the DaoManager, and the open
        // database, of the test before.
        instance.set(null, null); // one database per test
        UserContants.userBean = null;
        QiniuTokenBean token = new QiniuTokenBean(); // as HomeActivity holds it: local images map to this URL
        token.setData(new QiniuTokenBean.DataBean());
        token.getData().setImg(new QiniuTokenBean.BucketBean());
        token.getData().getImg().setUrl("http://img.example/");
        // Saving a note rewrites local image paths to this URL with the image key, which the first
        // test reads back from the .wl file.
        UserContants.qiniuTokenBean = token;
        dm = DaoManager.getInstance(context);
        clock = new DaoMaster(new DaoMaster.DevOpenHelper(context, "privevio-word-one.db", null)
                .getWritableDatabase()).newSession();
    }

    /**
     * DaoManager takes the owner from UserContants.userBean, so setting it is what makes later
     * saves belong to this unionid; the row is created only on first login.
     */
    private User login(String unionid) {
        UserBean bean = new UserBean();
        bean.setUnionid(unionid);
        UserContants.userBean = bean;
        User user = dm.findUser(unionid);
        return user != null ? user : dm.addUser(unionid, "nick", 1, 1, null);
    }

    private NoteEventModel event(long id, String html) {
        NoteEventModel event = new NoteEventModel();
        // 5 is the type every save here sends; the delete in the recycle-bin test overrides it
        // with 12.
        event.type = 5;
        event.localNoteId = id;
        event.html = html;
        return event;
    }

    private void save(long id, String html) {
        dm.saveNote(event(id, html), context);
    }

    @Test
    public void savedNoteDerivesTitleDescCoverAndFileAndSnapshotsOnlyChanges() throws Exception {
        login("u1");
        long id = dm.createNote(1);
        NoteEventModel pic = event(id, null);
        pic.imgKey = "k1";
        pic.localPath = "/sd/smallimage/a.jpg";
        dm.addNoteImg(pic);
        save(id, "<p>Hello &amp; world</p><img id=\"img-k1\" src=\"/sd/smallimage/a.jpg\">");

        // The &amp; entity is decoded and the tags stripped for title and description, and the
        // image key k1 becomes the cover.
        Note note = dm.findNote(id);
        assertEquals("Hello & world", note.getTitle());
        assertEquals("Hello & world", note.getDesc());
        assertEquals("k1", note.getNoteImage().getKey());
        assertEquals("u1", note.getUserInfo().getUnionID());
        String wl = new String(Files.readAllBytes(new File(EditUtils.getFilePath() + note.getFiles().getFileUrl()).toPath()), "UTF-8");
        assertTrue(wl, wl.startsWith("{\"html\":") && wl.contains("http://img.example/k1?imageView/2/w/750"));

        dm.saveHistoryNote(note);
        // A trailing <br> is not counted as a change, so the next snapshot is skipped and the
        // count stays 1; an image-only body does count, gets placeholder title text, and makes it
        // 2.
        save(id, note.getHtml() + "<br>");
        dm.saveHistoryNote(id, 0);
        assertEquals(1, dm.getHistoryNotes(id).size());
        save(id, "<img id=\"img-k1\" src=\"/sd/smallimage/a.jpg\">");
        assertEquals("[图片]", dm.findNote(id).getTitle());
        dm.saveHistoryNote(id, 0);
        assertEquals(2, dm.getHistoryNotes(id).size());

        // The server id 55 is copied to the note and all its snapshots, and the saved HTML is kept
        // in the static recordHtml.
        dm.updateSyncNode(dm.findNote(id), 55); // the server created it
        assertEquals(55, dm.findNote(id).getSyncId());
        assertEquals(dm.findNote(id).getHtml(), DaoManager.recordHtml);
        for (HistoryNote h : dm.getHistoryNotes(id)) {
            assertEquals(55, h.getSyncId());
        }

        // an emptied note that never reached the server is dropped on leaving
        long empty = dm.createNote(1);
        NoteEventModel leave = event(empty, "<p><br></p>");
        leave.goBack = 1;
        // The body is only an empty paragraph holding a break, which counts as empty here.
        dm.saveNote(leave, context);
        assertNull(dm.findNote(empty));
    }

    @Test
    public void recycleBinAndBothRestores() {
        long id = dm.createNote(1); // written before login: a snapshot with no owner
        save(id, "<p>first</p>");
        // This snapshot has no user, as no one is logged in yet; the rebuild later gives it the
        // current owner.
        dm.saveHistoryNote(id, 0);
        User user = login("u1");
        save(id, "<p>second</p>");
        dm.saveHistoryNote(id, 0);
        Note note = dm.findNote(id);
        dm.updateNoteFile(note.getFiles().getFileUrl());

        NoteEventModel del = event(id, null);
        del.type = 12;
        // Type 12 moves the note and every snapshot from contentsId 1 to 2.
        dm.setMiddenContents(del);
        assertEquals(2, dm.findNote(id).getContentsId());
        List<HistoryNote> snapshots = dm.getHistoryNotes(id);
        assertEquals(2, snapshots.size());
        for (HistoryNote h : snapshots) {
            assertEquals(2, h.getContentsId());
        }

        HistoryNote first = snapshots.get(snapshots.get(0).getHtml().contains("first") ? 0 : 1);
        // Restoring into a live note copies the snapshot's HTML, returns it to contentsId 1 and
        // marks both note and file unsynced with status 0.
        dm.recoveryNote(first, note);
        note = dm.findNote(id);
        assertEquals("<p>first</p>", note.getHtml());
        assertEquals(1, note.getContentsId());
        assertEquals(0, note.getSyncStatus());
        assertEquals(0, note.getFiles().getSyncStatus());

        // the note is gone for good: rebuilt from the snapshot as a new row that takes all its snapshots
        dm.deleteNote(note);
        // With the row gone, the snapshot is rebuilt as a new row with server id 77, its file and
        // the current owner, and both snapshots move from the old id to it.
        Note back = dm.recoveryNote(first, 77L);
        assertNotEquals(id, (long) back.getId());
        assertEquals(77, back.getSyncId());
        assertEquals("<p>first</p>", back.getHtml());
        assertEquals(first.getFile(), back.getFile());
        assertEquals(user.getId(), back.getUser());
        snapshots = dm.getHistoryNotes(back.getId());
        assertEquals(2, snapshots.size());
        for (HistoryNote h : snapshots) {
            assertEquals(user.getId(), h.getUser());
        }
        assertTrue(dm.getHistoryNotes(id).isEmpty());
    }

    @Test
    public void searchMatchesOwnNotesOfOneFolderAndKeepsNewestFifteenKeywords() {
        login("u2");
        save(dm.createNote(5), "<p>not mine: apple</p>");
        login("u1");
        long hit = dm.createNote(5);
        save(hit, "<p>an apple pie</p>");
        save(dm.createNote(6), "<p>apple</p>");
        save(dm.createNote(5), "<p>banana</p>");
        // "apie" is not a substring of "an apple pie", yet it is found, so the match is looser
        // than a plain substring.
        List<Note> found = dm.searchNotes("apie", 5);
        assertEquals(1, found.size());
        assertEquals(hit, (long) found.get(0).getId());

        for (int i = 0; i < 16; i++) {
            SearchRecord record = dm.addSearckKeyWord("k" + i);
            // Creation times 1000 to 1015 are written through the clock session so the order is
            // fixed, k0 oldest and k15 newest.
            record.setCreateTime(1000 + i);
            clock.getSearchRecordDao().update(record);
        }
        // Adding an existing keyword refreshes it to newest rather than adding a row; with 16 rows
        // the cap of 15 deletes the oldest, k0.
        dm.addSearckKeyWord("k3"); // searched again: newest
        List<SearchRecord> records = dm.getSearchRecord();
        assertEquals(15, records.size());
        assertEquals("k3", records.get(0).getKeyWord());
        assertEquals("k15", records.get(1).getKeyWord());
        assertEquals(15, clock.getSearchRecordDao().count()); // k0, the oldest, deleted

        dm.delSearchRecord(records.get(0).getId());
        assertEquals(14, dm.getSearchRecord().size());
        dm.delAllSearchRecord();
        assertTrue(dm.getSearchRecord().isEmpty());
    }

    @Test
    public void localUserRowAddedFoundAndUpdated() {
        assertNull(dm.findUser("u9"));
        Images avatar = dm.addImages("http://img.example/a.png", 0);
        dm.addUser("u9", "Ann", 2, 1, avatar);
        User user = dm.findUser("u9");
        assertEquals("Ann", user.getNickname());
        assertEquals("http://img.example/a.png", user.getImage().getImgUrl());

        dm.updateImages(user.getImage(), "http://img.example/b.png", 0);
        dm.updateUser(user, "Bob", 1, 2);
        user = dm.findUser("u9");
        assertEquals("Bob", user.getNickname());
        assertEquals(2, user.getType());
        assertEquals("http://img.example/b.png", user.getImage().getImgUrl());
    }

    @Test
    public void housekeepingPurgesOldHistoryAndReportsKeptImageKeys() {
        login("u1");
        long id = dm.createNote(1);
        NoteEventModel pic = event(id, null);
        pic.imgKey = "k1";
        pic.localPath = "/sd/a.jpg";
        dm.addNoteImg(pic);
        save(id, "<p>old</p>");
        dm.saveHistoryNote(id, 0);
        HistoryNote old = dm.getHistoryNotes(id).get(0);
        // Back-dated 31 days so getMonthAwayHistoryNotes returns this snapshot and not the newer
        // one.
        old.setUpdateTime(QiniuUtils.getTime() - 31 * 24 * 60 * 60);
        clock.getHistoryNoteDao().update(old);
        save(id, "<p>new</p>");
        dm.saveHistoryNote(id, 0);

        for (HistoryNote h : dm.getMonthAwayHistoryNotes()) { // SyncService.goDelHistoryNote
            dm.deleteHistoryNote(h);
        }
        List<HistoryNote> left = dm.getHistoryNotes(id);
        assertEquals(1, left.size());
        assertEquals("<p>new</p>", left.get(0).getHtml());
        assertEquals(1, clock.getHistoryNoteImagesDao().count());

        // an image a snapshot still shows is kept on storage and recorded for the server
        dm.deleteNote(dm.findNote(id));
        // Deleting the note while a snapshot still shows k1 records the key as unsynced;
        // setSyncRecordImages marks all records synced, which keeps the row but empties the
        // unsynced list.
        assertEquals("k1", dm.getNoSyncRecordImages().get(0).getKey());
        dm.setSyncRecordImages();
        assertTrue(dm.getNoSyncRecordImages().isEmpty());
        assertEquals(1, dm.getRecordImages().size());
    }
}
