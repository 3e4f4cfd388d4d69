/*
 * Loads a language's recorded study days into a set and counts back from the current local day to
 * find the streak.
 */
package bc;

import android.content.Context;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * The study streak of a language, from the days recorded in the StudyDays table of the user
 * database.
 */
public class StreakTracker {

    /**
     * Index 0 is the current streak: the number of consecutive recorded days ending today, or
     * ending yesterday while today is not recorded yet.
     */
    public int[] getStreak(Context context, int languageId) {
        Set<Long> days = new HashSet<>();
        Cursor cursor = UserDatabase.open(context).rawQuery("SELECT Day FROM StudyDays WHERE LanguageID = ?",
                new String[]{String.valueOf(languageId)});
        while (cursor.moveToNext()) {
            days.add(cursor.getLong(0));
        }
        cursor.close();

        long now = System.currentTimeMillis();
        // Adding the zone offset before dividing by the 86400000 ms in a day gives the local day
        // number, on the same scale as StudyDays.Day.
        long day = (now + TimeZone.getDefault().getOffset(now)) / 86400000L;
        if (!days.contains(day)) {
            day--;
        }
        int streak = 0;
        // With recorded days {100, 101, 102}: on day 103 the start moves back to 102 and the count
        // is 3; on day 104 neither 104 nor 103 is present, so the count is 0.
        while (days.contains(day - streak)) {
            streak++;
        }
        return new int[]{streak};
    }
}
