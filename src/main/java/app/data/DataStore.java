/*
 * Keeps a set of purchase keys in the private preferences file "data_store": recordPurchase adds a
 * key and hasAccess checks membership. Every getInstance returns a fresh wrapper over the same
 * file.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Recorded purchases, each holding the access key it was bought under (AppUtils.getAccessKey).
 * A new install holds none; nothing in the app records one (recordPurchase is for the caller that
 * records a purchase).
 */
public class DataStore {

    private final SharedPreferences prefs;

    private DataStore(Context context) {
        prefs = context.getSharedPreferences("data_store", Context.MODE_PRIVATE);
    }

    public static DataStore getInstance(Context context) {
        return new DataStore(context);
    }

    public void recordPurchase(String key) {
        // A copy is edited because the set returned by getStringSet must not be modified. Adding
        // the same key twice still leaves one entry.
        Set<String> keys = new HashSet<>(prefs.getStringSet("purchase_keys", new HashSet<>()));
        keys.add(key);
        prefs.edit().putStringSet("purchase_keys", keys).apply();
    }

    public boolean hasAccess(String key) {
        // A null key never counts as a purchase.
        return key != null && prefs.getStringSet("purchase_keys", new HashSet<>()).contains(key);
    }
}
