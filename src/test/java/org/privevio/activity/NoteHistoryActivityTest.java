/*
 * Covers a note's history. Two snapshots of a local note are saved with dao.saveHistoryNote and
 * listed in NoteHistoryActivity, and one is opened in HistoryPerviewActivity, whose web view is
 * the first child of an XWalkView. The test checks that result code 2009 and the snapshot id pass
 * back through both screens. A second test destroys the preview and then fires the page-finished
 * callback, which must evaluate no script.
 */
package org.privevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import cn.org.privevio.wordone.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.lib.dao.HistoryNote;
import org.privevio.lib.dao.Note;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class NoteHistoryActivityTest extends HistoryTestBase {

    /**
     * The URL handed to onPageFinished to act as the preview page having loaded.
     */
    static final String PAGE = "file:///android_asset/preview.html";

    /** Job 17: a note's snapshots listed, one previewed, the VIP gate met, then picked back. */
    @Test
    public void listsPreviewsAndPicksSnapshotBehindVipGate() throws Exception {
        // The second argument false leaves the user without VIP, as the gate below shows; true
        // later grants it.
        login("hist-1", false);
        Note note = note(1, "<p>first</p>", 0);
        dao.saveHistoryNote(note);
        note.setHtml("<p>it's second</p>\n<p>C:\\x</p>");  // a line break and a backslash stay inside the script string
        dao.saveHistoryNote(note);
        List<HistoryNote> snapshots = dao.getHistoryNotes(note.getId());

        NoteHistoryActivity list = Robolectric.buildActivity(NoteHistoryActivity.class,
                new Intent(app, NoteHistoryActivity.class).putExtra("localId", note.getId())).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerNotes);
        idle(1000);
        assertEquals(2, rows.getAdapter().getItemCount());
        HistoryNote picked = null;
        // Finds the snapshot holding "second" and clicks its index in the DAO's order, so the list
        // must show snapshots in that same order.
        for (HistoryNote h : snapshots) if (h.getHtml().contains("second")) picked = h;
        clickRow(rows, snapshots.indexOf(picked), R.id.rlNote);
        ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(HistoryPerviewActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(picked.getId().longValue(), open.intent.getLongExtra("localId", 0));

        HistoryPerviewActivity preview = Robolectric.buildActivity(HistoryPerviewActivity.class, open.intent).setup().get();
        WebView web = (WebView) ((XWalkView) preview.findViewById(R.id.webPre)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        idle(200);
        // The HTML is sent inside a single-quoted script string: the apostrophe becomes &apos;,
        // the newline becomes \n and the single backslash becomes \\, so "it's second" plus "C:\x"
        // reach setHTML intact.
        assertEquals("javascript:RICHEditor.setHTML('<p>it&apos;s second</p>\\n<p>C:\\\\x</p>')", shadowOf(web).getLastEvaluatedJavascript());

        // Clears earlier started screens, so the next check sees only the recharge screen.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(preview).clickMenuItem(R.id.action_recovery);
        AlertDialog vip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("此功能VIP用户独享", shadowOf(vip).getMessage().toString());
        confirm();
        // Confirming the VIP dialog opens recharge with source "H".
        Intent recharge = shadowOf(preview).getNextStartedActivity();
        assertEquals(VipRechargeActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals("H", recharge.getStringExtra("source"));

        login("hist-1", true);
        shadowOf(preview).clickMenuItem(R.id.action_recovery);
        confirm();
        assertTrue(preview.isFinishing());
        // With VIP, confirming recovery finishes the preview with 2009 and the snapshot's id.
        assertEquals(2009, shadowOf(preview).getResultCode());
        Intent back = shadowOf(preview).getResultIntent();
        assertEquals(picked.getId().longValue(), back.getLongExtra("historyLocalId", 0));

        // The list passes the same code and id on to its own caller and finishes.
        shadowOf(list).receiveResult(open.intent, 2009, back);
        assertTrue(list.isFinishing());
        assertEquals(2009, shadowOf(list).getResultCode());
        assertEquals(picked.getId().longValue(), shadowOf(list).getResultIntent().getLongExtra("historyLocalId", 0));
    }

    /** Job 17: the preview page is closed to outside, and leaving before it is ready stops the wait for it. */
    @Test
    public void previewLeftBeforeItsPageIsReadyCallsNothingLater() {
        login("hist-2", false);
        Note note = note(1, "<p>draft</p>", 0);
        dao.saveHistoryNote(note);
        ActivityController<HistoryPerviewActivity> preview = Robolectric.buildActivity(HistoryPerviewActivity.class,
                new Intent(app, HistoryPerviewActivity.class).putExtra("localId", dao.getHistoryNotes(note.getId()).get(0).getId())).setup();
        WebView web = (WebView) ((XWalkView) preview.get().findViewById(R.id.webPre)).getChildAt(0);
        EditorTestBase.assertClosedPage(web);
        // The preview is destroyed first and the page finishes afterwards; no setHTML may be
        // evaluated after destroy.
        preview.pause().stop().destroy();
        idle(1000);
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        idle(1000);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }
}
