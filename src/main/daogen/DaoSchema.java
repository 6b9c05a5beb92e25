/*
 * Builds the greenDAO model in code and writes the generated sources, but skips all of it when a
 * stamp file in the output folder is newer than the schema file. entity() gives every table an
 * autoincrement id and a table name equal to the entity name. str, lng and integer add a column
 * named like its property, and lng and integer mark it not null. Entities are declared in
 * dependency order because addToOne and addToMany take the target Entity object. The stamp is
 * touched only after generateAll returns.
 */
import java.io.File;

import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Property;
import org.greenrobot.greendao.generator.Schema;

/**
 * greenDAO schema of the app's local database, run at build time (exec-maven-plugin, Java's single-file
 * source launcher) with greendao-generator on the class path. Arguments: output source folder, this file.
 * DaoMaster, DaoSession, the entities and their DAOs go to org.privevio.lib.dao, where the code looks for them.
 * Tables and columns keep the Java names (HistoryNote.contentsId, ...): DaoManager's raw SQL names them so.
 * Primitive long/int columns are NOT NULL; Long user columns are nullable (null or 0 = no owner).
 */
public class DaoSchema {
    public static void main(String[] args) throws Exception {
        File out = new File(args[0]);
        // File.lastModified() of a missing stamp is 0, so a fresh or emptied output folder always
        // regenerates.
        File stamp = new File(out, ".generated");
        // With only args[0] given, this check is skipped and generation always runs. Editing the
        // schema file makes it newer than the stamp and forces a rerun.
        if (args.length > 1 && stamp.lastModified() > new File(args[1]).lastModified()) {
            System.out.println("greenDAO sources up to date");
            return; // unchanged files keep the compiler from rebuilding everything
        }
        out.mkdirs(); // DaoGenerator refuses a folder that does not exist
        // Version 1 of the schema and the package every generated class goes to.
        Schema schema = new Schema(1, "org.privevio.lib.dao");

        Entity images = entity(schema, "Images");
        str(images, "imgUrl");
        lng(images, "imgSize");

        Entity files = entity(schema, "Files");
        str(files, "fileUrl");
        integer(files, "syncStatus");

        Entity user = entity(schema, "User");
        str(user, "unionID");
        str(user, "nickname");
        integer(user, "sex");
        integer(user, "type");
        // The img column holds an Images id, exposed on User as the to-one image.
        user.addToOne(images, lng(user, "img"), "image");

        Entity noteImages = entity(schema, "NoteImages");
        str(noteImages, "key");
        noteImages.addToOne(images, lng(noteImages, "img"), "image");
        // localPath is a second long key into Images, not a path string, so one note image can
        // point at two Images rows.
        noteImages.addToOne(images, lng(noteImages, "localPath"), "localImage");
        // Kept as a plain long column rather than a to-one. Note's addToMany below uses it as the
        // back-reference, so a NoteImages row belongs to the Note whose id it stores.
        Property noteImagesNote = lng(noteImages, "note");

        Entity note = entity(schema, "Note");
        note.addToOne(files, lng(note, "file"), "files");
        // Goes through column() instead of lng() so notNull is not added.
        note.addToOne(user, column(note.addLongProperty("user"), "user"), "userInfo");
        lng(note, "contentsId");
        str(note, "desc");
        str(note, "html");
        str(note, "title");
        integer(note, "titleStatus");
        integer(note, "syncStatus");
        lng(note, "syncId");
        lng(note, "updateTime");
        integer(note, "see");
        // Note has both a single noteImage through its own img column and the list noteImages
        // through NoteImages.note; the two are independent.
        note.addToOne(noteImages, lng(note, "img"), "noteImage");
        note.addToMany(noteImages, noteImagesNote, "noteImages");

        // The history tables repeat the live ones with their own image tables, so history rows
        // never point at Images or NoteImages, though they share Files and User.
        Entity historyImages = entity(schema, "HistoryImages");
        str(historyImages, "imgUrl");
        lng(historyImages, "imgSize");

        Entity historyNoteImages = entity(schema, "HistoryNoteImages");
        str(historyNoteImages, "key");
        historyNoteImages.addToOne(historyImages, lng(historyNoteImages, "img"), "image");
        historyNoteImages.addToOne(historyImages, lng(historyNoteImages, "localPath"), "localImage");
        Property historyNoteImagesNote = lng(historyNoteImages, "note");

        Entity historyNote = entity(schema, "HistoryNote");
        lng(historyNote, "localId");
        lng(historyNote, "syncId");
        historyNote.addToOne(files, lng(historyNote, "file"), "files");
        historyNote.addToOne(user, column(historyNote.addLongProperty("user"), "user"), "userInfo");
        lng(historyNote, "contentsId");
        str(historyNote, "desc");
        str(historyNote, "html");
        str(historyNote, "title");
        integer(historyNote, "titleStatus");
        integer(historyNote, "see");
        lng(historyNote, "updateTime");
        historyNote.addToOne(historyNoteImages, lng(historyNote, "img"), "noteImage");
        historyNote.addToMany(historyNoteImages, historyNoteImagesNote, "noteImages");

        Entity historyRecordImage = entity(schema, "HistoryRecordImage");
        str(historyRecordImage, "key");
        lng(historyRecordImage, "createTime");
        integer(historyRecordImage, "syncStatus");

        Entity qiniuFail = entity(schema, "QiniuFail");
        str(qiniuFail, "files");
        integer(qiniuFail, "type");

        Entity searchRecord = entity(schema, "SearchRecord");
        str(searchRecord, "keyWord");
        lng(searchRecord, "userId");
        lng(searchRecord, "createTime");

        Entity editImage = entity(schema, "EditImage");
        str(editImage, "record");
        integer(editImage, "syncStatus");

        // An exception from generation leaves main before the stamp is written, so a failed run is
        // retried next time.
        new DaoGenerator().generateAll(schema, out.getPath());
        // createNewFile leaves an existing stamp untouched, so setLastModified is what moves its
        // time forward.
        stamp.createNewFile();
        stamp.setLastModified(System.currentTimeMillis());
    }

    private static Entity entity(Schema schema, String name) {
        Entity entity = schema.addEntity(name);
        entity.setDbName(name);
        entity.addIdProperty().autoincrement();
        return entity;
    }

    /**
     * Sets the column name and returns the finished Property, which addToOne and addToMany need as
     * the key.
     */
    private static Property column(Property.PropertyBuilder builder, String name) {
        return builder.dbName(name).getProperty();
    }

    private static Property str(Entity entity, String name) {
        return column(entity.addStringProperty(name), name);
    }

    /**
     * Every to-one key except the user columns is added here, so those keys can never be null in
     * the table.
     */
    private static Property lng(Entity entity, String name) {
        return column(entity.addLongProperty(name).notNull(), name);
    }

    private static Property integer(Entity entity, String name) {
        return column(entity.addIntProperty(name).notNull(), name);
    }
}
