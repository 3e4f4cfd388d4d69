package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvotix.utils.AppUtils;

/**
 * The signed-in person's course settings, kept in their own file so that
 * AppPreferences.resetUserSettings can return them to their defaults.
 */
public class UserSettings {

    private final Context context;
    private final SharedPreferences prefs;

    public UserSettings(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
    }

    /**
     * The number of language courses started; 1 until more are recorded.
     */
    public int getCourseCount() {
        return prefs.getInt("course_count", 1);
    }

    /**
     * The course open last: 1 alphabet, 2 words, 3 phrases.
     */
    public int getActiveCourse() {
        return prefs.getInt("active_course", 2);
    }

    public int getCurrentLanguageId() {
        return AppUtils.getSelectedLanguageId(context);
    }
}
