/*
 * Runs an adaptive placement test whose state lives in static fields shared by every caller.
 * getInstance creates the single instance, which loads word and sound items from a JSON asset,
 * looks up each word's PosID in an attached database, and then reads the level limits. During a
 * test, pickQuestion claims an unused item of the current difficulty group for the current
 * section, and pickRandomIds gathers other random ids. markAnswer records each result, and advance
 * moves through steps and sections, adjusting the group when a section ends. reset restores
 * positions and item states, while release drops the lists and the instance so the next
 * getInstance loads them again.
 */
package app.helpers;

import android.content.Context;
import android.database.Cursor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.norvotix.utils.AppUtils;
import database.WordDatabase;
import database.DatabaseProvider;

/*
  Adaptive placement test: seven sections of three questions each.
  The difficulty group rises after a section without wrong answers and
  falls after a section with wrong answers and no correct one.
 */
public class PlacementTest {
    /**
     * Set only by getInstance and cleared by release; the constructor itself does not assign it.
     */
    public static PlacementTest instance;

    /**
     * Each section list holds three boxed Integers to match stepsInSection; getCurrentSet picks a
     * list by currentLevel and getCurrentSetId indexes it by step.
     */
    public static ArrayList sectionIds1;
    public static ArrayList sectionIds2;
    public static ArrayList sectionIds3;
    public static ArrayList sectionIds4;
    public static ArrayList sectionIds5;
    public static ArrayList sectionIds6;
    public static ArrayList sectionIds7;
    static
    {
        sectionIds1 = new ArrayList<Integer>(Arrays.asList(208, 214, 309));
        sectionIds2 = new ArrayList<Integer>(Arrays.asList(202, 208, 303));
        sectionIds3 = new ArrayList<Integer>(Arrays.asList(212, 214, 302));
        sectionIds4 = new ArrayList<Integer>(Arrays.asList(208, 202, 305));
        sectionIds5 = new ArrayList<Integer>(Arrays.asList(214, 212, 309));
        sectionIds6 = new ArrayList<Integer>(Arrays.asList(202, 208, 302));
        sectionIds7 = new ArrayList<Integer>(Arrays.asList(214, 212, 303));
    }

    private static final int sectionsCount = 7;     // total 7 sections
    private static final int stepsInSection = 3;    // 3 questions per section

    public static int currentLevel = 1;          // section 1-7
    public static int step = 0;                  // question in section 0-2
    public static int difficulty = 1;            // difficulty group (1-6)

    /**
     * These defaults apply until updateLimits runs; isReduced compares the two values.
     */
    public static int placementMin = 1;
    public static int placementMax = 10;

    /**
     * One question candidate: group is fixed at load, while status and session change during a
     * test and are restored by reset.
     */
    public static class PlacementItem {
        public final int wordId;
        public final int group;   // difficulty group
        public int status;        // 999 unanswered, 1 correct, 0 or below wrong
        public int session;       // section in which it was asked, 0 = none
        public int posId;         // PosID from the word database

        public PlacementItem(int wordId, int group) {
            this.wordId = wordId;
            this.group = group;
            this.status = 999;
            this.posId = 0;
            this.session = 0;
        }

        public int getStatus() { return status; }
        public int getSession() { return session; }
        public int getWordId() { return wordId; }
        public int getPosId() { return posId; }

        public void setStatus(int status) { this.status = status; }
        public void setSession(int session) { this.session = session; }
        public void setPosId(int posId) { this.posId = posId; }

        public static int getGroup(PlacementItem item) { return item.group; }

        /**
         * Overwrites any earlier wrong count, so an item answered wrong and then right ends at 1.
         */
        public void markCorrect() {
            status = 1;
        }

        // the first wrong answer sets 0, each further one lowers the status by one
        public void markWrong() {
            // Example: a fresh item goes 999 to 0 on its first wrong answer, then to -1 and -2 on
            // later ones; a correct item (1) also drops to 0.
            if (status == 999 || status == 1) {
                status = 0;
            } else {
                status -= 1;
            }
        }

        @Override
        public String toString() {
            // Prints the fields in the order wordId, group, status, session, posId.
            return " [" + wordId + "_" + group + "_" + status + "_" + session + "_" + posId + "] ";
        }
    }

