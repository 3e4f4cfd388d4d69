/*
 * Builds a relative sound path from IDs or from an animation path, and returns a file URI under
 * files/Sounds only when a regular file exists there.
 */
package app.helpers;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import settings.UserSettings;

/**
 * Finds course sounds, which a run supplies under the app's files folder:
 * files/Sounds/&lt;languageId&gt;/&lt;type&gt;/&lt;wordId&gt;.mp3 for a word or object, and
 * files/Sounds/&lt;languageId&gt;/&lt;type&gt;/&lt;parentId&gt;/&lt;objectId&gt;.mp3 for a child of
 * an object. An animation path, when given, is a file path relative to files/Sounds. Each lookup
 * returns null when the file is missing.
 */
public class SoundUriResolver {

    public static Uri getSoundUri(Context context, int languageId, int wordId, String animationPath, int type) {
        // An animation path takes priority, and languageId, wordId and type are then ignored.
        // Otherwise language 3, type 2 and word 17, for example, give Sounds/3/2/17.mp3.
        if (animationPath != null) {
            return find(context, animationPath);
        }
        return find(context, languageId + "/" + type + "/" + wordId + ".mp3");
    }

    public static Uri getObjectSoundUri(Context context, int mode, int objectId) {
        // The language comes from the current user settings and is read again on each call.
        int languageId = new UserSettings(context).getCurrentLanguageId();
        return find(context, languageId + "/" + mode + "/" + objectId + ".mp3");
    }

    public static Uri getChildSoundUri(Context context, int objectId, int parentId, int mode) {
        int languageId = new UserSettings(context).getCurrentLanguageId();
        return find(context, languageId + "/" + mode + "/" + parentId + "/" + objectId + ".mp3");
    }

    private static Uri find(Context context, String path) {
        File file = new File(context.getFilesDir(), "Sounds/" + path);
        // isFile returns false for a directory of that name as well as for a missing path, so both
        // give null.
        return file.isFile() ? Uri.fromFile(file) : null;
    }
}
