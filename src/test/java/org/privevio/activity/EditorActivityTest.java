/*
 * Tests EditorActivity end to end under Robolectric, with the editor page's part played by calling
 * JsCallbackReceiver with the callback names editor.html uses. Each check then reads the last
 * script the activity evaluated in its WebView, the note events it posted, the local database or
 * the StandInServer. Changes leave the editor as typed NoteEventModel events. Where a test needs
 * their effect on the database, it runs the dao call HomeActivity makes for that type, or starts
 * HomeActivity itself. Tests that open a server chapter wait for setHTML and idle about 1100 ms
 * before using the menu.
 */
package org.privevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import org.robolectric.RobolectricTestRunner;

import cn.org.privevio.wordone.R;

import com.google.gson.Gson;
import com.luck.picture.lib.PictureSelectorActivity;
import com.tencent.connect.share.QQShare;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.lib.dao.Note;
import org.privevio.lib.dao.NoteEventModel;
import org.privevio.lib.dao.NoteImages;
import org.privevio.lib.dialog.UpNewDialog;
import org.privevio.lib.utils.EditUtils;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.lib.view.ShareView;
import org.privevio.server.StandInServer;
import org.privevio.web.listener.JsCallbackReceiver;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Jobs 5 to 8 and 21: the editor with the page's part played through the JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest extends EditorTestBase {

    /**
     * The page URL that page() expects the editor's WebView to load.
     */
    private static final String EDITOR = "file:///android_asset/editor.html";

    private WebView web;

    /**
     * Builds and starts the activity, then keeps its WebView in web for lastJs.
     */
    private EditorActivity open(Intent intent) {
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        web = page(editor, R.id.webEditor, EDITOR);
        return editor;
    }

    private EditorActivity openLocal(long localNoteId) {
        return open(new Intent(context, EditorActivity.class).putExtra("localNoteId", localNoteId));
    }

    /** The page calls back as editor.html does. */
    private static void js(String method, String data) {
        // Reaches the callback receiver the open editor uses, as the page's bridge would; idle(0)
        // then runs what the callback queued on the main looper.
        JsCallbackReceiver.create().executeCallback(method, data);
        idle(0);
    }

    @Test
    public void newNoteAutosavesFromPageCallbacksAndLeavingPostsTheSave() throws Exception {
        // createNote returns the id of a new, empty local note.
        long id = dao.createNote(1L);
        EditorActivity editor = openLocal(id);

        js("inputHtml", "<div>Shopping list</div>");
        // The first input posts a type 1 event naming the note; waitFor is used because it may not
        // be posted at once.
        waitFor(() -> event(1) != null);
        NoteEventModel typed = event(1);
        assertEquals(id, typed.localNoteId);
        js("inputHtml", "<div>Shopping list: milk</div>");
        assertEquals("a second change inside 200 ms is not posted", 1, count(1));
        dao.updateNote(typed); // HomeActivity's part for type 1
        Note note = dao.findNote(id);
        assertEquals("<div>Shopping list</div>", note.getHtml());
        // desc is the HTML's text without tags: <div>Shopping list</div> gives Shopping list.
        assertEquals("Shopping list", note.getDesc());
        assertEquals(0, note.getSyncStatus());

        // Back does not close the editor at once: it asks the page for its HTML through the
        // saveHtml callback, and only the page's reply saves and finishes.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(100);
        assertEquals("javascript:RICHEditor.getHtml('saveHtml');", lastJs(web));
        js("saveHtml", "<div>Shopping list: milk</div>");
        // The reply posts a type 5 event with goBack 1, and the activity finishes with result
        // 2008.
        NoteEventModel save = event(5);
        assertEquals("<div>Shopping list: milk</div>", save.html);
        assertEquals(1, save.goBack);
        assertEquals(id, save.localNoteId);
        assertTrue(editor.isFinishing());
        assertEquals(2008, shadowOf(editor).getResultCode());
    }

    @Test
    public void leavingAFilledNoteLoggedOutAsksToLogIn() {
        long id = dao.createNote(1L);
        EditorActivity editor = openLocal(id);
        // Idles 1100 ms before leaving, as the tests that open the menu also do.
        idle(1100);
        // The user is logged out only after opening, so the save still happens and only then the
        // login prompt appears.
        UserContants.userBean = null;
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        js("saveHtml", "<div>draft</div>");
        assertNotNull("saved locally first", event(5));
        assertFalse(editor.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "放弃"
        idle(0);
        // Giving up posts a type 6 event for the note and closes the editor.
        assertEquals(id, event(6).localNoteId);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void serverNoteIsPulledInAndStoredLocally() throws Exception {
        // A newline and a backslash give the script escaping below something to do.
        String html = "<div>From the server</div>\n<div>C:\\temp</div>";
        StandInServer.Chapter chapter = serverChapter(html);
        EditorActivity editor = open(new Intent(context, EditorActivity.class).putExtra("chapterId", chapter.id));

        // Waits for both the local copy and the setHTML script, which the same fetch produces.
        waitFor(() -> dao.findSyncNote(chapter.id) != null && lastJs(web).contains("setHTML"));
        Note note = dao.findSyncNote(chapter.id);
        assertEquals(html, note.getHtml());
        assertEquals("Server title", note.getTitle());
        // Pulling the chapter in also leaves one history snapshot of the note.
        assertEquals(1, dao.getHistoryNotes(note.getId()).size());
        // a line break or backslash stays inside the script's string literal
        assertEquals("javascript:RICHEditor.setHTML('<div>From the server</div>\\n<div>C:\\\\temp</div>',1);", lastJs(web));
        // The details request shows the content came from the server.
        assertTrue(server.requests.contains("GET /v1/chapter/edit/details"));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void theEditorPageIsClosedAndTypedTextStaysOutOfTheLog() {
        openLocal(dao.createNote(1L));
        // Uses EditorTestBase's page check, which the preview tests share.
        assertClosedPage(web);
        js("inputHtml", "<div>My private words</div>");
        // Every log line of the run, tag and message together, is searched for the typed words.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag + ": " + item.msg, (item.tag + item.msg).contains("private words"));
        }
    }

    /** A chapter on the old notes host, fetched raw by the editor, newer than the local copy. */
    private EditorActivity openFromOldHost(StandInServer.Chapter chapter, String fileUrl) {
        // A fileBase on another host makes the editor fetch fileUrl from there; adding 3600 s to
        // updateTime makes the server copy an hour newer than the local one.
        chapter.fileBase = "http://api.notes-api.example/";
        chapter.fileUrl = fileUrl;
        chapter.updateTime += 3600;
        return open(new Intent(context, EditorActivity.class).putExtra("chapterId", chapter.id));
    }

    @Test
    public void anErrorStatusFromTheFileHostKeepsTheLocalNote() throws Exception {
        StandInServer.Chapter chapter = serverChapter("<div>x</div>");
        // A local note is given text through HomeActivity's update and tied to the chapter's sync
        // id; the failed fetch must leave it as it is.
        Note local = dao.findNote(dao.createNote(1L));
        NoteEventModel typed = new NoteEventModel();
        typed.localNoteId = local.getId();
        typed.html = "<div>mine</div>";
        dao.updateNote(typed);
        dao.updateSyncNode(dao.findNote(local.getId()), chapter.id);
        EditorActivity editor = openFromOldHost(chapter, "missing.html"); // not in storage: 404
        // A failed fetch closes the editor.
        waitFor(editor::isFinishing);
        assertEquals("<div>mine</div>", dao.findSyncNote(chapter.id).getHtml());
    }

    @Test
    public void aLinkBeforeAnImageOnTheFileHostKeepsItsText() throws Exception {
        StandInServer.Chapter chapter = serverChapter("");
        // A link followed by an image in the raw file. The image comes back wrapped in the
        // editor's cover div, with k1 (its file name without extension) as id suffix and alt, then
        // a <br>, while the link keeps its text.
        server.files().put("old.html", "<div><a href=\"http://x.example/\">site</a> notes</div><img src=\"http://img.example/k1.png\">"
                .getBytes(StandardCharsets.UTF_8));
        openFromOldHost(chapter, "old.html");
        waitFor(() -> dao.findSyncNote(chapter.id) != null);
        assertEquals("<div><a href=\"http://x.example/\">site</a> notes</div><div contenteditable=\"false\" class=\"img-wap-cover\""
                + " id=\"img-div-k1\"><img class=\"img-wap\" src=\"http://img.example/k1.png\" id=\"img-k1\" alt=\"k1\"/></div><br>",
                dao.findSyncNote(chapter.id).getHtml());
    }

    @Test
    public void aChapterTheServerRefusesDropsTheLocalCopy() throws Exception {
        StandInServer.Chapter chapter = serverChapter("<div>x</div>");
        chapter.userId = -1; // now someone else's
        dao.updateSyncNode(dao.findNote(dao.createNote(1L)), chapter.id); // the local copy
        assertNotNull(dao.findSyncNote(chapter.id));
        EditorActivity editor = open(new Intent(context, EditorActivity.class).putExtra("chapterId", chapter.id));
        // The refusal closes the editor and removes the local note tied to the chapter.
        waitFor(editor::isFinishing);
        assertNull(dao.findSyncNote(chapter.id));
    }

    @Test
    public void theMoreSheetMakesANotePrivateAndDeletesItToTheRecycleBin() throws Exception {
        StandInServer.Chapter chapter = serverChapter("<div>Secret plan</div>");
        EditorActivity editor = open(new Intent(context, EditorActivity.class).putExtra("chapterId", chapter.id));
        waitFor(() -> lastJs(web).contains("setHTML"));
        // Lets the editor settle after the content is set, before the menu is used.
        idle(1100);

        shadowOf(editor).clickMenuItem(R.id.action_more);
        idle(0);
        // The more sheet is the latest dialog; its views are reached through its window's decor
        // view.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        sheet.findViewById(R.id.rlSecret).performClick();
        // Private means see 1 on both the server chapter and the local note.
        waitFor(() -> chapter.see == 1 && dao.findSyncNote(chapter.id).getSee() == 1);

        sheet.findViewById(R.id.tvDel).performClick();
        idle(0);
        // Confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(editor::isFinishing);
        // On the server the chapter now sits under contentsId 2; locally a type 12 event sends the
        // note away and a type 5 save with goBack 1 closes the editor.
        assertEquals(2, chapter.contentsId);
        assertEquals((long) dao.findSyncNote(chapter.id).getId(), event(12).localNoteId);  // to the recycle bin
        assertEquals(1, event(5).goBack);
    }

    @Test
    public void formatButtonsCallTheEditorAndStylesUpdateTheToolbars() {
        EditorActivity editor = openLocal(dao.createNote(1L));
        // Each control evaluates one RICHEditor call: tvLarge sets font size 6, and the rl2 swatch
        // sets the colour #FF3300.
        editor.findViewById(R.id.ibtnBold).performClick();
        idle(0);
        assertEquals("javascript:RICHEditor.setBold();", lastJs(web));
        editor.findViewById(R.id.tvLarge).performClick();
        idle(0);
        assertEquals("javascript:RICHEditor.setFontSize(6)", lastJs(web));
        editor.findViewById(R.id.rl2).performClick();
        idle(0);
        assertEquals("javascript:RICHEditor.setTextColor('#FF3300')", lastJs(web));
        editor.findViewById(R.id.ibtnCenter).performClick();
        idle(0);
        assertEquals("javascript:RICHEditor.setJustifyCenter();", lastJs(web));

        // The page reports the styles at the caret as JSON. rgb(255, 51, 0) is #FF3300 (255 = FF,
        // 51 = 33, 0 = 00), the rl2 colour, so rl2's mark iv2 shows and iv1 hides. Bold and center
        // take their _p icons, and tvLarge takes the activated colour.
        js("styles", "{\"bold\":true,\"italic\":false,\"fontSize\":\"6\",\"textColor\":\"rgb(255, 51, 0)\","
                + "\"justifyCenter\":true}");
        ImageButton bold = editor.findViewById(R.id.ibtnBold);
        assertEquals(R.mipmap.ico_note_edit_bold_p, shadowOf(bold.getDrawable()).getCreatedFromResId());
        ImageButton center = editor.findViewById(R.id.ibtnCenter);
        assertEquals(R.mipmap.ico_note_edit_center_p, shadowOf(center.getDrawable()).getCreatedFromResId());
        int activated = ContextCompat.getColor(editor, org.privevio.lib.R.color.color_control_activated);
        assertEquals(activated, ((TextView) editor.findViewById(R.id.tvLarge)).getCurrentTextColor());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.iv2).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.iv1).getVisibility());
    }

    @Test
    public void pickedImageIsCopiedLinkedPostedForUploadAndAnEditReplacesIt() throws Exception {
        galleryPicture("photo.png", 200); // past the 80 KB compress floor
        long id = dao.createNote(1L);
        EditorActivity editor = openLocal(id);
        editor.findViewById(R.id.ibtnAddPic).performClick();
        // Picking gives the editor a copy under EditUtils.getPath() and a new key, posted as a
        // type 3 event and passed to insetImage with the key twice.
        pickNewest(editor);

        NoteEventModel added = event(3);
        assertNotNull(added);
        assertEquals(id, added.localNoteId);
        assertTrue(added.localPath.startsWith(EditUtils.getPath()));
        assertTrue(new File(added.localPath).isFile());
        assertEquals("javascript:RICHEditor.insetImage('" + added.localPath + "','" + added.imgKey + "','"
                + added.imgKey + "');", lastJs(web));
        dao.addNoteImg(added); // HomeActivity's part for type 3, before it uploads
        NoteImages link = dao.findNoteImages(added.imgKey);
        // The link row ties the key to the local path and to the note id.
        assertEquals(added.localPath, link.getLocalImage().getImgUrl());
        assertEquals(id, (long) link.getNote());

        js("img-edit", "img-edit-" + added.imgKey);  // a tap on the image: "编辑图片"
        // Item 0 of the image menu starts the image editor with the same file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(0);
        Intent edit = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(added.localPath, edit.getStringExtra("file_path"));
        Activity editorOfImage = Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
        // The image editor's save button is the second child of the second child of its root view.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) editorOfImage.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(1);
        buttons.getChildAt(1).performClick();  // "保存"
        // Its result makes the editor post a new type 3 event for the edited file and call
        // setImage, naming the old key and then the new one.
        shadowOf(editor).receiveResult(edit, Activity.RESULT_OK, shadowOf(editorOfImage).getResultIntent());
        idle(0);
        NoteEventModel edited = events.get(events.size() - 1);
        assertEquals(3, edited.type);
        assertTrue(new File(edited.localPath).isFile());
        assertEquals("javascript:RICHEditor.setImage('" + edited.localPath + "','" + added.imgKey + "','"
                + edited.imgKey + "');", lastJs(web));
    }

    /** A file of the given size in the gallery's Pictures folder, where the picker stand-in looks. */
    private static void galleryPicture(String name, int kb) throws Exception {
        // mkdirs first, as the public Pictures folder may not exist yet.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, name))) {
            // Only the size matters: 200 gives 200 * 1024 = 204,800 bytes.
            out.write(new byte[kb * 1024]);
        }
    }

    /** The picker stand-in the editor started: its newest image checked, then "完成". */
    private static void pickNewest(EditorActivity editor) {
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(PictureSelectorActivity.class, pick).setup().get();
        // The picker's root holds the image list at child 0 and the done button at child 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) root.getChildAt(0)).setItemChecked(0, true);
        root.getChildAt(1).performClick();
        // Hands the picker's result back to the editor as RESULT_OK, as Android would after the
        // picker finishes.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle(0);
    }

    /** Job 8 through Home's hub: once an image is replaced and the note left, the server chapter and
     *  the .wl name only the image the note shows. */
    @Test
    public void aReplacedImageLeavesOnlyTheCurrentKeyOnTheServerAndInTheWl() throws Exception {
        // HomeActivity starts from the stored login, so the current user is saved first.
        SharedUtils.setUserInfo(context, new Gson().toJson(UserContants.userBean));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        try {
            // Waits until HomeActivity has loaded UserContants.qiniuTokenBean, before any image is
            // added.
            waitFor(() -> UserContants.qiniuTokenBean != null);
            galleryPicture("small.png", 10); // under the 80 KB compress floor: keeps its gallery path
            long id = dao.createNote(1L);
            EditorActivity editor = openLocal(id);
            editor.findViewById(R.id.ibtnAddPic).performClick();
            pickNewest(editor);
            // Key of the first picked image, the one to be replaced.
            String old = event(3).imgKey;
            js("img-edit", "img-edit-" + old);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);  // "替换图片"
            idle(0);
            // The second pick answers the replace, and setImage swaps the old key for the new
            // event's key.
            pickNewest(editor);
            NoteEventModel replaced = events.get(events.size() - 1);
            assertEquals("javascript:RICHEditor.setImage('" + replaced.localPath + "','" + old + "','"
                    + replaced.imgKey + "');", lastJs(web));

            editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            idle(100);
            // The saved HTML names only the new key, in the markup the editor writes for an image.
            js("saveHtml", "<div contenteditable=\"false\" class=\"img-wap-cover\" id=\"img-div-" + replaced.imgKey
                    + "\"><img id=\"img-" + replaced.imgKey + "\" class=\"img-wap\" src=\"" + replaced.localPath
                    + "\" alt=\"" + replaced.imgKey + "\"></div><div><br></div>");
            // Sync is done once the note has a server id and its files record reaches sync status
            // 1.
            waitFor(() -> dao.findNote(id).getSyncId() > 0 && dao.findNote(id).getFiles().getSyncStatus() == 1);
            StandInServer.Chapter chapter = server.chapters.get(dao.findNote(id).getSyncId());
            // The chapter's image list and the uploaded .wl both carry only the new key, the .wl
            // with an ?imageView suffix after it.
            assertEquals(replaced.imgKey, chapter.imgUrls);
            String wl = new String(server.files().get(chapter.fileUrl), StandardCharsets.UTF_8);
            assertTrue(wl, wl.contains(replaced.imgKey + "?imageView"));
            assertFalse(wl, wl.contains(old));
        } finally {
            // HomeActivity is torn down even on failure, so it stops working before the next test.
            home.pause().stop().destroy();
        }
    }

    @Test
    public void shareNeedsVipPastTheShareLengthAndSendsThePreviewLink() throws Exception {
        // 120 characters, more than the 100 the refusal message names.
        String html = "<div>" + "字".repeat(120) + "</div>";
        StandInServer.Chapter chapter = serverChapter(html);
        EditorActivity editor = open(new Intent(context, EditorActivity.class).putExtra("chapterId", chapter.id));
        waitFor(() -> lastJs(web).contains("setHTML"));
        idle(1100);

        shadowOf(editor).clickMenuItem(R.id.action_share);
        // Without VIP, sharing a long note only offers the recharge screen, opened with source S.
        AlertDialog vip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("100个字以上分享，需升级VIP独享", shadowOf(vip).getMessage().toString());
        vip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent recharge = shadowOf(editor).getNextStartedActivity();
        assertEquals(VipRechargeActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals("S", recharge.getStringExtra("source"));

        // With VIP set on the server and login() run again, share first asks the page for its
        // HTML.
        server.setVip("u1", System.currentTimeMillis() / 1000 + 86400);
        login();
        shadowOf(editor).clickMenuItem(R.id.action_share);
        idle(0);
        assertEquals("javascript:RICHEditor.getHtml('saveHtml');", lastJs(web));
        js("saveHtml", html);
        // The save carries goShare 1, and about 900 ms later the preview opens with type 0.
        assertEquals(1, event(5).goShare);
        idle(900);
        Intent previewIntent = shadowOf(editor).getNextStartedActivity();
        assertEquals(0, previewIntent.getIntExtra("type", -1));

        WebPreviewActivity preview = Robolectric.buildActivity(WebPreviewActivity.class, previewIntent).setup().get();
        page(preview, R.id.webPre, "file:///android_asset/preview.html");
        preview.executeCallback("setHtml", "");  // preview.html once the content is set
        idle(300);
        View button = preview.findViewById(R.id.btnShare);
        assertEquals(View.VISIBLE, button.getVisibility());
        // This package has an ApplicationInfo, unlike the bare PackageInfo that AccountTest
        // installs.
        installed("com.tencent.mobileqq");
        button.performClick();
        idle(0);
        View qq = ShadowDialog.getLatestDialog().findViewById(R.id.tvQQ);
        qq.performClick();
        idle(0);
        // Walks up from the QQ option to the ShareView that built the request bundle.
        android.view.ViewParent parent = qq.getParent();
        while (!(parent instanceof ShareView)) parent = parent.getParent();
        Bundle request = ((ShareView) parent).param;
        // The link is SHARE_URL plus preview?id=500 for this chapter, and the title is the
        // chapter's.
        assertEquals(StandInServer.SHARE_URL + "preview?id=" + chapter.id, request.getString(QQShare.SHARE_TO_QQ_TARGET_URL));
        assertEquals("Server title", request.getString(QQShare.SHARE_TO_QQ_TITLE));
        waitFor(() -> chapter.shares == 1);  // the QQ reply is reported as a share
    }

    /** Job 22's gates "W" and "I": without VIP the offer opens the recharge screen with its source and
     *  nothing is exported; a VIP meets the move-to-the-new-app prompt while the config's upgrade is on. */
    @Test
    public void exportsFromTheMoreSheetNeedVip() throws Exception {
        StandInServer.Chapter chapter = serverChapter("<div>Trip</div>");
        EditorActivity editor = open(new Intent(context, EditorActivity.class).putExtra("chapterId", chapter.id));
        waitFor(() -> lastJs(web).contains("setHTML"));
        idle(1100);
        shadowOf(editor).clickMenuItem(R.id.action_more);
        idle(0);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Both export buttons are refused the same way and differ only in the source they give the
        // recharge screen.
        for (int button : new int[]{R.id.rlExportWord, R.id.tvExportImage}) {
            sheet.findViewById(button).performClick();
            AlertDialog vip = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("此功能VIP用户独享", shadowOf(vip).getMessage().toString());
            vip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(1000);
            Intent recharge = shadowOf(editor).getNextStartedActivity();
            assertEquals(VipRechargeActivity.class.getName(), recharge.getComponent().getClassName());
            assertEquals(button == R.id.rlExportWord ? "W" : "I", recharge.getStringExtra("source"));
            // Nothing else was started: the refusal opened only the recharge screen.
            assertNull("no export", shadowOf(editor).getNextStartedActivity());
        }

        server.setVip("u1", System.currentTimeMillis() / 1000 + 86400);
        login();
        // upgrade 1 makes even a VIP get UpNewDialog instead of an export; it is reset in finally
        // because the static outlives the test.
        UserContants.upgrade = 1;
        try {
            sheet.findViewById(R.id.tvExportImage).performClick();
            idle(1000);
            assertTrue(ShadowDialog.getLatestDialog() instanceof UpNewDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertNull("no export", shadowOf(editor).getNextStartedActivity());
        } finally {
            UserContants.upgrade = 0;
        }
        // With upgrade back at 0, the Word export opens WebPreviewActivity with type 1 and the
        // note's local id.
        sheet.findViewById(R.id.rlExportWord).performClick();
        idle(1000);
        Intent export = shadowOf(editor).getNextStartedActivity();
        assertEquals(WebPreviewActivity.class.getName(), export.getComponent().getClassName());
        assertEquals(1, export.getIntExtra("type", 0));
        assertEquals((long) dao.findSyncNote(chapter.id).getId(), export.getLongExtra("localId", 0));
    }

    /**
     * Sets applicationInfo rather than signatures, so lookups of the app's info find it.
     */
    private void installed(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private int count(int type) {
        int n = 0;
        // Iterates under the list's own lock, so adds from code that also locks it cannot change
        // the list mid-count.
        synchronized (events) {
            for (NoteEventModel e : events) if (e.type == type) n++;
        }
        return n;
    }

    /** A chapter of u1 on the server with its .wl file in storage. */
    protected StandInServer.Chapter serverChapter(String html) {
        // Builds the chapter under the server's lock; its id is always 500, so a test holds at
        // most one such chapter.
        synchronized (server) {
            StandInServer.Chapter c = new StandInServer.Chapter();
            c.id = 500;
            c.userId = server.user("u1").id;
            c.title = "Server title";
            c.fileUrl = "note500.wl";
            // Both times are now, in epoch seconds.
            c.createTime = c.updateTime = System.currentTimeMillis() / 1000;
            server.chapters.put(c.id, c);
            // The .wl file is JSON with one html field; for example, serverChapter("") stores
            // {"html":""}.
            server.files().put(c.fileUrl, new Gson().toJson(java.util.Collections.singletonMap("html", html))
                    .getBytes(StandardCharsets.UTF_8));
            return c;
        }
    }
}
