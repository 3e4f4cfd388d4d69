package database;

import android.content.Context;

public class DatabaseProvider {

    private static WordDatabase database;

    /**
     * One WordDatabase per application.
     */
    public static synchronized WordDatabase getDatabase(Context context) {
        if (database == null || database.context != context.getApplicationContext()) {
            database = new WordDatabase(context);
        }
        return database;
    }
}
