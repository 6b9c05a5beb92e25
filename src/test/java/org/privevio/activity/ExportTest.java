/*
 * Tests that a note exports as a picture or a Word file, plus the failure path of the Word
 * exporter. The picture and Word tests open the export screen for a stored note and report its
 * page as loaded, since Robolectric renders nothing. They then fire the page's "setHtml" callback
 * and wait for the written file. Next they check the file's content and the intent that opens the
 * file list. The failure test calls ExportDocxUtils directly with a Handler that records each
 * message code.
 */
package org.privevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.org.privevio.wordone.R;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.lib.dao.Note;
import org.privevio.lib.utils.EditUtils;
import org.privevio.lib.utils.ExportDocxUtils;
import org.privevio.server.StandInServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportTest extends HistoryTestBase {

    /** Job 22, image: the page shows the note, reports setHtml, and its capture is written as a .jpg. */
    @Test
    public void imageExportWritesJpgAndOpensImagesTab() throws Exception {
        StandInServer.User user = login("export-1", true);
        chapter(910, user);
        Note note = note(1, "<p>Holiday</p>\n<p>C:\\trip</p>", 910);  // a line break and a backslash: still a valid script
        ExprotImgActivity screen = Robolectric.buildActivity(ExprotImgActivity.class, new Intent(app, ExprotImgActivity.class)
                .putExtra("type", 2).putExtra("localId", note.getId())).setup().get();
        WebView web = webView(screen.findViewById(R.id.layout_web));
        shadowOf(web).getWebViewClient().onPageFinished(web, NoteHistoryActivityTest.PAGE);
        idle(200);
        // The note holds a real newline and one backslash; the script escapes them as \n and \\,
        // so the quoted string literal stays on one line and keeps its backslash.
        assertEquals("RICHEditor.setHTML('<p>Holiday</p>\\n<p>C:\\\\trip</p>')", shadowOf(web).getLastEvaluatedJavascript());

        // the page's rendered size: Robolectric has no renderer to measure it
        web.setMinimumWidth(360);
        web.setMinimumHeight(640);
        // Firing the callback the page would send after setHTML is what starts the capture; 600 ms
        // of idle lets the file be written and the next screen started.
        screen.executeCallback("setHtml", "");
        idle(600);
        // The file name is built from the image directory plus the note's title.
        File jpg = new File(EditUtils.getFileImagePath() + note.getTitle() + ".jpg");
        byte[] bytes = Files.readAllBytes(jpg.toPath());
        // The leading bytes are checked as a JPEG header, so the capture is a real image and not
        // just a file with that name.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(LocalManagerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("type", 0));
        assertEquals(jpg.getName(), open.getStringExtra("name"));
        assertTrue(screen.isFinishing());
        // The export count reaches the server asynchronously, so it is awaited rather than
        // asserted.
        await(() -> server.chapters.get(910L).exports == 1);
    }

    /** Job 22, Word: the page reports setHtml and the note's text is written to a .docx. */
    @Test
    public void wordExportWritesDocxWithNoteText() throws Exception {
        login("export-2", true);
        Note note = note(1, "<p>Hello</p><p>World&amp;more</p>", 0);
        WebPreviewActivity screen = Robolectric.buildActivity(WebPreviewActivity.class, new Intent(app, WebPreviewActivity.class)
                .putExtra("type", 1).putExtra("localId", note.getId())).setup().get();
        WebView web = webView(screen.findViewById(R.id.webPre));
        shadowOf(web).getWebViewClient().onPageFinished(web, NoteHistoryActivityTest.PAGE);
        idle(200);
        screen.executeCallback("setHtml", "");
        idle(600);
        // The docx is written off the main thread, so the test waits until the file-list screen
        // has been started.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(LocalManagerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("type", 0));
        File docx = new File(EditUtils.getFileWordPath() + open.getStringExtra("name"));
        try (XWPFWordExtractor text = new XWPFWordExtractor(new XWPFDocument(new FileInputStream(docx)))) {
            // Whitespace is stripped so paragraph breaks don't count; "&amp;" must come out as
            // "&", giving "HelloWorld&more".
            assertEquals("HelloWorld&more", text.getText().replaceAll("\\s", ""));
        }
    }

    /** Job 22, Word: a size value the export cannot read ends in the failure message, not a dead thread. */
    @Test
    public void wordExportOfAnUnreadableSizeReportsFailure() throws Exception {
        List<Integer> replies = new CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        };
        Map<Integer, List<String>> styles = new HashMap<>();
        // Style list for position 0 of "ab"; "fontSize-2.5" is the size value the test expects the
        // export to fail to read.
        styles.put(0, new ArrayList<>(Collections.singletonList("fontSize-2.5")));
        ExportDocxUtils.setContext(app);
        ExportDocxUtils.export(styles, "ab", EditUtils.getFileWordPath() + "sized.docx", handler, new ArrayList<>());
        // The reply is posted to the main looper, so await must run it before replies is filled.
        await(() -> !replies.isEmpty());
        assertEquals(ExportDocxUtils.EXPORTFAIL, (int) replies.get(0));
    }

    /**
     * Depth-first search returning the first WebView found under the view, or null when there is
     * none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