    /**
     * Both lists are filled by loadItems, shuffled in place by pickQuestion so their order changes
     * between calls, and set to null by release.
     */
    public static ArrayList wordItems;
    public static ArrayList soundItems;

    /**
     * Loading replaces both static lists, even when an earlier instance already filled them.
     */
    public PlacementTest(Context context) {
        loadItems(context);
    }

    /**
     * Nothing is cleared unless an instance exists, so lists filled by a direct constructor call
     * without getInstance stay in place.
     */
    public static void release() {
        if (instance != null) {
            if (wordItems != null) {
                wordItems.clear();
                wordItems = null;
            }

            if (soundItems != null) {
                soundItems.clear();
                soundItems = null;
            }

            instance = null;
        }
    }

    public static PlacementTest getInstance(Context context) {
        if (instance == null) {
            instance = new PlacementTest(context);
            // Limits are read only when the instance is first created; reset reads them again.
            updateLimits(context);
        }

        return instance;
    }

    public static void updateLimits(Context context) {
        // placementMin takes the lower of the source and target levels for the chosen language
        // ids, and placementMax the lower of the two for id 16; the argument 3 goes unchanged to
        // every call.
        placementMin = Math.min(AppUtils.getSourceLanguageLevel(context, 3, AppUtils.getSourceLanguageId(context)), AppUtils.getTargetLanguageLevel(context, 3, AppUtils.getTargetLanguageId(context)));
        placementMax = Math.min(AppUtils.getSourceLanguageLevel(context, 3, 16), AppUtils.getTargetLanguageLevel(context, 3, 16));
    }

    /**
     * Words come first, then sounds; passing 0 returns every item not yet asked in any section.
     */
    public ArrayList getItemsForLevel(int level) {
        ArrayList<PlacementItem> items = new ArrayList<>();

        for (PlacementItem i : (ArrayList<PlacementItem>) wordItems) {
            if (i.getSession() == level) {
                items.add(i);
            }
        }

        for (PlacementItem i : (ArrayList<PlacementItem>) soundItems) {
            if (i.getSession() == level) {
                items.add(i);
            }
        }

        return items;
    }

    public int getOptionCount() {
        // The third question of a section (step 2) gets three options, the first two get two.
        return (step == 2) ? 3 : 2;
    }

    public final ArrayList getCurrentSet() {
        // Any currentLevel outside 2 to 7, including 8 once the test ends, falls to the first
        // list.
        switch (currentLevel) {
            case 2:
                return sectionIds2;
            case 3:
                return sectionIds3;
            case 4:
                return sectionIds4;
            case 5:
                return sectionIds5;
            case 6:
                return sectionIds6;
            case 7:
                return sectionIds7;
            default:
                return sectionIds1;
        }
    }

    public int getCurrentSetId() {
        // Unboxes the Integer from the raw list; advance keeps step between 0 and 2, inside the
        // list.
        return (int) getCurrentSet().get(step);
    }

    public int getDifficulty() {
        return difficulty;
    }

    /**
     * Attaches the target language's database as "Words_" plus its id and returns the PosID of the
     * first matching row, or 0 when the cursor is null or empty. loadItems calls it once per word
     * item, attaching each time.
     */
    public final int loadPosId(Context context, int wordId) {
        int posId = 0;

        WordDatabase db = DatabaseProvider.getDatabase(context);
        String packDBNameInsideApp = "Words_" + AppUtils.getTargetLanguageId(context);
        db.attachDatabase(context, packDBNameInsideApp);

        String commandText = "Select PosID from " + packDBNameInsideApp + ".WordTranslations where WordID = " + wordId;
        final Cursor cursor = db.runQuery(commandText);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                posId = cursor.getInt(0);
            }

