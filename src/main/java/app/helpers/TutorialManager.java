/*
 * Keeps local copies of tutorial JSON files from Firebase Storage and reads them back for display.
 * loadTutorials asks for the metadata of the current language's JSON, switching to a fixed
 * fallback file through FallbackListener, and of a shared tutorials list; downloadIfNeeded
 * compares each remote update time with the time stored in SharedPreferences and downloads into
 * files/tutorials/<name> only when the copy is outdated or missing. Only outcomes for the language
 * file reach the registered TutorialCallback. getTutorialValues and buildTutorialList join the
 * language file, which holds category titles and subcategory names, with the tutorials list, which
 * holds one entry per subcategory. Watched flags share the same preferences file.
 */
package app.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class TutorialManager {

    /**
     * A single preferences file holds both the download times and the watched flags.
     */
    private final String prefsName = "video_tutorial_settings";
    /**
     * Combined with the cache file name, this key stores the remote update time of the last
     * successful download.
     */
    private final String timeKeyPrefix = "videoTutorialJsonTime_";
    /**
     * Combined as prefix + category + "_" + subcategory.
     */
    private final String watchedKeyPrefix = "tutorial_watched_";

    /**
     * Stays null until setCallback is called; results that arrive earlier are dropped.
     */
    private CallbackHolder callbackHolder;

    public interface TutorialCallback {
        void onComplete();
        void onError(String message);
    }

    /**
     * Also reached through getCallbackHolder by FallbackFailureListener, so both paths report to
     * the same callback.
     */
    static class CallbackHolder {
        TutorialCallback callback;
    }

    public void loadTutorials(final Context context) {
        if (context != null) {
            // The cache name used below is the bare language id, which makes the local file
            // files/tutorials/<languageId>.
            final String languagePath = "tutorials/android/" + AppUtils.getLanguageId(context) + ".json";
            final FirebaseStorage currentFirebaseStorage = FirebaseStorage.getInstance("gs://tutorial-storage.example");
            final StorageReference currentStorageRef = currentFirebaseStorage.getReference();
            final StorageReference jsonRef = currentStorageRef.child(languagePath);
            jsonRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata metadata) {
                    onTutorialDownloaded(context, jsonRef, metadata, String.valueOf(AppUtils.getLanguageId(context)));
                }
            });
            // A failed lookup of the language file switches to the fallback file instead of
            // reporting an error.
            jsonRef.getMetadata().addOnFailureListener(new FallbackListener(this, currentStorageRef, context, jsonRef));
            // The shared list has no failure listener, so its errors never reach the callback.
            final StorageReference tutorialsRef = currentStorageRef.child("tutorials/android/tutorials.json");
            tutorialsRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata metadata) {
                    onTutorialDownloaded(context, tutorialsRef, metadata, "tutorials");
                }
            });
        }
        // Builds from the files already cached; the downloads started above complete
        // asynchronously.
        buildTutorialList(context);

    }

    /**
     * Shared entry point for the direct language lookup, the tutorials list and the fallback path
     * in FallbackSuccessListener.
     */
    void onTutorialDownloaded(final Context context, StorageReference ref, final StorageMetadata metadata, final String jsonName) {
        downloadIfNeeded(context, ref, metadata, jsonName);
    }

    private void downloadIfNeeded(final Context context, StorageReference ref, final StorageMetadata metadata, final String jsonName) {
        if (context == null) {
            return;
        }

        // A name that was never downloaded reads as 0, so any positive remote time triggers a
        // download.
        final long storedTime = getStoredTime(context, jsonName);
        final long remoteTime = metadata.getUpdatedTimeMillis();
        final String parentDir = context.getFilesDir().getAbsolutePath() + "/tutorials/";
        final File jsonFile = new File(parentDir, jsonName);

        // the cached file is up to date, no download needed
        if (storedTime >= remoteTime && jsonFile.exists()) {
            // The comparison ignores case, so neither "tutorials" nor "TUTORIALS" ever notifies
            // the callback.
            if (!jsonName.equalsIgnoreCase("tutorials")) {
                if (callbackHolder != null && callbackHolder.callback != null) {
                    callbackHolder.callback.onComplete();
                }
            }
            return;
        }

        // The directory must exist before getFile writes into it.
        AppUtils.createDirectory(parentDir);

        ref.getFile(jsonFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                // The time is stored only after a successful download, so a failed download is
                // retried on the next load.
                storeTime(context, jsonName, remoteTime);

                if (!jsonName.equalsIgnoreCase("tutorials")) {
                    if (callbackHolder != null && callbackHolder.callback != null) {
                        callbackHolder.callback.onComplete();
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (!jsonName.equalsIgnoreCase("tutorials")) {
                    if (callbackHolder != null && callbackHolder.callback != null) {
                        callbackHolder.callback.onError("" + e.getMessage());
                    }
                }
            }
        });
    }

    private CallbackHolder getOrCreateCallbackHolder() {
        if (callbackHolder != null) {
            return callbackHolder;
        }
        callbackHolder = new CallbackHolder();
        return callbackHolder;
    }

    /**
     * May return null; callers check both the holder and its callback.
     */
    CallbackHolder getCallbackHolder() {
        return callbackHolder;
    }

    /**
     * With a null context every getter below returns its default and every setter does nothing.
     */
    private SharedPreferences getPrefs(Context context) {
        return context != null ? context.getSharedPreferences(prefsName, Context.MODE_PRIVATE) : null;
    }

    /**
     * Looks up languageJson[category]["subcategory"][subcategory] for the name and
     * tutorialsJson[category][subcategory] for the list entry; for example, category 2 and
     * subcategory 5 read the keys "2", "subcategory" and "5". It returns null when any level is
     * missing, when the name is empty, or when a file could not be read, because the exception
     * from the null object is caught.
     */
    public String[] getTutorialValues(Context context, int category, int subcategory) {
        // 0 - category, 1 - subcategory, 2 - tutorial name, 3 - entry from the tutorials list
        String[] response = new String[4];
        int languageId = AppUtils.getLanguageId(context);
        // Falls back to the cached file named 16 when nothing is cached for the current language.
        String languagePath = context.getFilesDir().getAbsolutePath() + "/tutorials/" + languageId;
        if (!new File(languagePath).exists()) {
            languagePath = context.getFilesDir().getAbsolutePath() + "/tutorials/16";
        }
        String tutorialsPath = context.getFilesDir().getAbsolutePath() + "/tutorials/tutorials";
        JSONObject languageTutorialsJson = readJson(new File(languagePath));
        JSONObject tutorialsJson = readJson(new File(tutorialsPath));
        try {
            // isNull is true both for an absent key and for an explicit JSON null.
            if (!languageTutorialsJson.isNull(String.valueOf(category))) {
                if (!languageTutorialsJson.getJSONObject(String.valueOf(category)).isNull("subcategory")) {
                    JSONObject currentCategory = languageTutorialsJson.getJSONObject(String.valueOf(category));
                    JSONObject currentCategorySubcategory = currentCategory.getJSONObject("subcategory");
                    if (!currentCategorySubcategory.isNull(String.valueOf(subcategory))) {
                        String tutorialFileName = currentCategorySubcategory.getString(String.valueOf(subcategory));
                        if (tutorialFileName.isEmpty()) {
                            return null;
                        }
                        if (!tutorialsJson.isNull(String.valueOf(category))) {
                            if (!tutorialsJson.getJSONObject(String.valueOf(category)).isNull(String.valueOf(subcategory))) {
                                response[0] = String.valueOf(category);// category
                                response[1] = String.valueOf(subcategory);// subcategory
                                response[2] = tutorialFileName;// tutorial name
                                response[3] = tutorialsJson.getJSONObject(String.valueOf(category)).getString(String.valueOf(subcategory));// entry from the tutorials list
                                return response;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // missing or malformed json: no tutorial for this subcategory
        }
        return null;
    }

    /**
     * False when there is no context or when the flag was never set.
     */
    public boolean isWatched(Context context, int category, int subcategory) {
        SharedPreferences sharedPreferences = getPrefs(context);
        return sharedPreferences != null && sharedPreferences.getBoolean(watchedKeyPrefix + category + "_" + subcategory, false);
    }

    /**
     * Each category in the language file becomes a top-level entry whose children are only those
     * subcategories that also have an entry in the tutorials list; a category with no such
     * children is left out. Order follows the key iteration of JSONObject. Keys must be numeric,
     * because they are parsed as ints.
     */
    public ArrayList buildTutorialList(Context context) {
        ArrayList<TutorialEntry> tutorialList = new ArrayList<>();
        int languageId = AppUtils.getLanguageId(context);
        String languagePath = context.getFilesDir().getAbsolutePath() + "/tutorials/" + languageId;
        if (!new File(languagePath).exists()) {
            languagePath = context.getFilesDir().getAbsolutePath() + "/tutorials/16";
        }
        String tutorialsPath = context.getFilesDir().getAbsolutePath() + "/tutorials/tutorials";
        JSONObject languageTutorialsJson = readJson(new File(languagePath));
        JSONObject tutorialsJson = readJson(new File(tutorialsPath));

        try {
            Iterator<String> languageCategories = languageTutorialsJson.keys();
            while (languageCategories.hasNext()) {
                String categoryKey = languageCategories.next();
                JSONObject categoryObject = languageTutorialsJson.getJSONObject(categoryKey);
                String categoryTitle = categoryObject.getString("category");
                JSONObject subcategoryObject = categoryObject.getJSONObject("subcategory");
                ArrayList<TutorialEntry> subItems = new ArrayList<>();
                Iterator<String> subcategoryKeys = subcategoryObject.keys();
                while (subcategoryKeys.hasNext()) {
                    String subKey = subcategoryKeys.next();
                    if (!tutorialsJson.isNull(categoryKey) && !tutorialsJson.getJSONObject(categoryKey).isNull(subKey)) {
                        String cachedFileName = tutorialsJson.getJSONObject(categoryKey).getString(subKey);
                        // The title comes from the language file and the file name from the
                        // tutorials list.
                        subItems.add(new TutorialEntry(Integer.parseInt(subKey), subcategoryObject.getString(subKey), cachedFileName));
                    }
                }
                if (!subItems.isEmpty()) {
                    tutorialList.add(new TutorialEntry(Integer.parseInt(categoryKey), categoryTitle, subItems));
                }
            }
        } catch (Exception e) {
            // missing or malformed json: return what was collected so far
        }
        return tutorialList;
    }

    /**
     * Returns 0 when the name was never stored or when there is no context.
     */
    public long getStoredTime(Context context, String json) {
        SharedPreferences sharedPreferences = getPrefs(context);
        return sharedPreferences != null ? sharedPreferences.getLong(timeKeyPrefix + json, 0L) : 0L;
    }

    /**
     * Returns null when the file is missing or cannot be read or parsed; the bytes are decoded as
     * UTF-8.
     */
    public JSONObject readJson(File file) {
        JSONObject obj = null;
        if (file.exists()) {
            try {
                InputStream is = new BufferedInputStream(new FileInputStream(file));
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String json = new String(buffer, StandardCharsets.UTF_8);
                obj = new JSONObject(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Replaces any earlier callback; only one is held at a time.
     */
    public void setCallback(TutorialCallback callback) {
        getOrCreateCallbackHolder().callback = callback;
    }

    /**
     * apply writes asynchronously, though the value can be read back at once through the same
     * preferences.
     */
    public void setWatched(Context context, int category, int subcategory, boolean value) {
        SharedPreferences sharedPreferences = getPrefs(context);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean(watchedKeyPrefix + category + "_" + subcategory, value);
                editor.apply();
            }
        }
    }

    /**
     * Called only after a successful download, with the remote update time.
     */
    public void storeTime(Context context, String json, long time) {
        SharedPreferences sharedPreferences = getPrefs(context);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putLong(timeKeyPrefix + json, time);
                editor.apply();
            }
        }
    }

    /**
     * Has two shapes: a category with subItems and a null file name, or a subcategory with a file
     * name and null subItems. The selected flag starts false and changes only through setSelected.
     */
    public class TutorialEntry {
        private int id;
        private String title;
        private ArrayList<TutorialEntry> subItems;
        private String fileName;
        private boolean selected;

        public TutorialEntry(int id, String title, ArrayList<TutorialEntry> subItems) {
            this.id = id;
            this.title = title;
            this.subItems = subItems;
        }

        public TutorialEntry(int id, String title, String fileName) {
            this.id = id;
            this.title = title;
            this.fileName = fileName;
        }

        public int getId() {
            return id;
        }

        public ArrayList<TutorialEntry> getSubItems() {
            return subItems;
        }

        public String getTitle() {
            return title;
        }

        public String getFileName() {
            return fileName;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
