package s8;

import android.content.Context;

/**
 * The alphabet course (course 1).
 */
public class AlphabetDatabase extends CourseDatabase {

    static AlphabetDatabase instance;

    private AlphabetDatabase(Context context) {
        super(context, "alphabet.db", 1);
    }

    public static synchronized AlphabetDatabase getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AlphabetDatabase(context);
        }
        return instance;
    }
}
