package s8;

import android.content.Context;

/**
 * The phrases course (course 3).
 */
public class PhrasesDatabase extends CourseDatabase {

    static PhrasesDatabase instance;

    private PhrasesDatabase(Context context) {
        super(context, "phrases.db", 3);
    }

    public static synchronized PhrasesDatabase getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PhrasesDatabase(context);
        }
        return instance;
    }
}
