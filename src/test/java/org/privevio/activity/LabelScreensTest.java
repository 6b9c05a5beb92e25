/*
 * Drives the label screens against the server's chapters and waits on asynchronous loads with
 * waitFor and idle from EditorTestBase. Each test seeds chapters through the chapter helper and
 * opens LabelNotesActivity with a labelId extra. It then changes the data, either on the server or
 * by posting a LabelNoteEnventMsg on the default EventBus, and waits for the adapter count or a
 * row's text to follow. The last test also opens ChapterTagActivity for the same note, so the
 * label list that is still open must follow a save made on another screen.
 */
package org.privevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RobolectricTestRunner;

import cn.org.privevio.wordone.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.lib.dao.LabelNoteEnventMsg;
import org.privevio.lib.dao.Note;
import org.privevio.lib.dao.NoteEventModel;
import org.privevio.lib.utils.TimeUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.server.StandInServer;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Jobs 14 and 15: a label's notes, paged and kept in step (a note leaving or edited); a note's labels loaded and saved. */
@RunWith(RobolectricTestRunner.class)
public class LabelScreensTest extends EditorTestBase {

    /**
     * Fills and stores the chapter while holding the server's lock. Calling it again with an
     * existing id puts a fresh chapter in place of the stored one, which is why 260 and 259 are
     * re-created before their cover and title are changed. Example: id 200 gives title "note 200",
     * file "n200.wl" and both times 1700000200.
     */
    private StandInServer.Chapter chapter(long id, Integer... labels) {
        synchronized (server) {
            StandInServer.Chapter c = new StandInServer.Chapter();
            c.id = id;
            c.userId = server.user("u1").id;
            c.title = "note " + id;
            c.fileUrl = "n" + id + ".wl";
            // Both times grow with the id, so a higher id is a newer note: 260 binds at row 0 and
            // 259 at row 1, as the rebind below assumes.
            c.createTime = c.updateTime = 1700000000L + id;
            c.labelIds.addAll(Arrays.asList(labels));
            server.chapters.put(id, c);
            return c;
        }
    }

    /**
     * Makes a new holder for row 0's view type and binds row 0 into it, so it reads the row's
     * current data without laying the list out; only row 0 can be read this way.
     */
    private static String text(RecyclerView list, int id) {
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void aLabelsNotesArePagedByThirty() throws Exception {
        // Ids 200 to 260 make 61 chapters under label 1: one page of 30, a second of 30 and one
        // left over. The chapter under label 2 must never show.
        for (long id = 200; id < 261; id++) chapter(id, 1);
        chapter(260, 1).imgUrl = picture(new File(context.getFilesDir(), "cover.png"));
        chapter(259, 1).title = "";
        chapter(300, 2);
        LabelNotesActivity screen = Robolectric.buildActivity(LabelNotesActivity.class,
                new Intent(context, LabelNotesActivity.class).putExtra("labelId", 1).putExtra("title", "工作"))
                .setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerNotes);
        waitFor(() -> list.getAdapter().getItemCount() == 31);  // 30 rows + footer
        View recycled = reboundWithoutCover(list.getAdapter(), list, 0, 1);  // a row of 260 bound again to 259
        assertEquals(R.mipmap.ico_default_chapter, cover(recycled));
        assertEquals("", ((TextView) recycled.findViewById(R.id.tvTitle)).getText().toString());

        // Gives the list a real size, so scrollBy moves it and its scroll listener can see the
        // end.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.scrollBy(0, 100000);
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);  // the end reached again within the delay: still one page
        // Advances the main looper so the screen's delayed page load can run.
        idle(400);
        waitFor(() -> list.getAdapter().getItemCount() == 61);
        // One request for the first page and only one more, although the end was reached twice.
        assertEquals(2, server.requests.stream().filter(r -> r.endsWith("/v1/chapter/label/chapter/lists")).count());
        assertEquals(View.GONE, screen.findViewById(R.id.emptyView).getVisibility());

