import java.io.File;

import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Schema;

/**
 * greenDAO schema of the app's local database, run at build time (exec-maven-plugin, Java's single-file
 * source launcher) with greendao-generator on the class path. Arguments: output source folder, this file.
 * DaoMaster, DaoSession, the entities and their DAOs go to org.privevio.lib.dao, where the code looks for them.
 */
public class DaoSchema {
    public static void main(String[] args) throws Exception {
        File out = new File(args[0]);
        File stamp = new File(out, ".generated");
        if (args.length > 1 && stamp.lastModified() > new File(args[1]).lastModified()) {
            System.out.println("greenDAO sources up to date");
            return; // unchanged files keep the compiler from rebuilding everything
        }
        out.mkdirs(); // DaoGenerator refuses a folder that does not exist
        Schema schema = new Schema(1, "org.privevio.lib.dao");
        Entity user = schema.addEntity("User");
        user.addIdProperty().autoincrement();
        new DaoGenerator().generateAll(schema, out.getPath());
        stamp.createNewFile();
        stamp.setLastModified(System.currentTimeMillis());
    }
}
