/*
 * Stateless static helpers used across the app. They cover language and locale lookups built on
 * AppPreferences and the language resource arrays, fragment, toast and dialog helpers for screens,
 * and account helpers that validate and encode ids and map stored provider codes. Also here are
 * Volley requests to the account server and readers over the progress and course databases.
 * Nothing is cached between calls; each helper rereads preferences, resources or databases, so a
 * value stored through AppPreferences is seen by the next call.
 */
package com.norvotix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import app.R;
import bc.ProgressDatabase;
import s8.AlphabetDatabase;
import s8.CourseDatabase;
import s8.PhrasesDatabase;
import s8.WordsDatabase;
import sb.LastSession;
import app.resources.ResourceAnimations;
import dialogs.AlertDialogHelper;
import rb.AuthCheckResult;
import com.google.firebase.auth.FirebaseUser;

/**
 * Static helpers shared by the screens, the sign-in flows and the learning helpers.
 */
public abstract class AppUtils {

    // =========================================
    // LANGUAGES
    // =========================================

    /**
     * The language the app speaks to the person in; 16 (English) until another is chosen.
     */
    public static int getLanguageId(Context context) {
        return AppPreferences.getAppLanguageId(context);
    }

    public static int getAppLanguageId(Context context) {
        return getLanguageId(context);
    }

    /**
     * The language of the course being learned; 0 before one is chosen.
     */
    public static int getSelectedLanguageId(Context context) {
        return AppPreferences.getSelectedLanguageId(context);
    }

    /**
     * The target, sound and region getters are aliases of the selected course language and all
     * read the same stored key.
     */
    public static int getTargetLanguageId(Context context) {
        return getSelectedLanguageId(context);
    }

    public static int getSoundLanguageId(Context context) {
        return getSelectedLanguageId(context);
    }

    public static int getRegionId(Context context) {
        return getSelectedLanguageId(context);
    }

    /**
     * The language the person already speaks.
     */
    public static int getSourceLanguageId(Context context) {
        return AppPreferences.getNativeLanguageId(context);
    }