        server.chapters.get(250L).labelIds.clear();  // label taken off a listed note, as ChapterTagActivity tells
        LabelNoteEnventMsg left = new LabelNoteEnventMsg();
        left.type = 13;
        left.chapterId = 250L;
        EventBus.getDefault().post(left);
        // The screen removes the row itself: 60 rows plus footer become 59 plus footer.
        waitFor(() -> list.getAdapter().getItemCount() == 60);
        list.scrollBy(0, 100000);
        idle(400);
        // Sixty chapters remain and 59 are shown, so the next page is asked from 59 rows on and
        // brings back the one oldest chapter.
        waitFor(() -> list.getAdapter().getItemCount() == 61);  // the next page starts one earlier: none skipped
    }

    @Test
    public void aLabelsListChangesOnlyOnTheMainThread() throws Exception {
        chapter(400, 1);
        chapter(401, 1);
        LabelNotesActivity screen = Robolectric.buildActivity(LabelNotesActivity.class,
                new Intent(context, LabelNotesActivity.class).putExtra("labelId", 1)).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerNotes);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        LabelNoteEnventMsg deleted = new LabelNoteEnventMsg();  // Home relays a delete from its background thread
        deleted.type = 9;
        deleted.noteEvent = new NoteEventModel();
        deleted.noteEvent.syncId = 400L;
        // The post is made on a fresh thread, and join makes sure it has returned before the count
        // is checked.
        Thread home = new Thread(() -> EventBus.getDefault().post(deleted));
        home.start();
        home.join();
        assertEquals(3, list.getAdapter().getItemCount());  // the list the screen shows is changed on its thread
        // The removal arrives only once the main looper runs.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aNotesLabelsAreLoadedAndSavedAndTheOpenLabelListFollows() throws Exception {
        // The user owns labels 1 and 2, while note 500 carries only label 2.
        server.user("u1").labelIds.addAll(Arrays.asList(1, 2));
        chapter(500, 2);
        LabelNotesActivity labelTwo = Robolectric.buildActivity(LabelNotesActivity.class,
                new Intent(context, LabelNotesActivity.class).putExtra("labelId", 2)).setup().get();
        RecyclerView notes = labelTwo.findViewById(R.id.recyclerNotes);
        waitFor(() -> notes.getAdapter().getItemCount() == 2);
        // A local note with sync id 500 and a later update time, so the row for chapter 500 must
        // show the new title and time.
        Note edited = dao.findNote(dao.createNote(1L));  // the note edited here: Home relays type 1
        dao.setNoteSyncId(edited, 500L);
        edited.setUpdateTime(1800000000L);
        edited.setTitle("edited");
        edited.setDesc("edited");
        edited.setHtml("<div>edited</div>");
        LabelNoteEnventMsg changed = new LabelNoteEnventMsg();
        changed.type = 1;
        changed.note = edited;
        EventBus.getDefault().post(changed);
        waitFor(() -> "edited".equals(text(notes, R.id.tvTitle)));
        // The time is formatted by TimeUtils from the new update time, not from the server's.
        assertEquals(TimeUtils.timestampToDate(1800000000L), text(notes, R.id.tvTime));

        ChapterTagActivity tags = Robolectric.buildActivity(ChapterTagActivity.class,
                new Intent(context, ChapterTagActivity.class).putExtra("chapterId", 500L)).setup().get();
        ListView list = tags.findViewById(R.id.lvLabels);
        // UserContants.listUserLabels is static state that the tag screen fills: both user labels,
        // with the second marked because the note has label 2.
        waitFor(() -> list.getAdapter().getCount() == 2 && UserContants.listUserLabels.get(1).isSelected());
        assertEquals("工作", UserContants.listUserLabels.get(0).getName());
        assertTrue(!UserContants.listUserLabels.get(0).isSelected());
        UserContants.listLabels = null;  // the dictionary not loaded yet: its popup refuses an empty choice
        shadowOf(tags).clickMenuItem(R.id.action_new);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvComplete).performClick();
        assertEquals("请选择添加标签", ShadowToast.getTextOfLatestToast());

        shadowOf(list).performItemClick(0);  // add label 1
        shadowOf(list).performItemClick(1);  // drop label 2
        shadowOf(tags).clickMenuItem(R.id.action_done);
        waitFor(tags::isFinishing);
        // Only label 1 is left on the server once the screen has finished.
        assertEquals(Arrays.asList(1), server.chapters.get(500L).labelIds);
        waitFor(() -> notes.getAdapter().getItemCount() == 1);  // the note left label 2's list
    }
}