            cursor.close();
        }

        return posId;
    }

    /**
     * Returns progress in thousandths. Example: section 3, step 1 gives 2 * 3 + 1 = 7 of 21
     * questions, so 333; after the last section it is 21 of 21, so 1000.
     */
    public int getProgress() {
        int questionsTotal = sectionsCount * stepsInSection;
        int questionsDone = (currentLevel - 1) * stepsInSection + step;

        return Math.round((float) questionsDone / questionsTotal * 1000);
    }

    public ArrayList pickQuestion(int questionType) {
        PlacementItem wordObject = null;
        // Type 2 draws from words and every other type from sounds; the shuffle makes the first
        // match below random.
        ArrayList data = (questionType == 2) ? wordItems : soundItems;

        Collections.shuffle(data);

        if (questionType == 2) {
            // Collects PosIDs of words already asked in this section so a new word does not repeat
            // one of them.
            ArrayList<Integer> sessionPosIds = new ArrayList<>();
            for (PlacementItem i : (ArrayList<PlacementItem>) wordItems) {
                if (i.getSession() == currentLevel) {
                    sessionPosIds.add(i.getPosId());
                }
            }

            for (PlacementItem m : (ArrayList<PlacementItem>) data) {
                // First pass takes only unasked items (session 0) of the current group and claims
                // the item by tagging it with the section.
                if (PlacementItem.getGroup(m) == difficulty && m.getSession() == 0 && !sessionPosIds.contains(m.getPosId())) {
                    m.setSession(currentLevel);
                    wordObject = m;
                    break;
                }
            }

            // Fallback reuses any item of the group; its session is left as it was, so
            // getItemsForLevel does not count it for this section.
            if (wordObject == null) {
                for (PlacementItem m : (ArrayList<PlacementItem>) data) {
                    if (PlacementItem.getGroup(m) == (difficulty)) {
                        wordObject = m;
                        break;
                    }
                }
            }
        } else {
            for (PlacementItem m : (ArrayList<PlacementItem>) data) {
                // For sounds, when isReduced is true, any group up to the current difficulty
                // qualifies.
                if ((isReduced() && PlacementItem.getGroup(m) <= difficulty) || PlacementItem.getGroup(m) == difficulty) {
                    if (m.getSession() == 0) {
                        m.setSession(currentLevel);
                        wordObject = m;
                        break;
                    }
                }
            }

            if (wordObject == null) {
                for (PlacementItem m : (ArrayList<PlacementItem>) data) {
                    if ((isReduced() && PlacementItem.getGroup(m) <= difficulty) || PlacementItem.getGroup(m) == difficulty) {
                        wordObject = m;
                        break;
                    }
                }
            }
        }

        // The chosen word id is passed as a one-element string array.
        return AppUtils.getQuestionItems(questionType, new String[] {String.valueOf(wordObject.getWordId())});
    }

    /**
     * Leaves out ids of current-section items still unanswered (status 999), such as the one being
     * asked. Words must share wordPosId unless it is -1; sounds are limited to groups up to
     * difficulty when isReduced. The result is shuffled and cut to at most reducedResultNo.
     */
    public ArrayList pickRandomIds(int questionId, int reducedResultNo, int wordPosId) {
        ArrayList resultArray = new ArrayList();
        ArrayList wordDataList = (questionId == 2) ? wordItems : soundItems;
        ArrayList<PlacementItem> dataList = getItemsForLevel(currentLevel);
        ArrayList processedItems = new ArrayList();

        for (PlacementItem item : dataList) {
            if (item.getStatus() == 999) {
                processedItems.add(item.getWordId());
            }
        }

        for (PlacementItem item : (ArrayList<PlacementItem>) wordDataList) {
            if (questionId == 2) {
                if ((item.getPosId() == wordPosId || wordPosId == -1) && !processedItems.contains(item.getWordId())) {
                    resultArray.add(item.getWordId());
                }
            } else {
                if (isReduced()) {
                    if (!processedItems.contains(item.getWordId())) {
                        if (PlacementItem.getGroup(item) <= difficulty) {
                            resultArray.add(item.getWordId());
                        }
                    }
                } else {
                    if (!processedItems.contains(item.getWordId())) {
                        resultArray.add(item.getWordId());
                    }
                }
            }
        }

        // Example: ten candidates and reducedResultNo 3 return three ids; two candidates return
        // both.
        int totalItems = (resultArray.size() < reducedResultNo) ? resultArray.size() : reducedResultNo;
        Collections.shuffle(resultArray);
        // Copies the sublist so the returned list is independent of the longer one.
        resultArray = new ArrayList(resultArray.subList(0, totalItems));

        return resultArray;
    }

    // advances to the next question or section and adjusts the difficulty after each section
    // returns false after finishing the last section (placement test completed)
    public boolean advance() {
        // With three ids per section, steps 0 and 1 simply advance; step 2 closes the section.
        if (step < getCurrentSet().size() - 1) {
            step++;
        } else {
            // A section with no tagged items leaves the difficulty unchanged.
            if (!getItemsForLevel(currentLevel).isEmpty()) {
                boolean allCorrect = true;

                // The group goes up unless some item of this section was answered wrong (status
                // 0 or below). Unanswered items (999) do not block the rise.
                for (PlacementItem item : (ArrayList<PlacementItem>) getItemsForLevel(currentLevel)) {
                    if (item.getStatus() <= 0) {
                        allCorrect = false;
                        break;
                    }
                }

                if (allCorrect) {
                    if (difficulty < 6 && currentLevel <= sectionsCount) {
                        difficulty++;
                    }
                } else {
                    // The group drops when no item is correct, or when any item is below 0, which
                    // ends the scan even after a correct one. Example: statuses 1, 0 keep the
                    // group; 1, -1 lower it; 0, 999 lower it.
                    boolean allDkOrWrong = true;

                    for (PlacementItem item : (ArrayList<PlacementItem>) getItemsForLevel(currentLevel)) {
                        if (item.getStatus() == 1) {
                            allDkOrWrong = false;
                        }

                        if (item.getStatus() < 0) {
                            allDkOrWrong = true;
                            break;
                        }
                    }

                    if (allDkOrWrong) {
                        if (difficulty > 1) {
                            difficulty--;
                        }
                    }
                }
            }

            // After section 7 currentLevel becomes 8, so the return value turns false.
            step = 0;
            currentLevel++;
        }

        return currentLevel <= sectionsCount;
    }

    public boolean isReduced() {
        return placementMin < placementMax;
    }

    // reads a text file from assets
    // returns null on error
    public final String readAsset(Context context, String fileName) {
        try {
            InputStream input = context.getAssets().open(fileName);
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();
            // The whole asset is decoded as UTF-8 text.
            return new String(buffer, StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // loads word and sound items per group from the json, then looks up each word's PosID
    public final void loadItems(Context context) {
        // Top-level keys are group numbers written as strings, and each maps to an object whose
        // "w" array holds word ids and "s" array sound ids; other inner keys are ignored. Example:
        // key "2" with "w" holding two ids adds two word items of group 2. Any exception,
        // including a null asset text, leaves the lists with whatever was added before it.
        try {
            wordItems = new ArrayList<PlacementItem>();
            soundItems = new ArrayList<PlacementItem>();

            JSONObject groups = new JSONObject(readAsset(context, "placement_test.json"));
            Iterator<String> keys = groups.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject value = groups.getJSONObject(key);
                Iterator<String> keysInner = value.keys();

                while (keysInner.hasNext()) {
                    String keyInner = keysInner.next();
                    JSONArray valueArray = value.getJSONArray(keyInner);

                    for (int i = 0; i < valueArray.length(); i++) {
                        if (keyInner.equals("w")) {
                            wordItems.add(new PlacementItem(valueArray.getInt(i), Integer.valueOf(key)));
                        }
                        if (keyInner.equals("s")) {
                            soundItems.add(new PlacementItem(valueArray.getInt(i), Integer.valueOf(key)));
                        }
                    }
                }
            }

            // Only word items get a PosID; sound items keep 0.
            for (PlacementItem item : (ArrayList<PlacementItem>) wordItems) {
                item.setPosId(loadPosId(context, item.getWordId()));
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Keeps the loaded items but restores every item's status and session, the counters, and the
     * limits.
     */
    public void reset(Context context) {
        currentLevel = 1;
        step = 0;
        difficulty = 1;

        if (wordItems != null && wordItems.size() > 0) {
            for (PlacementItem item : (ArrayList<PlacementItem>)wordItems) {
                item.setStatus(999);
                item.setSession(0);
            }
        }

        if (soundItems != null && soundItems.size() > 0) {
            for (PlacementItem item : (ArrayList<PlacementItem>)soundItems) {
                item.setStatus(999);
                item.setSession(0);
            }
        }

        updateLimits(context);
    }

    public void markAnswer(int questionType, int wordID, int status) {
        // Status 1 counts as correct and any other value as wrong; every item with a matching id
        // is updated, so repeated ids are all marked.
        ArrayList<PlacementItem> dataList = (questionType == 2 ? wordItems : soundItems);

        for (PlacementItem item : dataList) {
            if (item.getWordId() == wordID) {
                if (status == 1) {
                    item.markCorrect();
                } else {
                    item.markWrong();
                }
            }
        }
    }
}
