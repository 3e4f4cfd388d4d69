package s8;

import android.content.Context;

public class DatabaseManager {

    /**
     * Drops the course database instances, so the next getInstance opens them anew.
     */
    public static synchronized void reset(Context context) {
        AlphabetDatabase.instance = null;
        WordsDatabase.instance = null;
        PhrasesDatabase.instance = null;
    }
}
