/*
 * Wraps one greenDAO session over a SQLite database holding notes, their file rows, images linked
 * to notes by key, history snapshots, kept-image records, failed Qiniu deletions, search records,
 * users and edit records. Callers share one instance, and DAO fields are filled lazily before use.
 * When a note is saved or deleted, image links it no longer uses are removed. A key that no
 * history snapshot uses is deleted from Qiniu on a background thread, and failed keys are stored
 * for retry. Three static fields carry the last synced HTML and file sync flag between sync, save
 * and status methods.
 */
package org.privevio.lib.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.longtu.base.util.FileUtils;
import com.longtu.base.util.StringUtils;
import com.qiniu.storage.model.BatchStatus;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.greendao.query.QueryBuilder;
import org.privevio.lib.bean.ChapterBean;
import org.privevio.lib.bean.ChapterImagesBean;
import org.privevio.lib.bean.QiniuEventMsg;
import org.privevio.lib.bean.WlBean;
import org.privevio.lib.utils.EditUtils;
import org.privevio.lib.utils.HtmlStr;
import org.privevio.lib.utils.NoteUtils;
import org.privevio.lib.utils.QiniuUpload;
import org.privevio.lib.utils.QiniuUtils;
import org.privevio.lib.utils.TimeUtils;
import org.privevio.lib.utils.UserContants;

/*
 *    说明：数据库操作工具
 */

public class DaoManager {
    /**
     * Set once by getInstance and shared by every caller afterwards.
     */
    private static DaoManager daoManager;

    /**
     * Opens the database file; the database getters recreate it if it is ever null.
     */
    private DaoMaster.DevOpenHelper mHelper;
    /**
     * Holds the last handle taken by the raw ContentValues updates; each such method reassigns it
     * before use.
     */
    private SQLiteDatabase db;
    private Context context;
    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;

    private NoteDao noteDao;
    private FilesDao filesDao;
    private NoteImagesDao noteImagesDao;
    private ImagesDao imagesDao;

    /**
     * HTML last known to match the uploaded note file. syncLocal and updateSyncNode set it,
     * recovery and an unsynced syncLocal clear it, and saveNote compares it with the edited HTML
     * after both pass through HtmlToNoBr to decide whether the file must be uploaded again.
     */
    public static String recordHtml = "";
    /**
     * Holds 1 when the note file upload is confirmed and 0 otherwise. syncLocal and
     * updateNoteFile(QiniuEventMsg) set it to 1, saveNote and recovery reset it, and
     * updateSyncStatus marks the file row synced only while it is 1.
     */
    public static int recordSyncFile = 0;
    /**
     * HTML of the note most recently passed to saveHistoryNote, written even when no snapshot ends
     * up stored.
     */
    public static String editAfterHtml = "";

    private HistoryNoteDao historyNoteDao;
    private HistoryImagesDao historyImagesDao;
    private HistoryNoteImagesDao historyNoteImagesDao;

    private HistoryRecordImageDao historyRecordImageDao;

    private QiniuFailDao qiniuFailDao;

    private UserDao userDao;

    private SearchRecordDao searchRecordDao;

    private EditImageDao editImageDao;

    /**
     * Opens the database, starts a session and fetches the note and user DAOs at once; the other
     * DAOs are fetched on first use. The two QueryBuilder flags are static, so they turn on SQL
     * and value logging for every greenDAO query in the process.
     */
    public DaoManager(Context context) {
        this.context = context;
        this.mHelper = new DaoMaster.DevOpenHelper(context, "privevio-word-one.db", null);
        this.mDaoMaster = new DaoMaster(this.getWritableDatabase());
        this.mDaoSession = this.mDaoMaster.newSession();

        this.noteDao = this.mDaoSession.getNoteDao();
        this.userDao = this.mDaoSession.getUserDao();
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
    }

    /**
     * Double-checked lazy creation. Only the context passed on the first call is kept, and later
     * calls ignore their argument.
     */
    public static DaoManager getInstance(Context context) {
        if (daoManager == null) {
            synchronized (DaoManager.class) {
                if (daoManager == null) {
                    daoManager = new DaoManager(context);
                }
            }
        }
        return daoManager;
    }

    /**
     * Recreates the helper if it has been cleared, then asks it for a writable handle. The raw SQL
     * updates below call this every time rather than caching a handle.
     */
    private SQLiteDatabase getWritableDatabase() {
        if (mHelper == null) {
            this.mHelper = new DaoMaster.DevOpenHelper(this.context, "privevio-word-one.db", null);
        }

        return mHelper.getWritableDatabase();
    }

    private SQLiteDatabase getReadableDatabase() {
        if (mHelper == null) {
            this.mHelper = new DaoMaster.DevOpenHelper(this.context, "privevio-word-one.db", null);
        }

        return mHelper.getReadableDatabase();
    }

    /**
     * These helpers fetch a DAO from the session only on first need, so later calls reuse the same
     * instance. Methods call the matching helper before touching a DAO field.
     */
    private void isNoteDao() {
        if (this.noteDao == null) {
            this.noteDao = this.mDaoSession.getNoteDao();
        }
    }

    private void isHistoryNoteDao() {
        if (this.historyNoteDao == null) {
            this.historyNoteDao = this.mDaoSession.getHistoryNoteDao();
        }
    }

    private void isHistoryImagesDao() {
        if (this.historyImagesDao == null) {
            this.historyImagesDao = this.mDaoSession.getHistoryImagesDao();
        }
    }

    private void isHistoryNoteImagesDao() {
        if (this.historyNoteImagesDao == null) {
            this.historyNoteImagesDao = this.mDaoSession.getHistoryNoteImagesDao();
        }
    }

    private void isFilesDao() {
        if (this.filesDao == null) {
            this.filesDao = this.mDaoSession.getFilesDao();
        }
    }

    private void isUserDao() {
        if (this.userDao == null) {
            this.userDao = this.mDaoSession.getUserDao();
        }
    }

    private void isNoteImagesDao() {
        if (this.noteImagesDao == null) {
            this.noteImagesDao = this.mDaoSession.getNoteImagesDao();
        }
    }

    private void isHistoryRecordImagesDao() {
        if (this.historyRecordImageDao == null) {
            this.historyRecordImageDao = this.mDaoSession.getHistoryRecordImageDao();
        }
    }

    private void isImagesDao() {
        if (this.imagesDao == null) {
            this.imagesDao = this.mDaoSession.getImagesDao();
        }
    }

    private void isSearchRecordDao() {
        if (this.searchRecordDao == null) {
            this.searchRecordDao = this.mDaoSession.getSearchRecordDao();
        }
    }

    private void isQiniuFailDao() {
        if (this.qiniuFailDao == null) {
            this.qiniuFailDao = this.mDaoSession.getQiniuFailDao();
        }
    }

    private void isEditImageDao() {
        if (this.editImageDao == null) {
            this.editImageDao = this.mDaoSession.getEditImageDao();
        }
    }

    /**
     * Loads every note regardless of user or sync state. It logs the time before and after the
     * query so its cost can be read from the log.
     */
    public List<Note> getNotes() {
        Log.e("note",""+System.currentTimeMillis());
        List<Note> notes = noteDao.queryBuilder().list();
        Log.e("note",""+System.currentTimeMillis());
        return notes;
    }

    /**
     * Returns the notes that still need upload. When a signed-in user has a row, it takes that
     * user's notes plus unowned notes (user null or 0); otherwise it takes only the unowned ones.
     * A note is dropped only when both it and its file row have sync status 1, so a synced note
     * whose file is still pending stays in the list.
     */
    public List<Note> getUserNoSynctNotes() {
        isNoteDao();
        List<Note> notes = null;
        if (UserContants.userBean != null) {
            User user = findUser(UserContants.userBean.getUnionid());
            if (user != null) {
                notes = noteDao.queryBuilder()
                        .whereOr(NoteDao.Properties.User.eq(user.getId()), NoteDao.Properties.User.isNull(), NoteDao.Properties.User.eq(0))
                        .list();
                // Removing at index j shifts the rest left, so j and count both step back and the
                // same index is checked again. Example: with list [A,B] and A fully synced, A is
                // removed, j becomes -1 then 0, count becomes 1, and B is checked next.
                int count = notes.size();
                for (int j = 0; j < count; j++) {
                    if (notes.get(j).getSyncStatus() == 1) {
                        if (notes.get(j).getFiles() != null && notes.get(j).getFiles().getSyncStatus() == 1) {
                            notes.remove(j);
                            j -= 1;
                            count -= 1;
                        }
                    }
                }
            }
        }

        // Reached when no user is signed in or the user has no row, because notes is still null at
        // that point.
        if (notes == null) {
            notes = noteDao.queryBuilder()
                    .whereOr(NoteDao.Properties.User.isNull(), NoteDao.Properties.User.eq(0))
                    .list();
            int count = notes.size();
            for (int j = 0; j < count; j++) {
                if (notes.get(j).getSyncStatus() == 1) {
                    if (notes.get(j).getFiles() != null && notes.get(j).getFiles().getSyncStatus() == 1) {
                        notes.remove(j);
                        j -= 1;
                        count -= 1;
                    }
                }
            }
        }

        return notes;
    }

