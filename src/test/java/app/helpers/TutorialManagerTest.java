/*
 * Tests TutorialManager against JSON files written into a temporary folder, which is passed in
 * through the firebase.storage.dir system property. The files are laid out as one per-language
 * file named by its id plus a shared tutorials.json. load sets the app language, installs a
 * callback that counts completions and errors, starts loadTutorials and blocks until the
 * completion count grows. The tests then read the built list, the per-entry values and the watched
 * flags, and change file modification times to show that only a newer remote file replaces the
 * local copy.
 */
package app.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import app.helpers.TutorialManager.TutorialEntry;
import testing.TestSupport;

/**
 * Tutorials served by the Storage stand-in from tutorial-storage.example/tutorials/android/.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialManagerTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();
    private int completed;
    private int errors;

    private File remote(String name, String json) throws IOException {
        // The host and tutorials/android/ directories must sit under the root, since the property
        // only names the root.
        File file = new File(storage.getRoot(), "tutorial-storage.example/tutorials/android/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), json);
        return file;
    }

    private static String language(String title, String subcategories) {
        // For example, language("Basics", "\"1\":\"Intro\"") gives
        // {"1":{"category":"Basics","subcategory":{"1":"Intro"}}}.
        return "{\"1\":{\"category\":\"" + title + "\",\"subcategory\":{" + subcategories + "}}}";
    }

    /**
     * Loads the tutorials for the app language and waits until the language file is reported.
     */
    private TutorialManager load(int languageId) {
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
        ctx.getSharedPreferences("app_preferences", 0).edit().putInt("app_language_id", languageId).commit();
        TutorialManager manager = new TutorialManager();
        // The count is captured before loading, so an earlier load's completion cannot end this
        // wait.
        int before = completed;
        manager.setCallback(new TutorialManager.TutorialCallback() {
            @Override
            public void onComplete() {
                completed++;
            }

            @Override
            public void onError(String message) {
                errors++;
            }
        });
        manager.loadTutorials(ctx);
        // Only completion ends the wait; an error is counted in errors but does not release it.
        TestSupport.waitUntil(() -> completed > before);
        return manager;
    }

    private String title(TutorialManager manager) {
        // Throws if the list is empty.
        return ((TutorialEntry) manager.buildTutorialList(ctx).get(0)).getTitle();
    }

    @Test
    public void downloadedTutorialsListEntriesOfBothFilesAndKeepWatchedFlags() throws Exception {
        remote("3.json", language("Basics", "\"1\":\"Intro\",\"2\":\"Greetings\""));
        remote("tutorials.json", "{\"1\":{\"1\":\"intro.mp4\"}}");
        TutorialManager manager = load(3);
        List<?> list = manager.buildTutorialList(ctx);
        // Subcategory 2 has no file name in tutorials.json, so the category lists only subcategory
        // 1.
        assertEquals(1, list.size());
        TutorialEntry category = (TutorialEntry) list.get(0);
        assertEquals("Basics", category.getTitle());
        assertEquals(1, category.getSubItems().size());
        assertEquals("intro.mp4", category.getSubItems().get(0).getFileName());
        // The values are category id, subcategory id, title and file name; an entry without a file
        // gives null.
        assertArrayEquals(new String[]{"1", "1", "Intro", "intro.mp4"}, manager.getTutorialValues(ctx, 1, 1));
        assertNull(manager.getTutorialValues(ctx, 1, 2));
        manager.setWatched(ctx, 1, 1, true);
        // A new manager reads the flag, so it is stored outside the instance.
        assertTrue(new TutorialManager().isWatched(ctx, 1, 1));
        assertFalse(manager.isWatched(ctx, 1, 2));
    }

    @Test
    public void onlyANewerFileIsDownloadedAndAMissingLanguageFallsBackTo16() throws Exception {
        File file = remote("3.json", language("Old", "\"1\":\"A\""));
        long time = file.lastModified();
        remote("tutorials.json", "{\"1\":{\"1\":\"a.mp4\"}}");
        load(3);
        // Rewriting the file but restoring its old time leaves it looking unchanged, so the
        // earlier "Old" copy is kept.
        remote("3.json", language("New", "\"1\":\"A\"")).setLastModified(time);
        assertEquals("Old", title(load(3)));
        // `file` has the same path, so this makes the remote copy one minute newer and the next
        // load takes "New".
        file.setLastModified(time + 60000);
        assertEquals("New", title(load(3)));
        remote("16.json", language("English", "\"1\":\"A\""));
        // Language 7 has no file, so loading falls back to 16.json.
        assertEquals("English", title(load(7)));
        // Neither the skipped download nor the fallback counts as an error.
        assertEquals(0, errors);
    }
}
