/*
 * Creates and opens the user database through one cached SQLiteOpenHelper per file path.
 * open(context) asks AppPreferences for the current file name every time, so the next open after a
 * name change reaches the new file, while the helpers for earlier files stay cached.
 */
package bc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvotix.utils.AppPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The user database: the file AppPreferences.getUserDatabaseName names ("languages_user_data.db"
 * until a sign-in switches it to the user's own file). It holds the user's progress, subscriptions,
 * study days and settings. One helper is kept per file.
 */
public class UserDatabase extends SQLiteOpenHelper {

    /**
     * Keyed by absolute path, and guarded by the synchronized open.
     */
    private static final Map<String, UserDatabase> helpers = new HashMap<>();

    private UserDatabase(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The four-column key lets ProgressDatabase.setState replace an item's state in place.
        db.execSQL("CREATE TABLE Progress (LanguageID INTEGER, CourseID INTEGER, LevelID INTEGER, ItemID INTEGER, State INTEGER, PRIMARY KEY (LanguageID, CourseID, LevelID, ItemID))");
        db.execSQL("CREATE TABLE Subscriptions (LanguageID INTEGER, Status INTEGER)");
        // Day is the local calendar day, counted in days since 1970-01-01.
        db.execSQL("CREATE TABLE StudyDays (LanguageID INTEGER, Day INTEGER)");
        db.execSQL("CREATE TABLE Settings (Name TEXT PRIMARY KEY, Value INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The user database current now.
     */
    public static SQLiteDatabase open(Context context) {
        return open(context, AppPreferences.getUserDatabaseName(context));
    }

    public static synchronized SQLiteDatabase open(Context context, String name) {
        String path = context.getDatabasePath(name).getPath();
        UserDatabase helper = helpers.get(path);
        if (helper == null) {
            // The application context keeps the cached helper from holding on to an activity.
            helper = new UserDatabase(context.getApplicationContext(), name);
            helpers.put(path, helper);
        }
        // Creates the file and runs onCreate the first time a given file is opened.
        return helper.getWritableDatabase();
    }
}
