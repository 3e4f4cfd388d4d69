package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * A connection for querying the per-language word databases (Words_<language id>.db among the
 * app's databases), each attached under its own name. The main database is in memory and holds
 * nothing.
 */
public class WordDatabase {

    final Context context;
    private final SQLiteDatabase db = SQLiteDatabase.create(null);
    private final Set<String> attached = new HashSet<>();

    WordDatabase(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Attaches the database file of that name under the same schema name, creating it with its
     * WordTranslations table when missing. A name already attached is left as is.
     */
    public synchronized void attachDatabase(Context context, String name) {
        if (attached.contains(name)) {
            return;
        }
        File file = context.getDatabasePath(name + ".db");
        file.getParentFile().mkdirs();
        SQLiteDatabase pack = SQLiteDatabase.openOrCreateDatabase(file, null);
        pack.execSQL("CREATE TABLE IF NOT EXISTS WordTranslations (WordID INTEGER, PosID INTEGER)");
        pack.close();
        db.execSQL("ATTACH DATABASE ? AS " + name, new Object[]{file.getPath()});
        attached.add(name);
    }

    public Cursor runQuery(String sql) {
        return db.rawQuery(sql, null);
    }
}
