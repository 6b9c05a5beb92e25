/*
 * Asks the token endpoint for storage credentials with the app's asKey, saves a new note's .wl
 * file, uploads it through QiniuUpload and waits for the outcome, then reads the file back by key
 * from FILE_URL and deletes it with QiniuUtils.delFiles. The test registers itself with EventBus
 * only around the upload, and the outcome arrives as a QiniuEventMsg that onUpload stores in done.
 */
package org.privevio.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.qiniu.storage.model.BatchStatus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.Backend;
import org.privevio.lib.api.ApiAskService;
import org.privevio.lib.bean.QiniuEventMsg;
import org.privevio.lib.bean.QiniuTokenBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.Note;
import org.privevio.server.StandInServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** A note's .wl file goes to storage with the app's own upload, comes back by key, and is deleted. */
@RunWith(RobolectricTestRunner.class)
public class QiniuStorageTest {

    private QiniuEventMsg done;

    @Subscribe
    public void onUpload(QiniuEventMsg msg) {
        // Progress messages are ignored, so done is set only by a final result, and that is what
        // ends the polling loop.
        if (msg.type != QiniuUtils.UPLOADPROGRESS) done = msg;
    }

    private static ApiAskService api(String baseUrl) {
        // A plain Retrofit client with Gson parsing; the same interface serves both the API and
        // the file base URLs.
        return new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiAskService.class);
    }

    @Test
    public void noteFileUploadsComesBackByKeyAndIsDeleted() throws Exception {
        StandInServer server = Backend.start();
        server.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        Map<String, String> params = new HashMap<>();
        params.put("project", "privevio");
        params.put("bucket", "privevioHtml");
        params.put("imgBucket", "privevioImg");
        params.put("asKey", SharedUtils.getAsKey(ctx));
        UserContants.qiniuTokenBean = api("http://api.service.example/").qiniuToken(params).execute().body();
        QiniuTokenBean.DataBean data = UserContants.qiniuTokenBean.getData();

        DaoManager dao = DaoManager.getInstance(ctx);
        Note note = dao.findNote(dao.createNote(1));
        note.setHtml("<div>stand-in note</div>");
        EditUtils.saveQiniuFile(note);
        // The note's file URL is used as its storage key for upload, download and delete.
        String key = note.getFiles().getFileUrl();

        EventBus.getDefault().register(this);
        try {
            QiniuUpload.UploadFile(ctx, key);
            // Polls for up to 20 s, idling the main looper every 50 ms so results handed to the
            // main thread are delivered; unregistering in finally keeps a timed-out run from
            // leaving the subscriber registered.
            for (long end = System.currentTimeMillis() + 20000; done == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertNotNull("no upload result", done);
        assertEquals(QiniuUtils.UPLOADSUCCESS, done.type);
        assertEquals(key, done.key);

        ApiAskService files = api(StandInServer.FILE_URL);
        assertEquals("<div>stand-in note</div>",
                files.getFileHtml(key, System.currentTimeMillis()).execute().body().getHtml());

        BatchStatus[] status = QiniuUtils.delFiles(data.getAsKey().getAccessKey(), data.getAsKey().getSecretKey(),
                data.getFile().getBucket(), new String[]{key});
        // Code 200 is the batch result for this single key; afterwards the download by the same
        // key returns no body.
        assertEquals(200, status[0].code);
        assertNull(files.getFileHtml(key, System.currentTimeMillis()).execute().body());
    }
}
