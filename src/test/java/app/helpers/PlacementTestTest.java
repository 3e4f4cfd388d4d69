/*
 * Builds a small placement course in app storage, then drives PlacementTest one question at a time
 * through its public calls and checks the group it settles on. start writes the Words_5 database
 * and four phrase levels and stores language 5 as the selection. It then rebuilds the
 * PlacementTest singleton with release, getInstance and reset so the singleton reads that data.
 * Every question follows the same order: getCurrentSetId names the type, pickQuestion gives the
 * id, markAnswer records the outcome, and advance moves on, returning false after the last
 * question.
 */
package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.helpers.PlacementTest.PlacementItem;
import s8.PhrasesDatabase;

/**
 * The placement test on assets/placement_test.json (word ids g01..g06 and sound ids g51..g53 of
 * group g), target language 5 with the PosIDs of its Words_5 database and four levels of
 * phrases for languages 5 and 16.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacementTestTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Gives words g01..g06 the PosIDs 1, 2, 3, 1, 2, 3: for 104, (4 − 1) % 3 + 1 = 1, so every
     * group has two words of each PosID.
     */
    private static int posId(int wordId) {
        return (wordId % 100 - 1) % 3 + 1;
    }

    private PlacementTest start() {
        ctx.getSharedPreferences("app_preferences", 0).edit().putInt("selected_language_id", 5).commit();
        // Words_5.db is written directly as a SQLite file, so its WordTranslations rows exist
        // before PlacementTest opens it.
        File file = ctx.getDatabasePath("Words_5.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase words = SQLiteDatabase.openOrCreateDatabase(file, null);
        words.execSQL("CREATE TABLE WordTranslations (WordID INTEGER, PosID INTEGER)");
        for (int group = 1; group <= 6; group++) {
            for (int word = group * 100 + 1; word <= group * 100 + 6; word++) {
                words.execSQL("INSERT INTO WordTranslations VALUES (?, ?)", new Object[]{word, posId(word)});
            }
        }
        words.close();
        SQLiteDatabase course = PhrasesDatabase.getInstance(ctx).getWritableDatabase();
        for (int level = 1; level <= 4; level++) {
            // Four Groups rows, with both columns running from 1 to 4.
            course.execSQL("INSERT INTO Groups VALUES (?, ?)", new Object[]{level, level});
        }
        // release drops any instance left from an earlier test, so getInstance builds one over the
        // data just written, and reset then starts a new run.
        PlacementTest.release();
        PlacementTest test = PlacementTest.getInstance(ctx);
        test.reset(ctx);
        return test;
    }

    /**
     * Asks the current question (set ids 2xx are word questions, 3xx sound questions) and marks
     * the answer unless status is 999 (not answered); returns the asked id.
     */
    private static int ask(PlacementTest test, int status) {
        // Integer division of the set id gives 2 for a word question and 3 for a sound question,
        // the type that pickQuestion and markAnswer take.
        int type = test.getCurrentSetId() / 100;
        int id = (Integer) test.pickQuestion(type).get(0);
        if (status != 999) {
            test.markAnswer(type, id, status);
        }
        return id;
    }

    private static int section(PlacementTest test, int... statuses) {
        for (int status : statuses) {
            ask(test, status);
            // advance is called after every question, marked or not, so an unanswered question
            // still takes its place in the section.
            test.advance();
        }
        return test.getDifficulty();
    }

    @Test
    public void correctAnswersClimbToTheTopGroupOverSevenSections() {
        PlacementTest test = start();
        // The word items loaded from the database must carry the PosIDs that start wrote.
        for (Object item : PlacementTest.wordItems) {
            assertEquals(posId(((PlacementItem) item).wordId), ((PlacementItem) item).posId);
        }
        int asked = 0;
        Set<Integer> sectionPosIds = new HashSet<>();
        boolean more = true;
        while (more) {
            boolean word = test.getCurrentSetId() / 100 == 2;
            int difficulty = test.getDifficulty();
            int id = ask(test, 999);
            // The hundreds digit of the asked id is its group, and it must equal the difficulty
            // before the answer.
            assertEquals(difficulty, id / 100);
            if (word) {
                // the options share the word's PosID, and neither word of a section repeats the other's
                if (test.step == 0) {
                    // step is 0 on a section's first question, which empties the PosID set for the
                    // new section.
                    sectionPosIds.clear();
                }
                assertTrue(sectionPosIds.add(posId(id)));
                // pickRandomIds(2, count, posId) draws word ids filtered by PosID, and none of
                // them may be the asked id.
                for (Object option : test.pickRandomIds(2, test.getOptionCount(), posId(id))) {
                    assertEquals(posId(id), posId((Integer) option));
                    assertNotEquals(id, option);
                }
            }
            // Every answer is right, so the difficulty climbs section by section.
            test.markAnswer(word ? 2 : 3, id, 1);
            more = test.advance();
            if (++asked == 7) {
                // Seven of 21 questions answered gives 7 × 1000 / 21 = 333 after integer division,
                // so progress is counted in thousandths.
                assertEquals(333, test.getProgress());
            }
        }
        // Seven sections of three questions; after the last question advance returns false and the
        // difficulty rests on group 6.
        assertEquals(21, asked);
        assertEquals(1000, test.getProgress());
        assertEquals(6, test.getDifficulty());
    }

    @Test
    public void difficultyFollowsEachSectionWithinTheLowestGroup() {
        PlacementTest test = start();
        // Starting from group 1: three wrong keep it at 1; three right raise it to 2; two right
        // around an unanswered one raise it to 3; one wrong between two right keeps 3; and two
        // wrong plus one unanswered drop it to 2.
        assertEquals(1, section(test, 0, 0, 0));
        assertEquals(2, section(test, 1, 1, 1));
        assertEquals(3, section(test, 1, 999, 1));
        assertEquals(3, section(test, 1, 0, 1));
        assertEquals(2, section(test, 0, 0, 999));
        // an item answered wrong twice (status -1) lowers the group despite the right answers
        test.markAnswer(test.getCurrentSetId() / 100, ask(test, 0), 0);
        test.advance();
        // Only two questions remain in this section, because the third was asked by hand above.
        assertEquals(1, section(test, 1, 1));
    }

    @Test
    public void reducedModeWhenTheTargetHasFewerLevelsOffersSoundsOfLowerGroupsOnly() {
        PlacementTest test = start();
        section(test, 1, 1, 1);
        assertFalse(test.isReduced());
        // Without exclusions, 30 sound picks with PosID -1 cover all six groups.
        assertEquals(6, soundGroups(test).size());
        // An ExcludeGroups row (4, 5) added before reset makes the next run reduced, after which
        // sound ids come only from groups 1 and 2.
        PhrasesDatabase.getInstance(ctx).getWritableDatabase().execSQL("INSERT INTO ExcludeGroups VALUES (4, 5)");
        test.reset(ctx);
        section(test, 1, 1, 1);
        assertTrue(test.isReduced());
        assertEquals(Set.of(1, 2), soundGroups(test));
    }

    private static Set<Integer> soundGroups(PlacementTest test) {
        Set<Integer> groups = new HashSet<>();
        // The hundreds digit of each sound id is its group.
        for (Object id : test.pickRandomIds(3, 30, -1)) {
            groups.add((Integer) id / 100);
        }
        return groups;
    }
}
