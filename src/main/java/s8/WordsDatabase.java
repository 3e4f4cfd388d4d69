package s8;

import android.content.Context;

/**
 * The words course (course 2).
 */
public class WordsDatabase extends CourseDatabase {

    static WordsDatabase instance;

    private WordsDatabase(Context context) {
        super(context, "words.db", 2);
    }

    public static synchronized WordsDatabase getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WordsDatabase(context);
        }
        return instance;
    }
}
