/*
 * Reads and writes per-item progress states in the Progress table. It opens the user database
 * afresh on each call, so a switch of database file at sign-in is followed. getItems lists a
 * course's items, getState reads one item, and setState inserts or overwrites one, relying on the
 * table's four-column primary key.
 */
package bc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The signed-in user's progress: one state per item of a level, per language and course, in the
 * Progress table of the user database.
 */
public class ProgressDatabase {

    private final Context context;

    public ProgressDatabase(Context context) {
        this.context = context;
    }

    /**
     * Every item of the course in this language, ordered by level and item.
     */
    public ArrayList<Item> getItems(int language, int course) {
        ArrayList<Item> items = new ArrayList<>();
        // The values are bound as strings; SQLite converts them to numbers to compare them with
        // the INTEGER columns.
        Cursor cursor = UserDatabase.open(context).rawQuery("SELECT ItemID, State, LevelID FROM Progress WHERE LanguageID = ? AND CourseID = ? ORDER BY LevelID, ItemID",
                new String[]{String.valueOf(language), String.valueOf(course)});
        while (cursor.moveToNext()) {
            // Column 0 is ItemID, 1 is State and 2 is LevelID, matching the Item constructor's
            // order of id, state, level.
            items.add(new Item(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)));
        }
        cursor.close();
        return items;
    }

    /**
     * Returns -1 when the item has no state. forceSync (the caller's full access) does not change
     * the answer: the local table is the only copy read here, SignInSyncJob merges the remote
     * progress into it.
     */
    public int getState(int language, int course, int level, int item, boolean forceSync) {
        int state = -1;
        Cursor cursor = UserDatabase.open(context).rawQuery("SELECT State FROM Progress WHERE LanguageID = ? AND CourseID = ? AND LevelID = ? AND ItemID = ?",
                new String[]{String.valueOf(language), String.valueOf(course), String.valueOf(level), String.valueOf(item)});
        // The primary key allows at most one matching row, so only the first is read.
        if (cursor.moveToFirst()) {
            state = cursor.getInt(0);
        }
        cursor.close();
        return state;
    }

    public void setState(int language, int course, int level, int item, int state) {
        ContentValues values = new ContentValues();
        values.put("LanguageID", language);
        values.put("CourseID", course);
        values.put("LevelID", level);
        values.put("ItemID", item);
        values.put("State", state);
        // CONFLICT_REPLACE overwrites the state of an item that is already present, since the four
        // IDs form the primary key; a new item is inserted.
        UserDatabase.open(context).insertWithOnConflict("Progress", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * An immutable snapshot of one Progress row.
     */
    public static class Item {
        private final int id;
        private final int state;
        private final int level;

        public Item(int id, int state, int level) {
            this.id = id;
            this.state = state;
            this.level = level;
        }

        public int getId() {
            return id;
        }

        public int getState() {
            return state;
        }

        public int getLevel() {
            return level;
        }
    }
}