    /**
     * The locale of a language id, from the parallel arrays language_ids and language_codes; the
     * root locale for an unknown id.
     */
    private static Locale getLocale(Context context, int languageId) {
        // The two arrays must stay the same length and order, since the code at index i belongs to
        // the id at index i.
        int[] ids = context.getResources().getIntArray(R.array.language_ids);
        String[] codes = context.getResources().getStringArray(R.array.language_codes);
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == languageId) {
                return Locale.forLanguageTag(codes[i]);
            }
        }
        // Locale.ROOT has no language, so an unknown id gives an empty display name and a
        // left-to-right layout.
        return Locale.ROOT;
    }

    /**
     * The name of languageId written in the language inLanguageId; for example (16, 16) gives
     * "English".
     */
    public static String getLanguageName(Context context, int languageId, int inLanguageId) {
        // Both ids go through getLocale, so an unknown languageId gives an empty name, and an
        // unknown inLanguageId names the language by the root locale's display names.
        return getLocale(context, languageId).getDisplayName(getLocale(context, inLanguageId));
    }

    public static boolean isRightToLeft(Context context, int languageId) {
        // A null context gives false before any resources are read.
        return context != null && TextUtils.getLayoutDirectionFromLocale(getLocale(context, languageId)) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Gives the context the app language's locale, so resources come in that language.
     */
    public static Context wrapLocaleContext(Context context) {
        // Copies the current configuration, so only the locale changes and the activity's own
        // configuration is left as it was.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(getLocale(context, getLanguageId(context)));
        // The returned context is a new one, and resources must be read through it, not through
        // the argument, to come in the app language.
        return context.createConfigurationContext(configuration);
    }

    // =========================================
    // SCREENS
    // =========================================

    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Removes the fragment at once, without an animation. Does nothing when detached or finishing.
     */
    public static void removeFragment(FragmentActivity activity, Fragment fragment) {
        closeFragment(activity, fragment, false);
    }

    public static void closeFragment(FragmentActivity activity, Fragment fragment) {
        closeFragment(activity, fragment, true);
    }

    /**
     * Removes the fragment, with the exit animation when animate is true.
     */
    public static void closeFragment(FragmentActivity activity, Fragment fragment, boolean animate) {
        // Nothing happens for a null or finishing activity.
        if (activity != null && !activity.isFinishing()) {
            androidx.fragment.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            if (animate) {
                // Sets the enter and exit animations; a removal plays the exit one.
                transaction.setCustomAnimations(ResourceAnimations.enterAnimation, ResourceAnimations.exitAnimation);
            }
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, where commit would throw.
            transaction.remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * False for a null context and for an activity that is finishing or destroyed.
     */
    public static boolean isContextActive(Context context) {
        if (context instanceof Activity) {
            return !((Activity) context).isFinishing() && !((Activity) context).isDestroyed();
        }
        return context != null;
    }

    public static void showErrorToast(Context context, String message) {
        // Uses the long toast duration for every error message.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showMessageDialog(Context context, String title, String message) {
        new AlertDialogHelper().showMessage(context, title, message);
    }

    /**
     * The profile shows "@" and a user name; without a stored one, the local part of the stored
     * email becomes the user name, shown from the next refresh on.
     */
    public static void onUserNameMissing(Context context) {
        String email = AppPreferences.getEmail(context);
        // Without an "@", including the empty default, nothing is stored; otherwise the text
        // before the first "@" becomes the user name, so "name@host" stores "name".
        if (email.contains("@")) {
            AppPreferences.setUserName(context, email.substring(0, email.indexOf('@')));
        }
    }

    public static void createDirectory(String path) {
        // Creates any missing parent directories too, and does nothing when the path already
        // exists.
        new File(path).mkdirs();
    }

    // =========================================
    // ACCOUNT
    // =========================================

    /**
     * 0 without a connected network, 1 on a mobile network, 2 on any other.
     */
    public static int getConnectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like having no network.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return 0;
        }
        // Any connected type other than TYPE_MOBILE, such as Wi-Fi or Ethernet, counts as 2.
        return network.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 2;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A user id is letters and digits only, as the database keys need; "null" and empty are not.
     */
    public static boolean isValidUserId(String userId) {
        // The pattern admits 1 to 128 ASCII letters and digits, so empty ids and ids with
        // punctuation or over 128 characters fail. The separate "null" test is needed because that
        // word, in any case, matches the pattern.
        return userId != null && !userId.equalsIgnoreCase("null") && userId.matches("[A-Za-z0-9]{1,128}");
    }

    public static String encodeUserId(String userId) {
        // URL-safe Base64 without padding or line breaks, so the result can be used in a file
        // name; "abc" encodes to "YWJj".
        return Base64.encodeToString(userId.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }

    /**
     * The id stored when the sign-in completed, which may come from the ID token; the user's own
     * uid when none is stored.
     */
    public static String getUserId(Context context, FirebaseUser user) {
        String stored = AppPreferences.getUserId(context);
        // A valid stored id wins. With no user, whatever is stored is returned, even an invalid
        // value or null.
        if (isValidUserId(stored) || user == null) {
            return stored;
        }
        return user.getUid();
    }

    /**
     * The provider of the last sign-in, by the provider codes of AuthActivity.
     */
    public static String getSignUpMethod(Context context) {
        // Unknown codes, including the 0 that clearLoginState writes, give "none".
        switch (AppPreferences.getSignInProvider(context)) {
            case 1:
                return "microsoft.com";
            case 2:
                return "yahoo.com";
            case 3:
                return "google.com";
            case 4:
                return "facebook.com";
            case 5:
                return "password";
            case 6:
                return "playgames.google.com";
            case 7:
                return "apple.com";
            default:
                return "none";
        }
    }

    public static boolean isAnalyticsDisabled(Context context) {
        return AppPreferences.isAnalyticsDisabled(context);
    }

    /**
     * Sends the person's own consent choices, each type granted only when they chose so.
     */
    public static void applyConsentSettings(Context context) {
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> map = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        // Every consent type the library defines is sent, so a type never chosen goes out as
        // DENIED rather than being left out.
        for (FirebaseAnalytics.ConsentType type : FirebaseAnalytics.ConsentType.values()) {
            map.put(type, AppPreferences.isConsentGranted(context, type.name()) ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        }
        FirebaseAnalytics.getInstance(context).setConsent(map);
    }

    public static void clearLoginState(Context context) {
        // Only the provider code is reset; account data is removed separately by
        // AppPreferences.clearAccountData.
        AppPreferences.setSignInProvider(context, 0);
    }

    /**
     * Points the progress database at the signed-in user's own file.
     */
    public static void prepareUserSession(Context context) {
        // Appends the encoded user id to the database name so each account gets its own file, and
        // getUserDatabaseName adds ".db" when it is read. String.valueOf turns a missing id into
        // the text "null", which is encoded like any other id.
        AppPreferences.setUserDatabaseName(context, "languages_user_data_" + encodeUserId(String.valueOf(AppPreferences.getUserId(context))));
        AppPreferences.setDefaultDatabase(context, false);
        AppPreferences.setAccountState(context, 1);
    }

    // =========================================
    // WEB SERVICES
    // =========================================

    /**
     * Asks the account server what it knows of the email; the listener gets the answer's text.
     */
    public static void checkUserAuth(Context context, String email, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            // The body carries the email and the app language id, encoded once as UTF-8, so
            // getBody returns the same bytes on every call.
            body.put("lang_id", getAppLanguageId(context));
            final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Volley delivers the reply text to listener and any network or HTTP error to
            // errorListener.
            StringRequest request = new StringRequest(1, "https://auth-functions.example/Register_Auth_Action/checkUserAuth", listener, errorListener) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() {
                    return bytes;
                }
            };
            Volley.newRequestQueue(context).add(request);
        } catch (Exception e) {
            // A failure while building the body or the request is passed to errorListener as a
            // VolleyError, so callers handle every failure in one place.
            errorListener.onErrorResponse(new com.android.volley.VolleyError(e));
        }
    }

    /**
     * Reads the check's answer; anything unreadable gives status 0, code 0 and an empty email.
     */
    public static AuthCheckResult parseAuthCheckResult(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // Missing fields read as 0 or "", so a partial answer still yields a result.
            return new AuthCheckResult(json.optInt("status"), json.optInt("code"), json.optInt("verified"), json.optString("email"));
        } catch (Exception e) {
            return new AuthCheckResult(0, 0, 0, "");
        }
    }

    /**
     * The body of a deep-link request: the link's key and value, the texts of its preview and the
     * app it opens.
     */
    public static JSONObject buildDeepLinkRequest(Context context, String key, String value, String subject, String memo, String imageUrl) {
        try {
            JSONObject body = new JSONObject();
            body.put("key", key);
            body.put("value", value);
            body.put("subject", subject);
            body.put("memo", memo);
            body.put("image", imageUrl);
            body.put("package", context.getPackageName());
            return body;
        } catch (Exception e) {
            // Returns null when the JSON cannot be built, so callers have to check for it.
            return null;
        }
    }

    // ---- data ----

    /**
     * The last session of a course in a language: its highest level with progress and the items of
     * that level in item order; null when the course has no progress there.
     */
    public static LastSession getLastSession(Context context, int course, int languageId) {
        // An empty list means the course has no progress in that language.
        ArrayList<ProgressDatabase.Item> items = new ProgressDatabase(context).getItems(languageId, course);
        if (items.isEmpty()) {
            return null;
        }
        // getItems orders by level, so the last item is at the highest one.
        int level = items.get(items.size() - 1).getLevel();
        ArrayList<ProgressDatabase.Item> session = new ArrayList<>();
        for (ProgressDatabase.Item item : items) {
            // For items at levels 1, 1, 2, 2, the session is level 2 with its two items, in the
            // order getItems returned them.
            if (item.getLevel() == level) {
                session.add(item);
            }
        }
        return new LastSession(level, session);
    }

    /**
     * True when the level archive is where ContentDownloader saves it.
     */
    public static boolean isLevelZipDownloaded(Context context, int languageId, int course, int itemId) {
        return ContentDownloader.getLevelFile(context, languageId, course, itemId).exists();
    }

    /**
     * The name prefix of a course's presentation image archives in files/ImagesDirectory/.
     */
    public static String getImagePrefix(int course) {
        switch (course) {
            case 1:
                return "a_";
            case 2:
                return "w_";
            default:
                return "p_";
        }
    }

    /**
     * Course 1 is the alphabet, 2 the words and any other the phrases.
     */
    public static CourseDatabase getCourseDatabase(Context context, int course) {
        switch (course) {
            case 1:
                return AlphabetDatabase.getInstance(context);
            case 2:
                return WordsDatabase.getInstance(context);
            default:
                return PhrasesDatabase.getInstance(context);
        }
    }

    /**
     * A question's items are the ids it asks about (word ids for type 2, sound ids otherwise), as
     * Integers in the given order.
     */
    public static ArrayList getQuestionItems(int questionType, String[] ids) {
        // questionType does not change the parsing. Each id string must be a decimal integer, or
        // Integer.valueOf throws a NumberFormatException.
        ArrayList<Integer> items = new ArrayList<>();
        for (String id : ids) {
            items.add(Integer.valueOf(id));
        }
        return items;
    }

    /**
     * The key purchases are recorded under: the signed-in account's id, null when signed out.
     */
    public static String getAccessKey(Context context) {
        // Same value as AppPreferences.getUserId, without the uid fallback of getUserId(Context,
        // FirebaseUser).
        return AppPreferences.getUserId(context);
    }

    /**
     * The source and target variants return the same count for the same course and language.
     */
    public static int getSourceLanguageLevel(Context context, int course, int languageId) {
        return getLanguageLevel(context, course, languageId);
    }

    public static int getTargetLanguageLevel(Context context, int course, int languageId) {
        return getLanguageLevel(context, course, languageId);
    }

    /**
     * The number of levels the course has for a language, on either side of the language pair:
     * the highest level with a group not excluded for it; 0 without content.
     */
    private static int getLanguageLevel(Context context, int course, int languageId) {
        // Groups excluded for the language are dropped before MAX is taken, so a level whose
        // groups are all excluded does not count.
        Cursor cursor = getCourseDatabase(context, course).rawQuery("SELECT MAX(LevelID) FROM Groups WHERE GroupID NOT IN (SELECT GroupID FROM ExcludeGroups WHERE LanguageID = ?)",
                new String[]{String.valueOf(languageId)});
        // MAX over no rows gives one row holding NULL, which getInt reads as 0, so a course
        // without content gives 0.
        int levels = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        // Closed once the count has been copied into levels.
        cursor.close();
        return levels;
    }
    // ---- end data ----
}
