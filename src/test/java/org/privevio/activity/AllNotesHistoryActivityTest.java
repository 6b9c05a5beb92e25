/*
 * Tests the folder-wide snapshot list and the restore of a deleted note from a snapshot's preview,
 * using HistoryTestBase's login, note, chapter, row and dialog helpers and its dao, events and
 * server fields. Restore is tried with the chapter still on the server and with it gone. In both
 * cases the preview posts a type 5 note event with goBack 1, ends with result 2009 and sends the
 * recovery request.
 */
package org.privevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import cn.org.privevio.wordone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.lib.dao.HistoryNote;
import org.privevio.lib.dao.Note;
import org.privevio.lib.dao.NoteEventModel;
import org.privevio.server.StandInServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class AllNotesHistoryActivityTest extends HistoryTestBase {

    /** Job 18: a folder's snapshots paged by 30, a row opens its preview. */
    @Test
    public void pagesFolderHistoryAndOpensSnapshot() throws Exception {
        login("all-1", false);
        Note note = note(1, "<p>v</p>", 0);
        // 31 snapshots of one note, one more than the 30 a page holds, so a second page is needed
        // to show them all.
        for (int i = 0; i < 31; i++) {
            note.setHtml("<p>v" + i + "</p>");
            dao.saveHistoryNote(note);
        }
        AllNotesHistoryActivity screen = Robolectric.buildActivity(AllNotesHistoryActivity.class,
                new Intent(app, AllNotesHistoryActivity.class).putExtra("contentsId", 1L)).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recyclerNotes);
        // 30 rows of the first page, plus one extra item the adapter adds after them.
        assertEquals(30 + 1, rows.getAdapter().getItemCount());

        // Row 0 is the first snapshot of dao's first page, so its id is the one the preview is
        // opened with.
        HistoryNote first = dao.getHistoryNotes(0, 30, 1).get(0);
        clickRow(rows, 0, R.id.rlNote);
        ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AllHistoryPreviewActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(first.getId().longValue(), open.intent.getLongExtra("localId", 0));

        // Scrolling far past the end shows the last row and loads the next page, which holds only
        // the 31st snapshot.
        rows.scrollBy(0, 100000);
        idle(500);
        assertEquals(31 + 1, rows.getAdapter().getItemCount());
        // The preview's 2009 result, the one it sets after a restore, makes the list finish too.
        shadowOf(screen).receiveResult(open.intent, 2009, null);
        assertTrue(screen.isFinishing());
    }

    /** Job 18: a deleted note's snapshot restored; the server still has it (exist 0), so it keeps its id. */
    @Test
    public void restoresDeletedNoteKeepingServerChapter() throws Exception {
        // Chapter 900 exists on the server, so recovery finds it there and the note keeps sync id
        // 900.
        StandInServer.User user = login("all-2", true);
        chapter(900, user);
        Note note = note(1, "<p>kept</p>", 900);
        HistoryNote snapshot = snapshotThenDelete(note);

        AllHistoryPreviewActivity preview = restore(snapshot);
        Note back = dao.findSyncNote(900);
        // The deleted row is gone, so the restored note gets a new local id while keeping the sync
        // id.
        assertNotEquals(note.getId(), back.getId());
        assertEquals("<p>kept</p>", back.getHtml());
        assertEquals(0, back.getSyncStatus());
        assertRestored(preview, back);
        // The server counts one recovery for the chapter; this is awaited because it may land
        // after the preview has finished.
        await(() -> server.chapters.get(900L).recoveries == 1);
    }

    /** The server no longer has the chapter (exist 20018): the note comes back as a new unsynced note. */
    @Test
    public void restoresNoteGoneFromServerAsNewNote() throws Exception {
        login("all-3", true);
        // No chapter 901 was created on the server, so recovery reports it missing.
        Note note = note(1, "<p>gone</p>", 901);
        HistoryNote snapshot = snapshotThenDelete(note);

        AllHistoryPreviewActivity preview = restore(snapshot);
        // Nothing is tied to 901 any more, so the new note is found through the local id in the
        // posted event.
        assertNull(dao.findSyncNote(901));
        Note back = dao.findNote(events.get(0).localNoteId);
        assertEquals("<p>gone</p>", back.getHtml());
        assertEquals(0, back.getSyncId());
        assertRestored(preview, back);
        // The snapshot now points at the new note's local id.
        assertEquals(back.getId().longValue(), dao.findHistoryNote(snapshot.getId()).getLocalId());
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("chapter/history/recovery")));
    }

    /**
     * Saves one snapshot and then deletes the note, so the snapshot is the only copy left to
     * restore from.
     */
    private HistoryNote snapshotThenDelete(Note note) {
        dao.saveHistoryNote(note);
        HistoryNote snapshot = dao.getHistoryNotes(note.getId()).get(0);
        dao.deleteNote(note);
        assertNull(dao.findNote(note.getId()));
        return snapshot;
    }

    /**
     * Opens the preview for the snapshot, plays the page load, checks the script that shows the
     * HTML, then picks recovery from the menu and confirms.
     */
    private AllHistoryPreviewActivity restore(HistoryNote snapshot) throws Exception {
        AllHistoryPreviewActivity preview = Robolectric.buildActivity(AllHistoryPreviewActivity.class,
                new Intent(app, AllHistoryPreviewActivity.class).putExtra("localId", snapshot.getId())).setup().get();
        WebView web = (WebView) ((XWalkView) preview.findViewById(R.id.webPre)).getChildAt(0);
        EditorTestBase.assertClosedPage(web);
        // The preview sends its HTML only after the page reports finished; idle(200) lets that
        // run.
        shadowOf(web).getWebViewClient().onPageFinished(web, NoteHistoryActivityTest.PAGE);
        idle(200);
        assertEquals("javascript:RICHEditor.setHTML('" + snapshot.getHtml().replace("<", "\\u003c").replace(">", "\\u003e") + "')",
                shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(preview).clickMenuItem(R.id.action_recovery);
        confirm();
        await(preview::isFinishing);
        return preview;
    }

    private void assertRestored(AllHistoryPreviewActivity preview, Note back) {
        // events.get(0) takes the first event, so the restore must be the first thing this test
        // posted.
        assertEquals(2009, shadowOf(preview).getResultCode());
        NoteEventModel event = events.get(0);
        assertEquals(5, event.type);
        assertEquals(1, event.goBack);
        assertEquals(back.getId().longValue(), event.localNoteId);
        assertEquals(back.getHtml(), event.html);
    }
}
