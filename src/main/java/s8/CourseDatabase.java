package s8;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bc.UserDatabase;

/**
 * A course's content database (alphabet.db, words.db or phrases.db); its rows are the course
 * content a run supplies. clearUserProgress clears this course's progress in the current user
 * database.
 */
public abstract class CourseDatabase extends SQLiteOpenHelper {

    final Context context;
    private final int course;

    CourseDatabase(Context context, String name, int course) {
        super(context.getApplicationContext(), name, null, 1);
        this.context = context.getApplicationContext();
        this.course = course;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Presentations (PresentationID INTEGER PRIMARY KEY, ImageID INTEGER)");
        db.execSQL("CREATE TABLE GroupRelations (GroupID INTEGER, PresentationID INTEGER)");
        db.execSQL("CREATE TABLE Groups (GroupID INTEGER PRIMARY KEY, LevelID INTEGER)");
        db.execSQL("CREATE TABLE ExcludeGroups (GroupID INTEGER, LanguageID INTEGER)");
        db.execSQL("CREATE TABLE ExcludeID (ItemID INTEGER, LanguageID INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor rawQuery(String sql) {
        return getReadableDatabase().rawQuery(sql, null);
    }

    public Cursor rawQuery(String sql, String[] args) {
        return getReadableDatabase().rawQuery(sql, args);
    }

    public void clearUserProgress() {
        UserDatabase.open(context).delete("Progress", "CourseID = ?", new String[]{String.valueOf(course)});
    }
}
