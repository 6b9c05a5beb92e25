/*
 * Builds WebPreviewActivity from an intent carrying a type, an id and a title, and checks the
 * script call it sends into the preview page. Type 0 reads the note by localId from the local
 * store; type 3 fetches chapter 3 from the server, so that case waits for the call. dao, context,
 * page, lastJs, waitFor and assertClosedPage come from EditorTestBase.
 */
package org.privevio.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.RobolectricTestRunner;

import cn.org.privevio.wordone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.lib.dao.NoteEventModel;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 20: the read-only preview of a note and of the agreement (chapter 3). */
@RunWith(RobolectricTestRunner.class)
public class WebPreviewActivityTest extends EditorTestBase {

    private static final String PREVIEW = "file:///android_asset/preview.html";

    @Test
    public void aNoteIsPreviewedAsAQuotedScriptString() {
        long id = dao.createNote(1L);
        NoteEventModel typed = new NoteEventModel();
        typed.localNoteId = id;
        typed.html = "<div>It's \"done\"\nC:\\notes</div>";
        dao.updateNote(typed);
        WebPreviewActivity preview = Robolectric.buildActivity(WebPreviewActivity.class,
                new Intent(context, WebPreviewActivity.class).putExtra("localId", id).putExtra("type", 0)
                        .putExtra("title", "预览")).setup().get();
        WebView web = page(preview, R.id.webPre, PREVIEW);
        // The HTML is escaped for a script string: the apostrophe becomes an &apos; entity, each
        // double quote, newline and backslash gets a backslash escape, and the slash of the
        // closing div tag is escaped too.
        assertEquals("javascript:RICHEditor.setHTML(\"<div>It&apos;s \\\"done\\\"\\nC:\\\\notes<\\/div>\")", lastJs(web));
    }

    @Test
    public void theAgreementIsFetchedFromTheServer() throws Exception {
        WebPreviewActivity preview = Robolectric.buildActivity(WebPreviewActivity.class,
                new Intent(context, WebPreviewActivity.class).putExtra("chapterId", 3L).putExtra("type", 3)
                        .putExtra("title", "服务协议")).setup().get();
        WebView web = page(preview, R.id.webPre, PREVIEW);
        waitFor(() -> String.valueOf(lastJs(web)).contains("setHTML"));
        assertEquals("javascript:RICHEditor.setHTML(\"<div>用户协议与隐私政策<\\/div>\")", lastJs(web));
        assertClosedPage(web);
        // a QQ share of a chapter shown without a local note reports its success
        preview.onComplete(new JSONObject("{\"ret\":0}"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }
}
