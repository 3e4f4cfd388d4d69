/*
 * Stores subscription statuses per language and answers paid-or-free questions by counting rows
 * with a paid status. Each call opens the current user database, so the answers follow whichever
 * user file is active.
 */
package bc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The user's subscriptions, in the Subscriptions table of the user database. A new install has
 * none, so it is unpaid; nothing in the app records one (addSubscription is for the caller that
 * records a purchase). Status codes as AuthActivity reads them: 0, 1, 3 and 5 paid, 2 free.
 */
public class SubscriptionDatabase {

    private final Context context;

    private SubscriptionDatabase(Context context) {
        this.context = context;
    }

    /**
     * An instance over the user database that is current at this call.
     */
    public static SubscriptionDatabase getInstance(Context context) {
        return new SubscriptionDatabase(context);
    }

    public void addSubscription(int languageId, int status) {
        ContentValues values = new ContentValues();
        values.put("LanguageID", languageId);
        values.put("Status", status);
        // The table has no key, so each call adds a row, even for a status already recorded.
        UserDatabase.open(context).insert("Subscriptions", null, values);
    }

    /**
     * One entry per subscription of the language, in the order recorded; item[0] is its status.
     */
    public ArrayList<int[]> getSubscriptions(int languageId) {
        ArrayList<int[]> subscriptions = new ArrayList<>();
        Cursor cursor = UserDatabase.open(context).rawQuery("SELECT Status FROM Subscriptions WHERE LanguageID = ? ORDER BY rowid",
                new String[]{String.valueOf(languageId)});
        while (cursor.moveToNext()) {
            subscriptions.add(new int[]{cursor.getInt(0)});
        }
        cursor.close();
        return subscriptions;
    }

    public boolean hasFullAccess(int languageId) {
        // One paid row is enough: for example, statuses 2 and 3 for the language give a count of
        // 1, and so full access.
        return DatabaseUtils.longForQuery(UserDatabase.open(context), "SELECT COUNT(*) FROM Subscriptions WHERE LanguageID = ? AND Status IN (0, 1, 3, 5)",
                new String[]{String.valueOf(languageId)}) > 0;
    }

    /**
     * "Paid" with a paid subscription in any language, otherwise "Free".
     */
    public String getUserType() {
        // Null selection arguments are fine here because the query has no placeholders.
        return DatabaseUtils.longForQuery(UserDatabase.open(context), "SELECT COUNT(*) FROM Subscriptions WHERE Status IN (0, 1, 3, 5)", null) > 0 ? "Paid" : "Free";
    }

    public void setRefreshState(int state) {
        ContentValues values = new ContentValues();
        values.put("Name", "RefreshState");
        values.put("Value", state);
        // Settings is keyed by Name, so this keeps a single RefreshState row and overwrites its
        // value.
        UserDatabase.open(context).insertWithOnConflict("Settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