    /**
     * Looks the user up by union ID. limit(1) makes unique() return the first row even when
     * duplicates exist, and null when there is none.
     */
    public User findUser(String unionid) {
        isUserDao();
        User user = userDao.queryBuilder()
                .where(UserDao.Properties.UnionID.eq(unionid))
                .limit(1).unique();
        return user;
    }

    /**
     * Discards a note that has no owning user. If its HTML has visible text or an img tag, a
     * history snapshot is kept first; then the note and its images are deleted. A note that has a
     * user is left untouched.
     */
    public void giveUp(Note note) {
        if (note != null) {
            if (note.getUserInfo() == null) {
                String html = note.getHtml();
                // Null or empty HTML becomes an empty string so the text conversion always gets a
                // value.
                if (StringUtils.isEmpty(html)) {
                    html = "";
                }

                String content = HtmlStr.HtmlToStr(html);
                if (!StringUtils.isEmpty(content) || note.getHtml().indexOf("<img") > -1) {
                    saveHistoryNote(note);
                }

                deleteNote(note);
            }
        }
    }

    /**
     * Stores a snapshot of the note together with copies of its image rows. Nothing is stored when
     * the newest snapshot for the same local ID has equal HTML after both pass through HtmlToNoBr,
     * so repeated saves of unchanged content add no history. Any exception is printed and
     * swallowed.
     */
    public void saveHistoryNote(Note note) {
        if (note != null) {
            // Set before any check, so it records the HTML even when the snapshot is skipped or
            // fails.
            editAfterHtml = note.getHtml();
            isHistoryNoteDao();
            isHistoryImagesDao();
            isHistoryNoteImagesDao();

            try {
                QueryBuilder query = historyNoteDao.queryBuilder()
                        .where(HistoryNoteDao.Properties.LocalId.eq(note.getId()));

                // Sorting newest first and taking one row selects the latest snapshot of this
                // note.
                query.orderDesc(HistoryNoteDao.Properties.UpdateTime);

                query.limit(1);

                HistoryNote history = (HistoryNote) query.unique();

                if (history != null) {
                    if (HtmlStr.HtmlToNoBr(history.getHtml()).equals(HtmlStr.HtmlToNoBr(note.getHtml()))) {
                        return;
                    }
                }

                // Copies the note's fields except the cover and sync status. The update time is
                // the snapshot time, not the note's own time.
                HistoryNote historyNote = new HistoryNote();
                historyNote.setFile(note.getFile());
                historyNote.setUser(note.getUser());
                historyNote.setContentsId(note.getContentsId());
                historyNote.setDesc(note.getDesc());
                historyNote.setHtml(note.getHtml());
                historyNote.setSee(note.getSee());
                historyNote.setSyncId(note.getSyncId());
                historyNote.setLocalId(note.getId());
                historyNote.setTitle(note.getTitle());
                historyNote.setTitleStatus(note.getTitleStatus());
                historyNote.setUpdateTime(QiniuUtils.getTime());

                historyNoteDao.insert(historyNote);

                List<NoteImages> noteImages = note.getNoteImages();
                if (noteImages != null && noteImages.size() > 0) {
                    int count = noteImages.size();
                    // Each link gets new image rows instead of sharing the note's rows, so
                    // deleting the live note's images leaves the snapshot whole. The link points
                    // to the snapshot through the ID generated by the insert above.
                    for (int i = 0; i < count; i++) {
                        HistoryNoteImages historyNoteImages = new HistoryNoteImages();
                        historyNoteImages.setKey(noteImages.get(i).getKey());
                        historyNoteImages.setNote(historyNote.getId());
                        if (noteImages.get(i).getLocalImage() != null) {
                            HistoryImages historyImages = new HistoryImages();
                            historyImages.setImgSize(noteImages.get(i).getLocalImage().getImgSize());
                            historyImages.setImgUrl(noteImages.get(i).getLocalImage().getImgUrl());

                            // insert fills in the generated ID, which the link needs on the next
                            // line.
                            historyImagesDao.insert(historyImages);
                            historyNoteImages.setLocalPath(historyImages.getId());
                        }

                        if (noteImages.get(i).getImage() != null) {
                            HistoryImages historyImages = new HistoryImages();
                            historyImages.setImgSize(noteImages.get(i).getImage().getImgSize());
                            historyImages.setImgUrl(noteImages.get(i).getImage().getImgUrl());

                            historyImagesDao.insert(historyImages);
                            historyNoteImages.setImg(historyImages.getId());
                        }

                        // The link is stored even when both image sides are null. This keeps the
                        // key visible to findHistoryNoteImages, so delete paths treat the image as
                        // still used by history.
                        historyNoteImagesDao.insert(historyNoteImages);
                    }
                }

                if (note.getNoteImage() != null) {
                    // The cover is matched by key among this snapshot's own links.
                    HistoryNoteImages historyNoteImages = historyNoteImagesDao.queryBuilder()
                            .where(HistoryNoteImagesDao.Properties.Key.eq(note.getNoteImage().getKey()),
                                    HistoryNoteImagesDao.Properties.Note.eq(historyNote.getId()))
                            .limit(1).unique();
                    // If none of the snapshot's links has the cover key, the snapshot is stored
                    // without a cover.
                    if (historyNoteImages != null) {
                        historyNote.setImg(historyNoteImages.getId());
                        historyNoteDao.update(historyNote);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Searches snapshot links of every snapshot for the key. The delete paths treat a non-null
     * result as "history still needs this image" and store a kept-image record instead of deleting
     * it remotely.
     */
    private HistoryNoteImages findHistoryNoteImages(String key) {
        isHistoryNoteImagesDao();
        HistoryNoteImages historyNoteImages = historyNoteImagesDao.queryBuilder()
                .where(HistoryNoteImagesDao.Properties.Key.eq(key))
                .limit(1).unique();

        return historyNoteImages;
    }

    /**
     * Creates an empty, unsynced note in contents cid, with a new file row whose URL comes from
     * EditUtils.getWLKey. The note is owned by the signed-in user when that user has a row,
     * otherwise by user 0. Returns the generated note ID.
     */
    public Long createNote(long cid) {
        isNoteDao();
        Files files = addFiles(EditUtils.getWLKey());

        Note note = new Note();
        if (files != null)
            note.setFile(files.getId());

        note.setTitleStatus(0);
        note.setSyncStatus(0);
        note.setHtml("");
        note.setDesc("");
        note.setSyncId(0L);
        note.setUpdateTime(QiniuUtils.getTime());
        note.setSee(0);
        note.setContentsId(cid);
        // 0 rather than null marks an unowned note; the user queries in this class match both
        // forms.
        note.setUser(0l);

        if (UserContants.userBean != null) {
            User user = findUser(UserContants.userBean.getUnionid());
            if (user != null)
                note.setUser(user.getId());
        }

        noteDao.insert(note);

        return note.getId();
    }

    // 新建文件记录
    public Files addFiles(String fileUrl) {
        // Inserts a file row with status 0 without looking for an existing row with the same URL.
        // syncLocal calls findFile first so it can reuse a row instead.
        isFilesDao();
        Files filesObj = new Files();
        filesObj.setFileUrl(fileUrl);
        filesObj.setSyncStatus(0);// 未同步
        filesDao.insert(filesObj);
        return filesObj;
    }

    // 按本地笔记ID修改历史笔记的contentsId
    public void setHistoryNoteContentIdbyLocalId(long id, long contentsid) {
        // Reassigns the contents ID of every snapshot of one local note in a single SQL update.
        db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("contentsId", contentsid);
        db.update("HistoryNote", values, "localId = ?", new String[]{String.valueOf(id)});
        isHistoryNoteDao();
        // The raw update bypasses greenDAO's entity cache. Detaching all cached snapshots makes
        // later loads read the changed column instead of stale objects.
        historyNoteDao.detachAll();
    }

    /**
     * Moves every snapshot from one contents ID to another in one SQL update (for example, all in
     * 5 become 7), then detaches cached snapshots for the same reason as above.
     */
    public void setHistoryNoteContentId(long previousContentId, long nowContentId) {
        db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("contentsId", nowContentId);
        db.update("HistoryNote", values, "contentsId = ?", new String[]{String.valueOf(previousContentId)});
        isHistoryNoteDao();
        historyNoteDao.detachAll();
    }

    // 修改同步笔记的标题
    public void setNoteTitle(String title, long syncId) {
        // Title status 1 marks the title as set by hand, so saveNote, updateNote and recovery stop
        // deriving it from content. Does nothing when no note has this sync ID.
        Note note = findSyncNote(syncId);
        if (note != null) {
            note.setTitle(title);
            note.setTitleStatus(1);
            noteDao.update(note);
        }
    }

    // 将同步笔记的更新时间提前30秒
    public void setNoteDelTime(long syncId) {
        Note note = findSyncNote(syncId);
        if (note != null) {
            // Subtracts 30 in the same unit as the stored time; for example, a stored time of 1000
            // becomes 970.
            note.setUpdateTime(note.getUpdateTime() - 30);
            noteDao.update(note);
        }
    }

    /**
     * Returns the first note with this server sync ID, or null. ID 0 would match any note still
     * holding the default 0.
     */
    public Note findSyncNote(long syncId) {
        isNoteDao();
        Note note = noteDao.queryBuilder()
                .where(NoteDao.Properties.SyncId.eq(syncId))
                .limit(1).unique();
        return note;
    }

    /**
     * Rebuilds a deleted note from a snapshot as a new, unsynced note with the given sync ID. The
     * owner comes from the snapshot, or else the signed-in user, who is also written to all
     * snapshots of the old local ID. The file row is reused and reset to unsynced. All snapshots
     * are repointed to the new note ID. Image links are recreated only for keys no live note
     * links, and the cover is restored when its key has a link.
     */
    public Note recoveryNote(HistoryNote historyNote, long syncid) {
        isNoteDao();
        isFilesDao();

        Note note = new Note();
        note.setSyncId(syncid);
        note.setTitle(historyNote.getTitle());
        note.setDesc(historyNote.getDesc());

        if (historyNote.getUserInfo() != null) {
            note.setUser(historyNote.getUserInfo().getId());
        } else if (UserContants.userBean != null) {
            User user = findUser(UserContants.userBean.getUnionid());
            if (user != null) {
                note.setUser(user.getId());
                setHistoryNoteUser(historyNote.getLocalId(), user.getId());
            }
        }

        note.setTitleStatus(historyNote.getTitleStatus());
        note.setHtml(historyNote.getHtml());
        note.setSyncStatus(0);// 0未同步 1已经同步
        note.setSee(historyNote.getSee());
        note.setContentsId(historyNote.getContentsId());
        note.setUpdateTime(QiniuUtils.getTime());// 更新时间为修改时间
        // A snapshot file ID of 0 means no file. An existing file is set back to unsynced so it is
        // uploaded again.
        if (historyNote.getFile() > 0) {
            note.setFile(historyNote.getFile());

            if (historyNote.getFiles() != null && historyNote.getFiles().getSyncStatus() == 1) {
                historyNote.getFiles().setSyncStatus(0);
                filesDao.update(historyNote.getFiles());
            }
        }

        noteDao.insert(note);

        // Repointing every snapshot from the old local ID to the new one keeps the history
        // attached to the restored note.
        setHistoryNoteLocalId(historyNote.getLocalId(), note.getId());

        List<HistoryNoteImages> historyNoteImages = historyNote.getNoteImages();
        if (historyNoteImages != null && historyNoteImages.size() > 0) {
            int count = historyNoteImages.size();
            for (int i = 0; i < count; i++) {
                // findNoteImages searches all notes, so a key still linked anywhere is skipped
                // rather than linked twice.
                NoteImages noteImages = findNoteImages(historyNoteImages.get(i).getKey());
                if (noteImages == null) {
                    // The key is in use again, so any kept-image record for it is removed.
                    delRecordImages(historyNoteImages.get(i).getKey());

                    Images remoteImages = null, localImages = null;
                    if (historyNoteImages.get(i).getImage() != null) {
                        remoteImages = addImages(historyNoteImages.get(i).getImage().getImgUrl(), historyNoteImages.get(i).getImage().getImgSize());
                    }

                    if (historyNoteImages.get(i).getLocalImage() != null) {
                        // The local copy is stored with size 0, as addNoteImg also does for local
                        // paths.
                        localImages = addImages(historyNoteImages.get(i).getLocalImage().getImgUrl(), 0);
                    }

                    addNoteImages(historyNoteImages.get(i).getKey(), localImages, remoteImages, note);
                }
            }
        }

        // Checked after the loop, so the cover key already has its link row when one was
        // recreated.
        if (historyNote.getNoteImage() != null && !StringUtils.isEmpty(historyNote.getNoteImage().getKey())) {
            NoteImages noteImages = findNoteImages(historyNote.getNoteImage().getKey());
            if (noteImages != null) {
                note.setImg(noteImages.getId());
                noteDao.update(note);
            }
        }

        return note;
    }

    // 记录用户信息
    private void setHistoryNoteUser(long id, long userId) {
        // Writes the user ID to every snapshot of one local note ID in SQL, then detaches cached
        // snapshots.
        db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user", userId);
        db.update("HistoryNote", values, "localId = ?", new String[]{String.valueOf(id)});
        isHistoryNoteDao();
        historyNoteDao.detachAll();
    }

    // 修改历史笔记关联的本地笔记ID
    private void setHistoryNoteLocalId(long pLocalId, long nLocalId) {
        // Moves every snapshot from one local note ID to another (for example, from 12 to 40),
        // then detaches cached snapshots.
        db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("localId", nLocalId);
        db.update("HistoryNote", values, "localId = ?", new String[]{String.valueOf(pLocalId)});
        isHistoryNoteDao();
        historyNoteDao.detachAll();
    }

    /**
     * The key is matched without a note ID, so the first link with that key from any note is
     * returned, or null.
     */
    public NoteImages findNoteImages(String key) {
        isNoteImagesDao();

        NoteImages noteImages = noteImagesDao.queryBuilder()
                .where(NoteImagesDao.Properties.Key.eq(key))
                .limit(1).unique();
        return noteImages;
    }

    /**
     * Removes every kept-image record for the key directly in SQL.
     */
    private void delRecordImages(String key) {
        isHistoryRecordImagesDao();
        historyRecordImageDao.queryBuilder()
                .where(HistoryRecordImageDao.Properties.Key.eq(key))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    // 添加图片
    public Images addImages(String url, long sizes) {
        // Returns the inserted row with its generated ID filled in; the link setters depend on
        // that ID.
        isImagesDao();
        Images images = new Images();
        images.setImgSize(sizes);
        images.setImgUrl(url);
        imagesDao.insert(images);

        return images;
    }

    // 修改图片
    public void updateImages(Images images, String url, long sizes) {
        // Ignores a null row; otherwise it overwrites both URL and size.
        if (images != null) {
            isImagesDao();
            images.setImgUrl(url);
            images.setImgSize(sizes);
            imagesDao.update(images);
        }
    }

    // 添加note图片联系
    public void addNoteImages(String key, Images localImages, Images images,
                              Note note) {
        // images is the uploaded copy, stored as img; localImages is the device copy, stored as
        // localPath. Either may be null. The note must already be inserted so that its ID exists.
        isNoteImagesDao();
        NoteImages nImages = new NoteImages();
        nImages.setKey(key);

        if (images != null)
            nImages.setImg(images.getId());
        if (localImages != null)
            nImages.setLocalPath(localImages.getId());
        nImages.setNote(note.getId());
        noteImagesDao.insert(nImages);
    }

    /**
     * Gives every snapshot of the local note the server sync ID; updateSyncNode calls it once a
     * sync ID is known.
     */
    private void setHistoryNoteSyncId(long id, long syncid) {
        db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("syncId", syncid);
        db.update("HistoryNote", values, "localId = ?", new String[]{String.valueOf(id)});
        isHistoryNoteDao();
        historyNoteDao.detachAll();
    }

    /**
     * Loads every snapshot of every user.
     */
    public List<HistoryNote> getHistoryNotes() {
        isHistoryNoteDao();

        List<HistoryNote> historyNotes = historyNoteDao.loadAll();
        return historyNotes;
    }

    // 一个月过期的笔记记录
    public List<HistoryNote> getMonthAwayHistoryNotes() {
        // Selects snapshots whose update time is at or before now minus QiniuUtils.RECORDTOMEDIFF.
        // This uses le, while the kept-image queries below use lt.
        isHistoryNoteDao();
        List<HistoryNote> historyNotes = historyNoteDao.queryBuilder()
                .where(HistoryNoteDao.Properties.UpdateTime.le(QiniuUtils.getTime() - QiniuUtils.RECORDTOMEDIFF))
                .list();

        return historyNotes;
    }

    /**
     * Returns one page of snapshots in a contents ID that belong to the signed-in user or to no
     * one, newest first. startIndex is a row offset, so (20, 10) gives rows 21 to 30. Returns null
     * when no user is signed in or the user has no row.
     */
    public List<HistoryNote> getHistoryNotes(int startIndex, int limit,
                                             long contentsid) {
        isHistoryNoteDao();
        List<HistoryNote> historyNotes = null;
        if (UserContants.userBean != null) {
            User user = findUser(UserContants.userBean.getUnionid());
            if (user != null) {
                // greenDAO joins the where and whereOr conditions with AND, so the contents filter
                // applies to every branch of the OR.
                QueryBuilder queryBuilder = historyNoteDao.queryBuilder()
                        .where(HistoryNoteDao.Properties.ContentsId
                                .eq(contentsid))
                        .whereOr(HistoryNoteDao.Properties.User.eq(user.getId()), HistoryNoteDao.Properties.User.isNull(), HistoryNoteDao.Properties.User.eq(0));

                queryBuilder.orderDesc(HistoryNoteDao.Properties.UpdateTime);

                queryBuilder.offset(startIndex).limit(limit);

                historyNotes = queryBuilder.list();
            }
        }
        return historyNotes;
    }

    /**
     * Matches the description of the signed-in user's notes in contents cid with a pattern that
     * allows any characters between the typed ones. Returns null for empty input or when there is
     * no user.
     */
    public List<Note> searchNotes(String val, long cid) {
        isNoteDao();

        List<Note> notes = null;
        if (!StringUtils.isEmpty(val) && UserContants.userBean != null) {
            User user = findUser(UserContants.userBean.getUnionid());
            if (user != null) {
                QueryBuilder queryBuilder = noteDao
                        .queryBuilder().where(NoteDao.Properties.ContentsId.eq(cid), NoteDao.Properties.User.eq(user.getId()),
                                NoteDao.Properties.Desc.like(getLikeStr(val)));
                notes = queryBuilder.list();
            }
        }
        return notes;
    }

    /**
     * Builds a subsequence LIKE pattern: 'abc' becomes '%a%b%c%', which also matches 'a1b2c'.
     * Characters are taken one UTF-16 unit at a time, and a % or _ inside the keyword keeps its
     * LIKE meaning. Empty input yields an empty string.
     */
    private String getLikeStr(String keyWord) {
        String likeStr = "";
        if (!StringUtils.isEmpty(keyWord)) {
            int count = keyWord.length();
            for (int i = 0; i < count; i++) {
                likeStr += "%" + keyWord.substring(i, i + 1);
            }
            likeStr += "%";
        }

        return likeStr;
    }

    // 删除所有搜索记录
    public void delAllSearchRecord() {
        // Deletes only the signed-in user's records, directly in SQL.
        isSearchRecordDao();
        if (UserContants.userBean != null) {
            User user = findUser(UserContants.userBean.getUnionid());
            if (user != null)
                searchRecordDao.queryBuilder()
                        .where(SearchRecordDao.Properties.UserId.eq(user.getId()))
                        .buildDelete()
                        .executeDeleteWithoutDetachingEntities();
        }
    }

    // 获取搜索记录
    public List<SearchRecord> getSearchRecord() {
        // Returns at most 15 records, newest first, and trims storage to them. Once 15 are found,
        // rows older than the 15th record's time are deleted. Rows with exactly that time survive,
        // so more than 15 can stay stored.
        isSearchRecordDao();
        List<SearchRecord> searchRecords = null;
        if (UserContants.userBean != null) {
            User user = findUser(UserContants.userBean.getUnionid());
            if (user != null) {
                searchRecords = searchRecordDao.queryBuilder()
                        .where(SearchRecordDao.Properties.UserId.eq(user.getId()))
                        .orderDesc(SearchRecordDao.Properties.CreateTime).limit(15).list();
                if (searchRecords.size() >= 15) {
                    searchRecordDao.queryBuilder()
                            .where(SearchRecordDao.Properties.UserId.eq(user.getId()), SearchRecordDao.Properties.CreateTime.lt(searchRecords.get(searchRecords.size() - 1).getCreateTime()))
                            .buildDelete()
                            .executeDeleteWithoutDetachingEntities();
                }
            }
        }
        return searchRecords;
    }

    // 添加搜索关键词
    public SearchRecord addSearckKeyWord(String keyWord) {
        // Inserts a new keyword, or refreshes the time of the user's existing identical keyword,
        // so a repeated search moves to the top without a duplicate row. Returns null for empty
        // input or when there is no user.
        isSearchRecordDao();
        if (!StringUtils.isEmpty(keyWord) && UserContants.userBean != null) {
            User user = findUser(UserContants.userBean.getUnionid());
            if (user != null) {
                SearchRecord searchRecord = findSearchRecord(keyWord, user.getId());
                if (searchRecord == null) {
                    searchRecord = new SearchRecord();
                    searchRecord.setCreateTime(QiniuUtils.getTime());
                    searchRecord.setKeyWord(keyWord);
                    searchRecord.setUserId(user.getId());

                    searchRecordDao.insert(searchRecord);
                } else {
                    searchRecord.setCreateTime(QiniuUtils.getTime());
                    searchRecordDao.update(searchRecord);
                }

                return searchRecord;
            }
        }

        return null;
    }

    private SearchRecord findSearchRecord(String keyWord, long userId) {
        isSearchRecordDao();
        return searchRecordDao.queryBuilder()
                .where(SearchRecordDao.Properties.KeyWord.eq(keyWord), SearchRecordDao.Properties.UserId.eq(userId))
                .limit(1).unique();
    }

    // 删除单个搜索记录
    public void delSearchRecord(long id) {
        // The delete requires both the record ID and the signed-in user's ID, so another user's
        // record with that ID is left alone.
        isSearchRecordDao();
        if (UserContants.userBean != null) {
            User user = findUser(UserContants.userBean.getUnionid());
            if (user != null)
                searchRecordDao.queryBuilder()
                        .where(SearchRecordDao.Properties.UserId.eq(user.getId()), SearchRecordDao.Properties.Id.eq(id))
                        .buildDelete()
                        .executeDeleteWithoutDetachingEntities();
        }
    }

    /**
     * Returns the first note that uses this file row, or null.
     */
    public Note findNoteByFile(long fid) {
        isNoteDao();
        Note note = noteDao.queryBuilder()
                .where(NoteDao.Properties.File.eq(fid))
                .limit(1).unique();
        return note;
    }


    /***
     * 描述：将笔记添加到中间
     */
    public Note setMiddenContents(NoteEventModel noteModel) {
        // Finds the note by local ID, or else by sync ID, and moves it and its snapshots to
        // contents 2 with a fresh update time. A positive local ID takes priority even when no
        // note matches it. Returns the note, or null.
        isNoteDao();
        Note note = null;
        if (noteModel.localNoteId > 0) {
            note = findNote(noteModel.localNoteId);
            if (note != null) {
                setNoteContents(note, 2, QiniuUtils.getTime());
                setHistoryNoteContentIdbyLocalId(note.getId(), 2);
            }
        } else if (noteModel.syncId > 0) {
            note = findSyncNote(noteModel.syncId);
            if (note != null) {
                setNoteContents(note, 2, QiniuUtils.getTime());
                setHistoryNoteContentIdbyLocalId(note.getId(), 2);
            }
        }

        return note;
    }

    /**
     * Looks a note up by primary key; returns null when it is missing.
     */
    public Note findNote(long nid) {
        isNoteDao();
        Note note = noteDao.queryBuilder()
                .where(NoteDao.Properties.Id.eq(nid))
                .limit(1).unique();

        return note;
    }

    // 修改笔记所属的contentsId
    public void setNoteContents(Note note, long contentsId, long updateTime) {
        // The update time is taken from the caller, so a move can keep or set any time it is
        // given.
        if (note != null) {
            isNoteDao();
            note.setContentsId(contentsId);
            // 更新修改时间
            note.setUpdateTime(updateTime);
            noteDao.update(note);
        }
    }

    // 设置笔记分享状态
    public void setNoteSee(Note note, int see) {
        // Stores the given see value as it is, with no range check.
        if (note != null) {
            isNoteDao();
            note.setSee(see);
            noteDao.update(note);
        }
    }

    /**
     * Restores a snapshot's content into an existing note. HTML and description are always
     * restored; the title only when it was not set by hand. A note in contents 2 goes back to 1.
     * Note and file become unsynced, and image links are recreated for keys no note links. The
     * finally block clears the static sync markers even when a step fails, so the next save treats
     * the file as not uploaded.
     */
    public void recoveryNote(HistoryNote historyNote, Note note) {
        if (historyNote != null && note != null) {
            isNoteDao();
            isFilesDao();

            try {
                note.setHtml(historyNote.getHtml());
                note.setDesc(historyNote.getDesc());
                if (note.getTitleStatus() == 0) {
                    note.setTitle(historyNote.getTitle());
                }
                note.setSyncStatus(0);// 0未同步 1已经同步
                note.setUpdateTime(QiniuUtils.getTime());// 更新时间为修改时间

                if (note.getContentsId() == 2) {
                    note.setContentsId(1l);
                }

                noteDao.update(note);

                if (note.getFiles() != null && note.getFiles().getSyncStatus() == 1) {
                    note.getFiles().setSyncStatus(0);
                    filesDao.update(note.getFiles());
                }

                List<HistoryNoteImages> historyNoteImages = historyNote.getNoteImages();
                if (historyNoteImages != null && historyNoteImages.size() > 0) {
                    int count = historyNoteImages.size();
                    for (int i = 0; i < count; i++) {
                        NoteImages noteImages = findNoteImages(historyNoteImages.get(i).getKey());
                        if (noteImages == null) {
                            delRecordImages(historyNoteImages.get(i).getKey());

                            Images remoteImages = null, localImages = null;
                            if (historyNoteImages.get(i).getImage() != null) {
                                remoteImages = addImages(historyNoteImages.get(i).getImage().getImgUrl(), historyNoteImages.get(i).getImage().getImgSize());
                            }

                            if (historyNoteImages.get(i).getLocalImage() != null) {
                                localImages = addImages(historyNoteImages.get(i).getLocalImage().getImgUrl(), 0);
                            }

                            addNoteImages(historyNoteImages.get(i).getKey(), localImages, remoteImages, note);
                        }
                    }
                }
            } finally {
                recordSyncFile = 0;
                recordHtml = "";
            }
        }
    }


    /**
     * Looks a snapshot up by its own ID, not by local note ID.
     */
    public HistoryNote findHistoryNote(long id) {
        isHistoryNoteDao();
        HistoryNote historyNote = historyNoteDao.queryBuilder()
                .where(HistoryNoteDao.Properties.Id.eq(id))
                .limit(1).unique();
        return historyNote;
    }

    /**
     * Returns all snapshots of one local note, newest first; the list is empty when there are
     * none.
     */
    public List<HistoryNote> getHistoryNotes(long id) {
        isHistoryNoteDao();
        List<HistoryNote> historyNotes = historyNoteDao.queryBuilder()
                .where(HistoryNoteDao.Properties.LocalId.eq(id))
                .orderDesc(HistoryNoteDao.Properties.UpdateTime)
                .list();
        return historyNotes;
    }

    /**
     * Works like getUserNoSynctNotes, but for one contents ID, only the user's own notes, and
     * ordered newest first. Returns null without a signed-in user.
     */
    public List<Note> getUserNoSyncNotes(long cid) {
        List<Note> notes = null;

        if (UserContants.userBean != null) {
            isNoteDao();

            User user = findUser(UserContants.userBean.getUnionid());
            if (user != null) {
                notes = noteDao.queryBuilder()
                        .where(NoteDao.Properties.User.eq(user.getId()), NoteDao.Properties.ContentsId.eq(cid))
                        .orderDesc(NoteDao.Properties.UpdateTime)
                        .list();

                if (notes != null) {
                    int count = notes.size();
                    for (int j = 0; j < count; j++) {
                        if (notes.get(j).getSyncStatus() == 1) {
                            if (notes.get(j).getFiles() != null && notes.get(j).getFiles().getSyncStatus() == 1) {
                                notes.remove(j);
                                j -= 1;
                                count -= 1;
                            }
                        }
                    }
                }
            }
        }

        return notes;
    }

    // 同步本地笔记操作
    public long syncLocal(Note note, ChapterBean chapterBean, String html) {
        // Writes a server chapter into local storage. Without a given note, it finds one through
        // the chapter's file URL, creating the file row if absent and an empty note if no note
        // uses the file. Fields are overwritten from the chapter, missing image links are added,
        // and the cover is taken from the first image tag. Returns the local note ID.
        isNoteDao();
        if (note == null) {
            Files filesObj = findFile(chapterBean.getFile().getFileUrl());
            if (filesObj != null) {
                note = findNoteByFile(filesObj.getId());
            } else {
                filesObj = addFiles(chapterBean.getFile().getFileUrl());
            }

            if (note == null) {
                note = new Note();
                // Inserted first so the note has an ID before image links point to it.
                noteDao.insert(note);
            }
            note.setFile(filesObj.getId());
        }

        if (UserContants.userBean != null) {
            // The owner is only filled in when missing; an existing owner is never replaced.
            if (note.getUserInfo() == null) {
                User user = findUser(UserContants.userBean.getUnionid());
                if (user != null) {
                    note.setUser(user.getId());
                }
            }
        }

        note.setTitle(chapterBean.getTitle());
        note.setUpdateTime(TimeUtils.dateToTimestamp(chapterBean
                .getUpdateTime()));
        note.setHtml(html);
        note.setDesc(HtmlStr.HtmlToStr(html).trim());
        note.setSyncId(chapterBean.getId());
        note.setTitleStatus(chapterBean.getTitleStatus());
        note.setSee(chapterBean.getSee());
        note.setContentsId(chapterBean.getContentsId());
        noteDao.update(note);

        long nid = note.getId();

        List<ChapterImagesBean> chapterImages = chapterBean.getImgs();
        if (chapterImages != null && chapterImages.size() > 0) {
            int count = chapterImages.size();
            for (int i = 0; i < count; i++) {// 同步图片

                if (chapterImages.get(i).getImg() != null) {
                    // The chapter's image URL serves as the key, while the stored image URL is the
                    // base URL followed by that key.
                    NoteImages noteImages = findNoteImages(chapterImages.get(i).getImg().getImgUrl());

                    if (noteImages == null) {
                        Images images = addImages(chapterImages.get(i).getImg().getBase_url().getBaseUrl()
                                + chapterImages.get(i).getImg().getImgUrl(), chapterImages.get(i).getImg().getImgSize());

                        addNoteImages(chapterImages.get(i).getImg().getImgUrl(), null, images, note);
                    }
                }
            }

        }

        if (html.indexOf("<img") > -1) {
            if (html.indexOf("img-") > -1) {
                //解析图片
                String key = "";
                // Reads the key of the first img tag. After '<img' it finds 'id', then 'img-', and
                // reads up to the next double quote. For example, '<img id="img-k1" ...' gives
                // 'k1'. Later images are not considered.
                int start = html.indexOf("<img") + 4;
                int end = 0;

                start = html.indexOf("id", start) + 2;
                start = html.indexOf("img-", start) + 4;
                end = html.indexOf("\"", start);
                key = html.substring(start, end);

                if (!StringUtils.isEmpty(key)) {
                    NoteImages noteImages = findNoteImages(key);
                    if (noteImages != null) {
                        note.setImg(noteImages.getId());
                    }
                }
            }
        }

        // With the fixed address in the file base URL, the note stays at status 0 and both markers
        // are cleared. Any other base marks the note synced and stores this HTML in recordHtml,
        // which later lets saveNote skip uploading unchanged content.
        if (chapterBean.getFile().getBase_url().getBaseUrl().indexOf("http://api.notes.example/") > -1) {//等待同步
            note.setSyncStatus(0);
            recordSyncFile = 0;
            recordHtml = "";
        } else {
            note.setSyncStatus(1);
            recordSyncFile = 1;
            recordHtml = html;
        }

        noteDao.update(note);

        return nid;
    }

    /**
     * Returns the first file row with this exact URL, or null.
     */
    public Files findFile(String fileUrl) {
        isFilesDao();
        Files files = filesDao.queryBuilder()
                .where(FilesDao.Properties.FileUrl.eq(fileUrl))
                .limit(1).unique();
        return files;
    }

    /**
     * Overwrites the sync ID unconditionally, unlike updateSyncNode, which only fills it in when
     * missing.
     */
    public void setNoteSyncId(Note note, long syncId) {
        if (note != null) {
            isNoteDao();
            note.setSyncId(syncId);
            noteDao.update(note);
        }
    }

    // 设置同步状态
    public void updateSyncStatus(Note note) {
        // Marks the note synced. Its file row is marked synced only when recordSyncFile is 1,
        // meaning an upload was confirmed after the markers were last reset.
        if (note != null) {
            isNoteDao();
            isFilesDao();

            note.setSyncStatus(1);
            noteDao.update(note);

            if (recordSyncFile == 1) {
                if (note.getFiles() != null && note.getFiles().getSyncStatus() == 0) {
                    note.getFiles().setSyncStatus(1);
                    filesDao.update(note.getFiles());
                }
            }
        }
    }

    //修改同步内容
    public void updateSyncNode(Note note, long syncId) {
        // Runs after a successful sync. It stamps the time, adopts syncId only if the note has
        // none yet, marks the note synced, records its HTML as the baseline, and writes the sync
        // ID to its snapshots. A syncId of 0 changes no IDs.
        if (note != null) {
            isNoteDao();

            note.setUpdateTime(QiniuUtils.getTime());

            if (syncId > 0 && note.getSyncId() <= 0) {
                note.setSyncId(syncId);
            }

            note.setSyncStatus(1);
            noteDao.update(note);

            recordHtml = note.getHtml();

            if (syncId > 0) {
                setHistoryNoteSyncId(note.getId(), syncId);
            }
        }
    }

    /**
     * Same as giveUp(Note), but the note is looked up by the event's local ID. Nothing happens for
     * ID 0 or a missing note.
     */
    public void giveUp(NoteEventModel event) {
        if (event.localNoteId > 0) {
            Note note = findNote(event.localNoteId);
            if (note != null) {
                if (note.getUserInfo() == null) {
                    String html = note.getHtml();

                    String content = HtmlStr.HtmlToStr(html);
                    if (!StringUtils.isEmpty(content) || html.indexOf("<img") > -1) {
                        saveHistoryNote(note);
                    }

                    deleteNote(note);
                }
            }
        }
    }

    //删除笔记
    public void deleteNote(Note note) {
        // Deletes the note with all its image links and rows, clearing the cover reference first.
        // Keys a snapshot still uses get a kept-image record. The rest are collected into a comma
        // list such as 'a,b' and passed to delQiniuImgs in finally, so keys gathered before a
        // failure are still removed remotely.
        if (note != null) {
            isNoteDao();

            String delImgsKey = "";
            try {
                List<NoteImages> noteImages = note.getNoteImages();

                if (note.getNoteImage() != null) {
                    note.setImg(0L);
                    noteDao.update(note);
                }

                if (noteImages != null && noteImages.size() > 0) {
                    int count = noteImages.size();

                    for (int i = 0; i < count; i++) {
                        HistoryNoteImages historyNoteImages = findHistoryNoteImages(noteImages.get(i).getKey());
                        if (historyNoteImages == null) {
                            delImgsKey += noteImages.get(i).getKey() + ",";
                        } else {
                            addRecordImages(noteImages.get(i).getKey());
                        }

                        delNoteImages(noteImages.get(i));
                    }

                    // Drops the trailing comma: 'a,b,' becomes 'a,b'.
                    if (!StringUtils.isEmpty(delImgsKey))
                        delImgsKey = delImgsKey.substring(0, delImgsKey.length() - 1);
                }

                noteDao.delete(note);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                delQiniuImgs(delImgsKey);
            }
        }
    }

    // 添加已删除图片的记录
    private void addRecordImages(String key) {
        // Stored with status 0, so getNoSyncRecordImages returns it until setSyncRecordImages
        // marks all pending rows.
        isHistoryRecordImagesDao();
        HistoryRecordImage historyRecordImage = new HistoryRecordImage();
        historyRecordImage.setCreateTime(QiniuUtils.getTime());
        historyRecordImage.setKey(key);
        historyRecordImage.setSyncStatus(0);

        historyRecordImageDao.insert(historyRecordImage);
    }

    /**
     * Deletes the link and then both image rows it references. The image entities are reached
     * through the link object, whose references still hold their IDs after the link row is gone.
     */
    public void delNoteImages(NoteImages noteImages) {
        if (noteImages != null) {
            isNoteImagesDao();
            isImagesDao();

            noteImagesDao.delete(noteImages);

            if (noteImages.getLocalImage() != null) {
                imagesDao.delete(noteImages.getLocalImage());
            }

            if (noteImages.getImage() != null) {
                imagesDao.delete(noteImages.getImage());
            }
        }
    }

    //删除在七牛上的图片
    public void delQiniuImgs(final String delImgsKeys) {
        // Deletes the keys on a new thread so the caller does not wait on the network; empty input
        // does nothing. A null result stores the whole list as one failure of type 1. Otherwise
        // each status is matched by index to its key, and keys whose code is neither 200 nor 612
        // are stored. For example, 'a,b' with codes 200 and 599 stores 'b'. Credentials and bucket
        // come from the static token bean.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!StringUtils.isEmpty(delImgsKeys)) {
                    String[] keys = delImgsKeys.split(",");
                    BatchStatus[] bathStatus = QiniuUtils.delFiles(UserContants.qiniuTokenBean.getData().getAsKey().getAccessKey(),
                            UserContants.qiniuTokenBean.getData().getAsKey().getSecretKey(),
                            UserContants.qiniuTokenBean.getData().getImg().getBucket(), keys);

                    if (bathStatus == null) {//删除七牛失败，添加到删除数据库
                        addQiniuFiles(delImgsKeys, 1);
                    } else {
                        int count = bathStatus.length;
                        String failKeys = "";

                        for (int i = 0; i < count; i++) {
                            if (bathStatus[i].code != 200 && bathStatus[i].code != 612) {
                                failKeys += keys[i] + ",";
                            }
                        }

                        Log.e("service", "七牛删除");
                        if (!StringUtils.isEmpty(failKeys)) {
                            failKeys = failKeys.substring(0, failKeys.length() - 1);
                            addQiniuFiles(failKeys, 1);//删除七牛失败，添加到删除数据库
                        }
                    }
                }
            }
        }).start();
    }

    // 添加七牛操作失败记录
    private void addQiniuFiles(String key, int type) {
        // key may hold several comma-joined keys; getQiniuFails and delQiniuFails select these
        // rows by type.
        isQiniuFailDao();
        QiniuFail qiniuFail = new QiniuFail();
        qiniuFail.setFiles(key);
        qiniuFail.setType(type);
        qiniuFailDao.insert(qiniuFail);
    }

    /**
     * A positive local ID takes priority; otherwise the sync ID finds the note. A missing note
     * passes null, and the snapshot call then does nothing.
     */
    public void saveHistoryNote(long nid, long syncId) {
        Note note = null;
        if (nid > 0) {
            note = findNote(nid);
        } else {
            note = findSyncNote(syncId);
        }

        saveHistoryNote(note);
    }

    // 保存笔记
    public void saveNote(NoteEventModel event, Context context) {
        // Entry point for editor saves. HTML with text or an img tag is saved. Then, when leaving
        // or saving explicitly with an owned note, the note file is uploaded if the HTML differs
        // from the synced baseline or the upload was never confirmed. For empty content, leaving
        // deletes a note that was never synced; otherwise the empty content is saved.
        if (event.localNoteId > 0) {
            Note note = findNote(event.localNoteId);
            if (note != null) {
                if (StringUtils.isEmpty(event.html)) {
                    event.html = "";
                }

                String content = HtmlStr.HtmlToStr(event.html);
                if (!StringUtils.isEmpty(content) || event.html.indexOf("<img") > -1) {
                    saveNote(note, event);

                    if (event.goBack == 1 || event.goSave == 1) {
                        if (note.getUserInfo() != null) {//登陆后保存和编辑之前不一样
                            String noBrHtml = HtmlStr.HtmlToNoBr(event.html);
                            String noBrRecordHtml = HtmlStr.HtmlToNoBr(recordHtml);
                            if (!noBrHtml.equals(noBrRecordHtml) || recordSyncFile == 0) {//内容有变或者文件未同步时上传文件
                                // Reset before uploading, so the file counts as unconfirmed until
                                // updateNoteFile(QiniuEventMsg) sets the marker back to 1.
                                recordSyncFile = 0;

                                QiniuUpload.UploadFile(context, note.getFiles().getFileUrl());
                            }
                        }
                    }
                } else {
                    if (event.goBack == 1 && note.getSyncId() == 0) {
                        deleteNote(note);
                    } else {
                        saveNote(note, event);
                    }
                }
            }
        }
    }

    //保存内容和刪除不用图片
    private void saveNote(Note note, NoteEventModel event) {
        // Writes the HTML, the plain-text description, a derived title unless set by hand, the
        // cover from the first image key, and the owner if missing. Each link whose 'img-' key is
        // gone from the HTML is deleted only when goBack is 1, handled as in deleteNote. A link
        // still present with only a local copy triggers an upload event. The finally block removes
        // remote keys and rewrites the note file.
        if (note != null) {
            isNoteDao();

            String delImgsKey = "";

            try {
                note.setUpdateTime(QiniuUtils.getTime());// 更新时间为修改时间
                note.setHtml(event.html);
                String content = HtmlStr.HtmlToStr(event.html);

                note.setDesc(content);
                if (note.getTitleStatus() == 0) {
                    note.setTitle(getTitle(content, event.html));
                }

                if (event.goUserLeave == 1) {//设为0,下次进入笔记查询到内容有变则同步
                    note.setSyncStatus(0);
                }

                boolean coverFound = false;

                if (event.html.indexOf("<img") > -1) {
                    if (event.html.indexOf("img-") > -1) {

                        //解析图片
                        String key = "";
                        // Same first-image key parse as in syncLocal: the text between 'img-' and
                        // the next double quote after the first '<img'.
                        int start = event.html.indexOf("<img") + 4;
                        int end = 0;

                        start = event.html.indexOf("id", start) + 2;

                        start = event.html.indexOf("img-", start) + 4;
                        end = event.html.indexOf("\"", start);
                        key = event.html.substring(start, end);

                        if (!StringUtils.isEmpty(key)) {
                            NoteImages noteImages = findNoteImages(key);
                            if (noteImages != null) {
                                coverFound = true;
                                note.setImg(noteImages.getId());
                            }
                        }
                    }
                }

                // When there is no image tag, no key, or no link for the first key, the cover is
                // cleared to 0.
                if (!coverFound) {
                    note.setImg(0l);
                }

                if (note.getUserInfo() == null && UserContants.userBean != null) {
                    User user = findUser(UserContants.userBean.getUnionid());
                    if (user != null) {
                        note.setUser(user.getId());
                    }
                }

                noteDao.update(note);

                List<NoteImages> noteImages = note.getNoteImages();
                if (noteImages != null && noteImages.size() > 0) {
                    int count = noteImages.size();

                    for (int i = 0; i < count; i++) {
                        // This is a plain substring test, so key 'ab' also counts as present when
                        // 'img-abc' appears in the HTML.
                        if (event.html.indexOf("img-" + noteImages.get(i).getKey()) < 0) {
                            if (event.goBack == 1) {
                                HistoryNoteImages historyNoteImages = findHistoryNoteImages(noteImages.get(i).getKey());
                                if (historyNoteImages == null) {
                                    delImgsKey += noteImages.get(i).getKey() + ",";
                                } else {
                                    addRecordImages(noteImages.get(i).getKey());
                                }

                                delNoteImages(noteImages.get(i));
                            }
                        } else {
                            //如果键对应的本地路径存在，图片没有上传七牛则上传到七牛
                            if (noteImages.get(i).getImage() == null && noteImages.get(i).getLocalImage() != null) {
                                NoteEventModel eventModel = new NoteEventModel();
                                eventModel.type = NoteUtils.UPLOADIMG;
                                eventModel.imgKey = noteImages.get(i).getKey();
                                eventModel.localPath = noteImages.get(i).getLocalImage().getImgUrl();

                                // Asks subscribers of the default EventBus to upload the local
                                // file under this key.
                                EventBus.getDefault().post(eventModel);
                            }
                        }
                    }

                    if (!StringUtils.isEmpty(delImgsKey))
                        delImgsKey = delImgsKey.substring(0, delImgsKey.length() - 1);
                    // The entity caches its image list; later readers must not see the deleted rows.
                    note.resetNoteImages();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                delQiniuImgs(delImgsKey);

                // Runs even after a failure, so the note file matches whatever HTML is on the
                // entity at that point.
                saveQiniuFile(note);
            }
        }
    }

    /**
     * Builds the title for notes whose title is not fixed: the first 50 characters of the text, so
     * a 120-character text gives characters 0 to 49. With no text, it returns one placeholder for
     * an image note and another for a plain note.
     */
    private static String getTitle(String content, String html) {
        if (StringUtils.isEmpty(content)) {
            if (html.indexOf("<img") > -1) {
                if (html.indexOf("img-") > -1) {
                    return "[图片]";
                }
            }

            return "[简签]";
        } else {
            int length = content.length();
            return content.substring(0, length > 50 ? 50 : length);
        }
    }

    // 将本地图片地址替换为七牛地址后写入笔记文件
    private void saveQiniuFile(Note note) {
        // Replaces each local image path in the HTML with the public URL for its key plus the
        // '?imageView/2/w/750' query. The result is wrapped in a WlBean and written as JSON over
        // the note file under EditUtils.getFilePath. The note's stored HTML is left unchanged.
        if (note.getFiles() == null) {
            return; // a note without a file row has no file to write
        }
        String path = EditUtils.getFilePath() + note.getFiles().getFileUrl();

        String html = note.getHtml();
        List<NoteImages> noteImages = note.getNoteImages();
        // Assumes the note has an image list; an empty list writes the html
        // unchanged.
        int count = noteImages.size();
        for (int i = 0; i < count; i++) {
            if (noteImages.get(i).getLocalImage() != null) {
                // String.replace swaps every occurrence of the path, for example '/sd/a.jpg'
                // becomes the base URL, then the key, then the query.
                html = html.replace(noteImages.get(i).getLocalImage().getImgUrl(), UserContants.qiniuTokenBean.getData().getImg().getUrl()
                        + noteImages.get(i).getKey() + "?imageView/2/w/750");
            }
        }

        WlBean wlBean = new WlBean();
        wlBean.setHtml(html);
        Gson gson = new Gson();

        FileUtils.writeFile(path, gson.toJson(wlBean), false);
    }

    // 校验笔记封面图片并清理不再使用的图片
    public void testingNote(Note note) {
        // Re-derives the cover from the note's current HTML. It then deletes every link whose key
        // the HTML no longer contains, regardless of how editing ended, and finishes with remote
        // cleanup and a file rewrite as saveNote does. The cover falls back to 0 when no link
        // matches.
        if (note != null) {
            isNoteDao();

            String delImgsKey = "";
            try {
                boolean coverFound = false;
                long imgid = 0;

                if (note.getHtml().indexOf("<img") > -1) {
                    if (note.getHtml().indexOf("img-") > -1) {
                        //解析图片
                        String key = "";
                        int start = note.getHtml().indexOf("<img") + 4;
                        int end = 0;

                        start = note.getHtml().indexOf("id", start) + 2;
                        start = note.getHtml().indexOf("img-", start) + 4;
                        end = note.getHtml().indexOf("\"", start);
                        key = note.getHtml().substring(start, end);

                        if (!StringUtils.isEmpty(key)) {
                            NoteImages noteImages = findNoteImages(key);
                            if (noteImages != null) {
                                coverFound = true;
                                note.setImg(noteImages.getId());
                                // Also sets the cached cover entity, so code holding this note
                                // object sees the new cover.
                                note.setNoteImage(noteImages);
                            }
                        }

                        noteDao.update(note);
                    }
                }

                if (!coverFound) {
                    note.setImg(imgid);
                    noteDao.update(note);
                }

                List<NoteImages> noteImages = note.getNoteImages();
                if (noteImages != null && noteImages.size() > 0) {
                    int count = noteImages.size();

                    for (int i = 0; i < count; i++) {
                        if (note.getHtml().indexOf("img-" + noteImages.get(i).getKey()) < 0) {
                            HistoryNoteImages historyNoteImages = findHistoryNoteImages(noteImages.get(i).getKey());
                            if (historyNoteImages == null) {
                                delImgsKey += noteImages.get(i).getKey() + ",";
                            } else {
                                addRecordImages(noteImages.get(i).getKey());
                            }

                            delNoteImages(noteImages.get(i));
                        }
                    }

                    if (!StringUtils.isEmpty(delImgsKey))
                        delImgsKey = delImgsKey.substring(0, delImgsKey.length() - 1);
                    // The entity caches its image list; later readers must not see the deleted rows.
                    note.resetNoteImages();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                delQiniuImgs(delImgsKey);

                saveQiniuFile(note);
            }
        }
    }

    /**
     * Clears the snapshot's cover, deletes its links and copied image rows, then deletes the
     * snapshot itself. No remote image is deleted here. Errors are printed and swallowed.
     */
    public void deleteHistoryNote(HistoryNote historyNote) {
        if (historyNote != null) {
            isHistoryNoteDao();

            try {
                List<HistoryNoteImages> historyNoteImages = historyNote
                        .getNoteImages();

                if (historyNote.getNoteImage() != null) {
                    historyNote.setImg(0L);
                    historyNoteDao.update(historyNote);
                }

                if (historyNoteImages != null && historyNoteImages.size() > 0) {
                    int count = historyNoteImages.size();
                    for (int i = 0; i < count; i++) {
                        delHistoryNoteImages(historyNoteImages.get(i));
                    }
                }

                historyNoteDao.delete(historyNote);
                Log.e("service", "goDelHistoryNote");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 删除相应的图片
    public void delHistoryNoteImages(HistoryNoteImages noteImages) {
        // Only the snapshot's own image copies are removed; the live note's image rows are
        // separate and stay.
        if (noteImages != null) {
            isHistoryNoteImagesDao();
            isHistoryImagesDao();

            historyNoteImagesDao.delete(noteImages);

            if (noteImages.getLocalImage() != null) {
                historyImagesDao.delete(noteImages.getLocalImage());
            }

            if (noteImages.getImage() != null) {
                historyImagesDao.delete(noteImages.getImage());
            }
        }
    }

    /**
     * Returns the stored failures of one type; each row may hold several comma-joined keys.
     */
    public List<QiniuFail> getQiniuFails(int type) {
        isQiniuFailDao();

        List<QiniuFail> qiniuFails = qiniuFailDao.queryBuilder()
                .where(QiniuFailDao.Properties.Type.eq(type))
                .list();

        return qiniuFails;
    }

    //执行删除七牛失败的记录
    public void delQiniuFails(int type) {
        // Deletes every failure record of the type in one SQL statement.
        isQiniuFailDao();

        qiniuFailDao.queryBuilder()
                .where(QiniuFailDao.Properties.Type.eq(type))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    //删除笔记图片，历史记录仍在使用则记录下来，否则删除七牛上的图片
    public void delNoteImg(NoteEventModel event) {

        // Removes one image from a note. It clears the cover if the key matches, deletes the link
        // and image rows for the key, then deletes the key remotely unless a snapshot still uses
        // it, in which case a kept-image record is stored. Returns early when the note is missing.
        if (!StringUtils.isEmpty(event.imgKey)) {
            Note note = findNote(event.localNoteId);
            if (note == null) {
                return;
            }
            if (note.getNoteImage() != null && note.getNoteImage().getKey().equals(event.imgKey)) {
                note.setImg(0L);
                noteDao.update(note);
            }

            delNoteImages(findNoteImages(event.imgKey));

            // 记录已经删除的图片
            HistoryNoteImages historyNoteImages = findHistoryNoteImages(event.imgKey);
            if (historyNoteImages == null) {
                delQiniuImgs(event.imgKey);
            } else {
                addRecordImages(event.imgKey);
            }
        }
    }

    //删除一个月前的记录
    public void delRecordImages() {
        // Removes kept-image records created before now minus RECORDTOMEDIFF. getMonthRecordImages
        // returns the same set, so reading it first lets a caller act on those keys before they
        // are deleted.
        isHistoryRecordImagesDao();

        historyRecordImageDao.queryBuilder()
                .where(HistoryRecordImageDao.Properties.CreateTime.lt(QiniuUtils.getTime() - QiniuUtils.RECORDTOMEDIFF))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * Loads every kept-image record, whatever its status.
     */
    public List<HistoryRecordImage> getRecordImages() {
        isHistoryRecordImagesDao();
        List<HistoryRecordImage> historyRecordImages = historyRecordImageDao.loadAll();
        return historyRecordImages;
    }

    /**
     * Returns the records still at status 0, which setSyncRecordImages later sets to 1.
     */
    public List<HistoryRecordImage> getNoSyncRecordImages() {
        isHistoryRecordImagesDao();
        List<HistoryRecordImage> historyRecordImages = historyRecordImageDao.queryBuilder()
                .where(HistoryRecordImageDao.Properties.SyncStatus.eq(0))
                .list();
        return historyRecordImages;
    }

    // 设置记录同步成功
    public void setSyncRecordImages() {
        // Sets every pending record to 1 in one SQL update, then detaches cached records so later
        // loads see the change.
        db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("syncStatus", 1);
        db.update("HistoryRecordImage", values, "syncStatus = ?", new String[]{String.valueOf(0)});
        isHistoryRecordImagesDao();
        historyRecordImageDao.detachAll();
    }

    // 一个月过期的图片记录
    public List<HistoryRecordImage> getMonthRecordImages() {
        // Uses the same cutoff as delRecordImages, so both methods cover the same rows at a given
        // moment.
        isHistoryRecordImagesDao();
        List<HistoryRecordImage> historyRecordImages = historyRecordImageDao.queryBuilder()
                .where(HistoryRecordImageDao.Properties.CreateTime.lt(QiniuUtils.getTime() - QiniuUtils.RECORDTOMEDIFF))
                .list();
        return historyRecordImages;
    }

    // 更新上传成功的图片
    public void updateNoteImg(QiniuEventMsg event) {
        // After an upload completes, gives the key's link a remote image: a new row with the base
        // URL followed by the key, and the uploaded size. A link that already has a remote image
        // is left unchanged, so repeated events add nothing.
        isNoteImagesDao();

        if (!StringUtils.isEmpty(event.key)) {
            NoteImages noteImages = findNoteImages(event.key);
            if (noteImages != null && noteImages.getImage() == null) {
                Images image = addImages(UserContants.qiniuTokenBean.getData().getImg().getUrl() + event.key, event.info.totalSize);
                noteImages.setImg(image.getId());
                noteImagesDao.update(noteImages);
            }
        }
    }

    // 修改文件地址上的状态
    public void updateNoteFile(String fileUrl) {
        // Marks the file row synced without touching recordSyncFile, unlike the event overload.
        isFilesDao();

        if (!StringUtils.isEmpty(fileUrl)) {
            Files files = findFile(fileUrl);
            if (files != null) {
                files.setSyncStatus(1);
                filesDao.update(files);
            }
        }
    }

    // 修改文件地址上的状态
    public void updateNoteFile(QiniuEventMsg event) {
        // The event key is the file URL. Setting recordSyncFile lets updateSyncStatus and saveNote
        // treat the file as uploaded.
        isFilesDao();
        if (!StringUtils.isEmpty(event.key)) {
            Files files = findFile(event.key);
            if (files != null) {
                files.setSyncStatus(1);
                filesDao.update(files);

                recordSyncFile = 1;
            }
        }
    }

    //新增加的图片重新关联到笔记
    public void addNoteImg(NoteEventModel event){
        // Links a newly stored local image to the note with no remote copy yet; the private
        // saveNote later posts an upload event for it.
        if (event.localNoteId > 0) {
            Note note = findNote(event.localNoteId);
            if (note != null) {
                if(!StringUtils.isEmpty(event.localPath) && !StringUtils.isEmpty(event.imgKey)){
                    Images images = addImages(event.localPath, 0);
                    addNoteImages(event.imgKey, images, null, note);
                }
            }
        }
    }

    //修改笔记，设为未同步
    public void updateNote(NoteEventModel event){
        // Stores edited HTML without image cleanup or a file rewrite. It marks both note and file
        // unsynced so the next sync sends both.
        isNoteDao();
        if (event.localNoteId > 0) {
            Note note = findNote(event.localNoteId);
            if (note != null) {
                if (StringUtils.isEmpty(event.html)) {
                    event.html = "";
                }

                note.setUpdateTime(QiniuUtils.getTime());// 更新时间为修改时间
                note.setHtml(event.html);
                note.setSyncStatus(0);

                String content = HtmlStr.HtmlToStr(event.html);

                note.setDesc(content);
                if (note.getTitleStatus() == 0) {
                    note.setTitle(getTitle(content, event.html));
                }
                noteDao.update(note);

                if (note.getFiles() != null && note.getFiles().getSyncStatus() == 1) {
                    isFilesDao();
                    note.getFiles().setSyncStatus(0);
                    filesDao.update(note.getFiles());
                }
            }
        }
    }

    /**
     * Removes every edit record in one call.
     */
    public void delEditImages() {
        isEditImageDao();
        editImageDao.deleteAll();
    }

    /**
     * Returns every edit record, whatever its status.
     */
    public List<EditImage> getEditImages() {
        isEditImageDao();
        List<EditImage> editImages = editImageDao.loadAll();
        return editImages;
    }

    /**
     * Each record starts at status 0.
     */
    public void addEditRecord(String record) {
        isEditImageDao();
        EditImage editImage = new EditImage();
        editImage.setRecord(record);
        editImage.setSyncStatus(0);
        editImageDao.insert(editImage);
    }

    /**
     * Returns any one note in the contents ID; a null result shows the ID holds no notes.
     */
    public Note findContentsNote(long cid) {
        isNoteDao();
        Note note = noteDao.queryBuilder()
                .where(NoteDao.Properties.ContentsId.eq(cid))
                .limit(1).unique();
        return note;
    }

    /**
     * Per contents ID, returns only the signed-in user's notes, unordered, and drops those whose
     * note and file are both synced. Returns null without a user.
     */
    public List<Note> getUserNoSynctNotes(long cid) {
        isNoteDao();
        List<Note> notes = null;
        if (UserContants.userBean != null) {
            User user = findUser(UserContants.userBean.getUnionid());
            if (user != null) {
                notes = noteDao.queryBuilder()
                        .where(NoteDao.Properties.User.eq(user.getId()), NoteDao.Properties.ContentsId.eq(cid))
                        .list();
                int count = notes.size();
                for (int j = 0; j < count; j++) {
                    if (notes.get(j).getSyncStatus() == 1) {//文件同步和笔记同步完成
                        if (notes.get(j).getFiles() != null && notes.get(j).getFiles().getSyncStatus() == 1) {
                            notes.remove(j);
                            j -= 1;
                            count -= 1;
                        }
                    }
                }
            }
        }
        return notes;
    }

    /**
     * 更新用户信息到数据库
     */
    public User updateUser(User user, String nickname, int sex, int platformCode){
        // A null user is returned as null and nothing is written.
        if(user != null){
            isUserDao();
            user.setNickname(nickname);
            user.setSex(sex);
            user.setType(platformCode);
            userDao.update(user);
        }
        return user;
    }

    /**
     * 添加登录用户信息
     */
    public User addUser(String unionID, String nickname, int sex, int platformCode, Images images){
        // Inserts without checking for an existing union ID; with duplicates, findUser returns the
        // first match.
        isUserDao();
        User dbUser = new User();
        dbUser.setUnionID(unionID);
        dbUser.setNickname(nickname);
        dbUser.setSex(sex);
        dbUser.setType(platformCode);
        if(images != null)
            dbUser.setImg(images.getId());
        userDao.insert(dbUser);

        return dbUser;
    }

    /**
     * Unlike updateSyncStatus, this leaves the file row alone and refreshes the update time.
     */
    public void setNoteSyncStatus(Note note){
        if (note != null) {
            isNoteDao();
            note.setSyncStatus(1);
            note.setUpdateTime(QiniuUtils.getTime());
            noteDao.update(note);
        }
    }

    /**
     * localPath is the ID of an Images row, not a path string.
     */
    public void setNoteImagesLocalPath(NoteImages notesImg, long localPath){
        if(notesImg != null){
            isNoteImagesDao();
            notesImg.setLocalPath(localPath);
            noteImagesDao.update(notesImg);
        }
    }
}
