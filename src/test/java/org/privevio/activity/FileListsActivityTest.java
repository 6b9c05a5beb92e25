/*
 * Drives the folder-picker screen under Robolectric against the in-process StandInServer, checking
 * that picking a folder moves a note. A synced note, opened by its chapter id, is moved through
 * the server, and its local row and its history copy follow. A note without a sync id, opened by
 * its local id, is moved only in the local database, with no chapter/move request. Set-up, polling
 * and row taps come from HistoryTestBase.
 */
package org.privevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.org.privevio.wordone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.lib.dao.Note;
import org.privevio.server.StandInServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileListsActivityTest extends HistoryTestBase {

    /** Job 9, move: a folder made on the move screen, then the synced note moved into it. */
    @Test
    public void makesFolderThenMovesSyncedNoteIntoIt() throws Exception {
        StandInServer.User user = login("move-1", false);
        chapter(900, user);
        Note note = note(1, "<p>moving</p>", 900);
        dao.saveHistoryNote(note);

        // The screen is opened with chapterId 900, the synced note's server id, which routes the
        // move through the server.
        FileListsActivity screen = Robolectric.buildActivity(FileListsActivity.class,
                new Intent(app, FileListsActivity.class).putExtra("chapterId", 900L)).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerFiles);
        // One row before any folder exists; making the folder below adds a second.
        await(() -> list.getAdapter().getItemCount() == 1);

        shadowOf(screen).clickMenuItem(R.id.action_new_file);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With the name field still empty, confirming only shows a toast and makes no folder.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("请输入文件名", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.etContent)).setText("旅行");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getItemCount() == 2);
        // The server assigns the folder's id, so the test finds it by name among the server's
        // contents.
        long folder = server.contents.values().stream().filter(c -> "旅行".equals(c.name)).findFirst().get().id;

        // Row 0 is the new folder; the screen finishes only after the move's reply has been
        // handled.
        clickRow(list, 0, R.id.rlFile);
        await(screen::isFinishing);
        assertEquals(folder, server.chapters.get(900L).contentsId);
        assertEquals(folder, dao.findNote(note.getId()).getContentsId());
        // The history copy saved at set-up has to move too, not only the live note.
        assertEquals(folder, dao.getHistoryNotes(note.getId()).get(0).getContentsId());
        // The first event on the bus reports the move: type 11, the target folder and the
        // chapter's server id 900.
        assertEquals(11, events.get(0).type);
        assertEquals(folder, events.get(0).contentsId);
        assertEquals(900, events.get(0).syncId);
    }

    /** A note never synced moves locally only. */
    @Test
    public void movesLocalNoteWithoutServer() throws Exception {
        StandInServer.User user = login("move-2", false);
        StandInServer.Contents work = new StandInServer.Contents();
        work.id = 950;
        work.userId = user.id;
        work.name = "工作";
        synchronized (server) {
            server.contents.put(950L, work);
        }
        // Sync id 0 leaves the note unsynced, so the screen is opened with localNoteId instead of
        // chapterId.
        Note note = note(1, "<p>local</p>", 0);
        FileListsActivity screen = Robolectric.buildActivity(FileListsActivity.class,
                new Intent(app, FileListsActivity.class).putExtra("localNoteId", note.getId())).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerFiles);
        // Two rows once the server's folder list has arrived; row 1 is folder 950, created above.
        await(() -> list.getAdapter().getItemCount() == 2);
        // Cleared so that the final check sees only requests the move itself sent.
        server.requests.clear();

        clickRow(list, 1, R.id.rlFile);
        // Checked without waiting: a local move finishes the screen within the click.
        assertTrue(screen.isFinishing());
        assertEquals("转移成功", ShadowToast.getTextOfLatestToast());
        assertEquals(950, dao.findNote(note.getId()).getContentsId());
        assertEquals(note.getId().longValue(), events.get(0).localNoteId);
        assertFalse(server.requests.stream().anyMatch(r -> r.contains("chapter/move")));
    }
}
